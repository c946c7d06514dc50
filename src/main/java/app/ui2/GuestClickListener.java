/*
 * Starts a guest conversation from the login form. A tap builds a Visitor flagged as guest, with
 * an empty attribute object, and passes it to ChatSession.startConversation.
 */
package app.ui2;

import android.view.View;

import org.json.JSONObject;

import app.chat.ChatSession;

public final class GuestClickListener implements View.OnClickListener {
    public final LoginView loginView;
    public final ChatSession controller;

    public GuestClickListener(LoginView loginView, ChatSession controller) {
        this.loginView = loginView;
        this.controller = controller;
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored while a login or registration request is pending.
        if (loginView.submitting) {
            return;
        }
        ChatSession.Visitor visitor = new ChatSession.Visitor();
        visitor.ready = true;
        visitor.attributes = new JSONObject();
        controller.startConversation(visitor);
    }
}
