package app.callbacks;

import app.chat.ChatSession;
import app.model.ResultTriple;

/** Applies a phone login or registration: stores the account, goes online, tells the form and connects. */
public final class LoginResultTask implements Runnable {
    public final ChatSession session;
    public final ResultTriple result;
    public final ChatSession.Callback callback;
    public final int kind;

    public LoginResultTask(ChatSession session, ResultTriple result, ChatSession.Callback callback, int kind) {
        this.session = session;
        this.result = result;
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public void run() {
        session.accountKey = (String) result.first;
        session.storage.saveToken(session.accountKey);
        String name = (String) result.third;
        session.visitorName = name == null ? "" : name;
        session.offline = false;
        callback.onSuccess(result);
        session.connect();
    }
}
