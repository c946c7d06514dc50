/*
 * Reacts to the result of the profile save request: on success the dialog closes; on failure the
 * save button is re-enabled with its label restored, and the error text is shown.
 */
package app.ui2;

import android.view.View;

import app.chat.ChatSession;
import app.i18n.LocaleStrings;

/** Callbacks for the profile dialog's save request. */
public final class ProfileCallback implements ChatSession.Callback {

    public final ProfileDialog dialog;

    public ProfileCallback(ProfileDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onError(String msg) {
        dialog.saveButton.setEnabled(true);
        dialog.saveButton.setText(LocaleStrings.translate("profile.save"));
        dialog.errorView.setText(msg);
        dialog.errorView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSuccess(Object result) {
        dialog.dismiss();
    }
}
