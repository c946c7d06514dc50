/*
 * Creates id-tagged ImageViews, joins strings, and appends a value or an error message to a
 * caller's builder before returning or logging it.
 */
package app.ui;

import android.content.Context;
import android.widget.ImageView;

import android.util.Log;

public final class ImageUtils {
    public static ImageView createImageView(Context context, int id) {
        ImageView imageView = new ImageView(context);
        imageView.setId(id);
        return imageView;
    }

    public static String concat3(String first, String second, String third) {
        return new StringBuilder(first).append(second).append(third).toString();
    }

    public static StringBuilder newBuilder3(String first, String second, String third) {
        return new StringBuilder(first).append(second).append(third);
    }

    /**
     * A throwable without a message appends the text "null".
     */
    public static void logThrowable(Throwable throwable, StringBuilder sb, String tag) {
        sb.append(throwable.getMessage());
        Log.e(tag, sb.toString());
    }
}
