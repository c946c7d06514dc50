/*
 * Handles the result of the rating submit request: on failure it re-enables the submit view,
 * restores its rating.submit label and reveals the error text; on success it only dismisses the
 * dialog.
 */
package app.ui2;

import android.view.View;

import app.chat.ChatSession;
import app.i18n.LocaleStrings;

/** Callbacks for the rating dialog's submit request. */
public final class RatingCallback implements ChatSession.Callback {

    public final RatingDialog dialog;

    public RatingCallback(RatingDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onError(String msg) {
        dialog.submitButton.setEnabled(true);
        dialog.submitButton.setText(LocaleStrings.translate("rating.submit"));
        dialog.errorView.setText(msg);
        dialog.errorView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSuccess(Object result) {
        dialog.dismiss();
    }
}
