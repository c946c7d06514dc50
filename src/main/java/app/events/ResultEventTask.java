package app.events;

import app.callbacks.LoginResultTask;
import app.chat.ChatSession;
import app.model.ResultTriple;

/** A registration signs the new account in the same way as a login. */
public final class ResultEventTask implements Runnable {
    public final ChatSession session;
    public final ResultTriple result;
    public final ChatSession.Callback callback;
    public final int kind;

    public ResultEventTask(ChatSession session, ResultTriple result, ChatSession.Callback callback, int kind) {
        this.session = session;
        this.result = result;
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public void run() {
        new LoginResultTask(session, result, callback, kind).run();
    }
}
