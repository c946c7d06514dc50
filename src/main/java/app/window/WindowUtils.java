/*
 * Two one-line view tweaks: a display-cutout mode for window attributes and a fixed line height
 * for a TextView.
 */
package app.window;

import android.view.WindowManager;
import android.widget.TextView;

public final class WindowUtils {
    public static void enableCutoutMode(WindowManager.LayoutParams attributes) {
        attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }

    public static void applyLineHeight(TextView textView) {
        // The height is in pixels.
        textView.setLineHeight(10);
    }
}
