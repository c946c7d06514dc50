package app.retry;

import app.chat.ChatSession;

public final class ReconnectRunnable implements Runnable {
    public final int kind;
    public final ChatSession session;

    public ReconnectRunnable(int kind, ChatSession session) {
        this.kind = kind;
        this.session = session;
    }

    @Override
    public void run() {
        session.reconnect();
    }
}
