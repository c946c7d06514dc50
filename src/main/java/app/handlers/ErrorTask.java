package app.handlers;

import app.chat.ChatSession;
import app.net.ConnectResult;

public final class ErrorTask implements Runnable {
    public final int kind;
    public final ChatSession session;
    public final ConnectResult error;

    public ErrorTask(int kind, ChatSession session, ConnectResult error) {
        this.kind = kind;
        this.session = session;
        this.error = error;
    }

    @Override
    public void run() {
        session.onSessionResult(error);
    }
}
