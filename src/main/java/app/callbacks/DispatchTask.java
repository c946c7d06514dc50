package app.callbacks;

import app.chat.ChatSession;
import app.net.ConnectResult;
import app.response.ChatResponse;

/** Kind 3 applies a fetched status, kind 4 reports a failure to a callback, kind 5 opens the returned conversation. */
public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object value;

    public DispatchTask(int kind, Object target, Object value) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public void run() {
        switch (kind) {
            case 3:
                ((ChatSession) target).applyStatus((ChatResponse) value);
                break;
            case 4:
                ((ChatSession.Callback) target).onError(((ConnectResult) value).getMessage());
                break;
            default:
                ((ChatSession) target).onConversationResponse((ChatResponse) value);
        }
    }
}
