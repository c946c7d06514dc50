/*
 * Reports a login or registration result back to LoginView. Both outcomes end the pending state,
 * re-enable the submit button and restore its label for the current mode, then either show the
 * error text or hide it.
 */
package app.ui2;

import android.view.View;

import app.chat.ChatSession;
import app.i18n.LocaleStrings;

public final class AuthCallbackAdapter implements ChatSession.Callback {
    public final LoginView view;

    public AuthCallbackAdapter(LoginView view) {
        this.view = view;
    }

    @Override
    public void onError(String error) {
        view.submitting = false;
        view.submitButton.setEnabled(true);
        view.submitButton.setText(LocaleStrings.translate(
                view.registerMode ? "login.registerSubmit" : "login.submit"));
        // The error string is shown exactly as received, without translation.
        view.errorView.setText(error);
        view.errorView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSuccess(Object result) {
        view.submitting = false;
        view.submitButton.setEnabled(true);
        view.submitButton.setText(LocaleStrings.translate(
                view.registerMode ? "login.registerSubmit" : "login.submit"));
        view.errorView.setVisibility(View.GONE);
    }
}
