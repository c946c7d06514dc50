/*
 * Click handler shared by two screens and chosen by kind: kind 0 flips a LoginView between login
 * and registration, and any other kind submits a RatingDialog's rating. target must match the
 * kind, because each branch casts it to its own view type.
 */
package app.ui2;

import android.view.KeyEvent;
import android.view.View;

import app.chat.UpdateStatusTask;
import app.i18n.LocaleStrings;

public final class ActionClickListener2 implements View.OnClickListener {
    public final int kind;
    public final KeyEvent.Callback target;

    public ActionClickListener2(KeyEvent.Callback target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0: {
                LoginView l = (LoginView) target;
                l.registerMode = !l.registerMode;
                l.updateMode();
                break;
            }
            default: {
                RatingDialog r = (RatingDialog) target;
                // A rating below 1 means no star was picked, so the error text is shown and
                // nothing is sent.
                if (r.rating < 1) {
                    r.errorView.setText(LocaleStrings.translate("rating.selectStars"));
                    r.errorView.setVisibility(View.VISIBLE);
                    return;
                }
                r.errorView.setVisibility(View.GONE);
                // Disabling the button before queuing the task stops repeated taps from sending
                // the same rating twice; RatingCallback receives the outcome.
                r.submitButton.setEnabled(false);
                r.submitButton.setText(LocaleStrings.translate("rating.submitting"));
                r.client.executor.execute(new UpdateStatusTask(
                        r.client, r.client.accountKey,
                        r.conversationId, r.rating,
                        r.commentField.getText().toString(),
                        new RatingCallback(r)));
                break;
            }
        }
    }
}
