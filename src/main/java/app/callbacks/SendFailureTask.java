package app.callbacks;

import app.chat.ChatMessage;
import app.chat.ChatSession;
import app.net.ConnectResult;

/** Marks a message whose send failed and shows why. */
public final class SendFailureTask implements Runnable {
    public final ChatSession session;
    public final ChatMessage message;
    public final ConnectResult error;
    public final int kind;

    public SendFailureTask(ChatSession session, ChatMessage message, ConnectResult error, int kind) {
        this.session = session;
        this.message = message;
        this.error = error;
        this.kind = kind;
    }

    @Override
    public void run() {
        message.state = 2;
        session.awaitingStart = false;
        session.notifyView(false);
        session.redraw();
        session.onSessionResult(error);
    }
}
