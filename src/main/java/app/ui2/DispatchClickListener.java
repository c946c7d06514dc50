/*
 * Taps by kind: 0 continues the pending human conversation, 1 submits the login or registration
 * form, 2 closes the rating dialog for later, 3 ends the pending conversation.
 */
package app.ui2;

import android.view.View;

import app.chat.ChatRequestTask;
import app.chat.ChatSession;
import app.chat.LoginPayTask;
import app.chat.SendOrQueryTask;
import app.i18n.LocaleStrings;

public final class DispatchClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public DispatchClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0: {
                ChatSession session = (ChatSession) target;
                session.onConversationResponse(session.pendingResult);
                break;
            }
            case 1: {
                LoginView l = (LoginView) target;
                if (!l.controller.started) {
                    l.onDismiss.run();
                    return;
                }
                if (l.submitting) return;
                String phone = l.phoneInput.getText().toString().trim();
                String password = l.passwordInput.getText().toString();
                String error = null;
                if (!phone.matches("\\d{11}")) {
                    error = "error.phoneInvalid";
                } else if (password.length() < 6) {
                    error = "error.passwordTooShort";
                } else if (l.registerMode && !password.equals(l.confirmInput.getText().toString())) {
                    error = "error.passwordMismatch";
                }
                if (error != null) {
                    l.errorView.setText(LocaleStrings.translate(error));
                    l.errorView.setVisibility(View.VISIBLE);
                    return;
                }
                l.errorView.setVisibility(View.GONE);
                l.submitting = true;
                l.submitButton.setEnabled(false);
                l.submitButton.setText(LocaleStrings.translate(l.registerMode ? "login.registering" : "login.loading"));
                l.controller.executor.execute(l.registerMode
                        ? new SendOrQueryTask(l.controller, phone, password, l.nicknameInput.getText().toString().trim(), new AuthCallbackAdapter(l))
                        : new LoginPayTask(l.controller, phone, password, new AuthCallbackAdapter(l)));
                break;
            }
            case 2:
                ((RatingDialog) target).dismiss();
                break;
            default: {
                ChatSession session = (ChatSession) target;
                if (session.pendingResult != null) {
                    session.executor.execute(new ChatRequestTask(session, session.pendingResult.conversationId, 0));
                }
            }
        }
    }
}
