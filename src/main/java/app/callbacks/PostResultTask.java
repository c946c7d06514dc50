package app.callbacks;

import app.bridge.ResultCallback;
import app.chat.ChatSession;
import app.response.ChatResponse;

/** Kind 2 applies a fetched chat status; kind 3 hands a payment result string to its callback. */
public final class PostResultTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object value;

    public PostResultTask(int kind, Object target, Object value) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public void run() {
        if (kind == 3) {
            ((ResultCallback) target).onResult((String) value);
        } else {
            ((ChatSession) target).applyStatus((ChatResponse) value);
        }
    }
}
