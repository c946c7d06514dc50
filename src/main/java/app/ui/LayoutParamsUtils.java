/*
 * Helpers that tag a TextView with an id, create sizing params, and join text with an int.
 */
package app.ui;

import android.widget.LinearLayout;
import android.widget.TextView;

public final class LayoutParamsUtils {
    /**
     * The params are only created, not attached to textView. The caller must apply them.
     */
    public static LinearLayout.LayoutParams createLayoutParams(TextView textView, int id, int width, int height) {
        textView.setId(id);
        return new LinearLayout.LayoutParams(width, height);
    }

    public static String concatInt(String prefix, int value) {
        return new StringBuilder(prefix).append(value).toString();
    }

    public static String concatIntBetween(String prefix, int value, String suffix) {
        return new StringBuilder(prefix).append(value).append(suffix).toString();
    }
}
