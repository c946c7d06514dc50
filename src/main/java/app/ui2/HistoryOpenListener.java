/*
 * Opens a new HistoryDialog for the owner's activity and session, keeps it as the owner's
 * historyPanel, shows it (which starts the load), and dismisses the dialog that held this option.
 */
package app.ui2;

import android.app.Dialog;
import android.view.View;

public final class HistoryOpenListener implements View.OnClickListener {
    public final ViewFactory.DialogHost host;
    public final Dialog dialog;

    public HistoryOpenListener(ViewOwnerHolder host, Dialog dialog) {
        this.host = host;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        ViewOwnerHolder owner = (ViewOwnerHolder) host;
        owner.owner.historyPanel = new HistoryDialog(owner.owner.activity, owner.owner.session);
        owner.owner.historyPanel.show();
        dialog.dismiss();
    }
}
