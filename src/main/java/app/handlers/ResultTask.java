package app.handlers;

import app.chat.ChatSession;
import app.net.ConnectResult;
import app.response.ChatResponse;

/** Kind 5 reports a failed sign-in, kind 6 opens the conversation the first message started, kind 7 applies a status. */
public final class ResultTask implements Runnable {
    public final int kind;
    public final ChatSession session;
    public final Object value;

    public ResultTask(int kind, ChatSession session, Object value) {
        this.kind = kind;
        this.session = session;
        this.value = value;
    }

    @Override
    public void run() {
        switch (kind) {
            case 5:
                session.onSessionResult((ConnectResult) value);
                break;
            case 6:
                session.awaitingStart = false;
                session.onConversationResponse((ChatResponse) value);
                break;
            default:
                session.applyStatus((ChatResponse) value);
        }
    }
}
