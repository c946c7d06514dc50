/*
 * Small helpers that create an id-tagged RelativeLayout, build strings, fill sparse-array pairs,
 * log exception messages and name status codes.
 */
package app.ui;

import android.content.Context;
import android.util.SparseArray;
import android.widget.RelativeLayout;

import com.tencent.mm.opensdk.utils.Log;

public final class LayoutUtils {
    public static RelativeLayout createRelativeLayout(Context context, int id) {
        RelativeLayout relativeLayout = new RelativeLayout(context);
        relativeLayout.setId(id);
        return relativeLayout;
    }

    /**
     * Appends to the caller's builder, so sb keeps the additions. The result is a snapshot: a
     * builder holding "n=" with 5 and ";" gives "n=5;".
     */
    public static String appendAndToString(StringBuilder sb, int value, String suffix) {
        sb.append(value);
        sb.append(suffix);
        return sb.toString();
    }

    public static StringBuilder newStringBuilder(String text) {
        return new StringBuilder().append(text);
    }

    /**
     * If valueKey equals textKey, the text overwrites the value.
     */
    public static void putPair(int value, SparseArray sparseArray, int valueKey, int textKey, String text) {
        sparseArray.put(valueKey, value);
        sparseArray.put(textKey, text);
    }

    public static void logException(Exception exc, StringBuilder sb, String tag) {
        sb.append(exc.getMessage());
        Log.e(tag, sb.toString());
    }

    /**
     * Codes outside 1 to 4 return the four-letter string "null", not a null reference.
     */
    public static String statusName(int status) {
        if (status == 1) {
            return "OK";
        }
        if (status == 2) {
            return "TRANSIENT_ERROR";
        }
        if (status == 3) {
            return "FATAL_ERROR";
        }
        return status == 4 ? "INVALID_PAYLOAD" : "null";
    }
}
