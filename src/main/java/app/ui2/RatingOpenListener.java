/*
 * Menu item handler that creates a ProfileDialog from the owner's activity, session and visitor
 * name, stores it as the owner's profileDialog, shows it, and then dismisses the menu dialog it
 * came from.
 */
package app.ui2;

import android.app.Dialog;
import android.view.View;

public final class RatingOpenListener implements View.OnClickListener {
    public final ViewFactory.DialogHost host;
    public final Dialog dialog;

    public RatingOpenListener(ViewOwnerHolder host, Dialog dialog) {
        this.host = host;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // host is stored as a DialogHost but is cast back to ViewOwnerHolder here to reach the
        // owner.
        ViewOwnerHolder owner = (ViewOwnerHolder) host;
        owner.owner.profileDialog = new ProfileDialog(
                owner.owner.activity, owner.owner.session,
                owner.owner.session.visitorName);
        owner.owner.profileDialog.show();
        dialog.dismiss();
    }
}
