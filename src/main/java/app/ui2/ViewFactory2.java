/*
 * Small view helpers: an empty DialogHost marker that the open listeners use as their host type,
 * and createButton, which builds a padded 14sp text view that runs the given listener on tap.
 */
package app.ui2;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

public final class ViewFactory2 {

    public interface DialogHost {
    }

    /**
     * 创建简单命令按钮
     * Create simple command button.
     */
    public static TextView createButton(Context ctx, String text, View.OnClickListener listener) {
        TextView b = ViewFactory.createTextView(ctx, text, 14, -14736599);
        // The padding is 18dp on the sides and 14dp on top and bottom, converted to pixels for
        // this context.
        b.setPadding(ViewFactory.dpToPx(ctx, 18), ViewFactory.dpToPx(ctx, 14),
                ViewFactory.dpToPx(ctx, 18), ViewFactory.dpToPx(ctx, 14));
        b.setOnClickListener(listener);
        return b;
    }
}
