/*
 * Stores the tapped star's 1-based index as the dialog's rating and recolours the whole row; for
 * example, index 3 lights stars 0 to 2 and greys 3 and 4.
 */
package app.ui2;

import android.view.View;
import android.widget.TextView;

/** Star tap; lights up all stars up to the tapped one. */
public final class StarClickListener implements View.OnClickListener {
    public final RatingDialog dialog;
    public final int starIndex;

    public StarClickListener(RatingDialog dialog, int starIndex) {
        this.dialog = dialog;
        this.starIndex = starIndex;
    }

    @Override
    public void onClick(View v) {
        dialog.rating = starIndex;
        for (int i = 0; i < dialog.stars.length; i++) {
            dialog.stars[i].setTextColor(i < dialog.rating ? 0xFFF0A020 : 0xFFC9CED6);
        }
    }
}
