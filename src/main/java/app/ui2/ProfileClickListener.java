/*
 * Kind 0, the chat title's button: in the bot state asks for a human agent, otherwise ends the
 * conversation. Kind 1, the profile dialog's save: checks the fields, then sends the update.
 */
package app.ui2;

import android.view.View;

import app.chat.ChatRequestTask;
import app.chat.ChatSession;
import app.chat.QueryTask;
import app.chat.UserInfoTask;
import app.i18n.LocaleStrings;

public final class ProfileClickListener implements View.OnClickListener {
    public final Object target;
    public final int kind;

    public ProfileClickListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        if (kind == 0) {
            ChatSession session = ((ChatView) target).session;
            if (session.chatState == 1) {
                session.closed = true;
                session.redraw();
                session.executor.execute(new QueryTask(session, session.accountKey, 0));
            } else {
                session.executor.execute(new ChatRequestTask(session, session.conversationId, 0));
            }
            return;
        }
        ProfileDialog d = (ProfileDialog) target;
        String nickname = d.nicknameField.getText().toString().trim();
        String newPassword = d.newPasswordField.getText().toString();
        String confirm = d.confirmPasswordField.getText().toString();
        String error = null;
        if (nickname.isEmpty()) {
            error = "profile.nicknameRequired";
        } else if (!newPassword.isEmpty() && newPassword.length() < 6) {
            error = "profile.passwordTooShort";
        } else if (!newPassword.equals(confirm)) {
            error = "profile.passwordMismatch";
        }
        if (error != null) {
            d.errorView.setText(LocaleStrings.translate(error));
            d.errorView.setVisibility(View.VISIBLE);
            return;
        }
        d.errorView.setVisibility(View.GONE);
        d.saveButton.setEnabled(false);
        d.saveButton.setText(LocaleStrings.translate("profile.saving"));
        d.client.executor.execute(new UserInfoTask(d.client, nickname,
                d.oldPasswordField.getText().toString(), newPassword, confirm, new ProfileCallback(d)));
    }
}
