/*
 * Handles one click by actionType: 0 shows the list of a HistoryDialog, 1 dismisses a
 * ProfileDialog, any other value cancels the dialog.
 */
package app.ui2;

import android.app.Dialog;
import android.view.View;

public final class ActionClickListener implements View.OnClickListener {
    public final Dialog target;
    public final int actionType;

    public ActionClickListener(Dialog target, int actionType) {
        this.actionType = actionType;
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        // The target must match the cast for its type, otherwise a ClassCastException is thrown.
        switch (actionType) {
            case 0:
                ((HistoryDialog) target).showList();
                break;
            case 1:
                ((ProfileDialog) target).dismiss();
                break;
            default:
                target.cancel();
                break;
        }
    }
}
