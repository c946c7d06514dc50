/*
 * Maps action codes and registration states to strings, scales an int down to a floor value,
 * builds a message from two ints, and creates an id-tagged LinearLayout.
 */
package app.ui;

import android.content.Context;
import android.widget.LinearLayout;

public final class MiscUtils {
    public static String urlForAction(int action) {
        switch (action) {
            case 1: return "none";
            case 2: return "js://wappay";
            case 3: return "js://update";
            case 4: return "loc:openweb";
            case 5: return "loc:setResult";
            case 6: return "loc:exit";
            case 7: return "js://localWebPay";
            // Any code outside 1 to 7 throws a NullPointerException.
            default: throw null;
        }
    }

    public static int scaleWithMin(int value, int multiplier, int divisor, int offset, int min) {
        // Integer division truncates before the offset is added. For (10, 3, 4, 2, 5): 30/4 is 7,
        // plus 2 is 9, and max(9, 5) is 9. A zero divisor throws ArithmeticException, and the
        // product is int arithmetic, so it wraps past Integer.MAX_VALUE.
        return Math.max((value * multiplier) / divisor + offset, min);
    }

    public static LinearLayout createLinearLayout(Context context, int id) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setId(id);
        return linearLayout;
    }

    public static String formatMessage(String prefix, int first, String separator, int second) {
        return new StringBuilder(prefix).append(first).append(separator).append(second).toString();
    }

    public static String registrationStateName(int state) {
        if (state == 1) {
            return "ATTEMPT_MIGRATION";
        }
        if (state == 2) {
            return "NOT_GENERATED";
        }
        if (state == 3) {
            return "UNREGISTERED";
        }
        if (state == 4) {
            return "REGISTERED";
        }
        // States outside 1 to 5 return the string "null".
        return state == 5 ? "REGISTER_ERROR" : "null";
    }
}
