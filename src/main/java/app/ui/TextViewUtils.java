/*
 * Helpers that create an id-tagged TextView and join a prefix with a number.
 */
package app.ui;

import android.content.Context;
import android.widget.TextView;

import enums.EnumValues;

public final class TextViewUtils {
    public static int[] _values() {
        return EnumValues.ordinals(8);
    }

    public static TextView createTextView(Context context, int id) {
        TextView textView = new TextView(context);
        textView.setId(id);
        return textView;
    }

    /**
     * For example, ("t=", 12L) gives "t=12".
     */
    public static String concatLong(String prefix, long value) {
        return new StringBuilder(prefix).append(value).toString();
    }

    /**
     * Returns the builder rather than a string, so callers can keep appending.
     */
    public static StringBuilder buildString(String prefix, int value, String suffix) {
        return new StringBuilder(prefix).append(value).append(suffix);
    }
}
