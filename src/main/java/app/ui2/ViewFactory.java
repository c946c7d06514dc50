/*
 * Small view helpers: an empty DialogHost marker that the open listeners use as their host type,
 * createButton, which builds a padded 14sp text view that runs the given listener on tap, and the
 * dp, text view, rounded background and divider builders the chat screens use.
 */
package app.ui2;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class ViewFactory {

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

    public static int dpToPx(Context ctx, float dp) {
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }

    public static int dp(Context ctx, float dp) {
        return dpToPx(ctx, dp);
    }

    public static TextView createTextView(Context ctx, String text, float sp, int color) {
        TextView t = new TextView(ctx);
        t.setText(text);
        t.setTextSize(sp);
        t.setTextColor(color);
        return t;
    }

    public static GradientDrawable roundedDrawable(float radius, float strokeWidth, int fill, int strokeColor) {
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(radius);
        gd.setColor(fill);
        if (strokeWidth > 0) gd.setStroke((int) strokeWidth, strokeColor);
        return gd;
    }

    /** Corner radii run clockwise from the top-left. */
    public static GradientDrawable roundedBackground(int fill, float tl, float tr, float br, float bl, int strokeColor, int strokeWidth) {
        GradientDrawable gd = roundedDrawable(0, strokeWidth, fill, strokeColor);
        gd.setCornerRadii(new float[]{tl, tl, tr, tr, br, br, bl, bl});
        return gd;
    }

    public static View createDivider(Context ctx) {
        View v = new View(ctx);
        v.setBackgroundColor(0xFFF0F0F4);
        v.setLayoutParams(new LinearLayout.LayoutParams(-1, dpToPx(ctx, 1)));
        return v;
    }
}
