package app.task;

import app.chat.ChatSession;
import app.net.ConnectResult;
import app.tasks.DeferredActionTask;

/**
 * Kind 1 lists the account's earlier conversations for a callback (DeferredActionTask 8, or 5 on
 * failure). Kind 3 marks the conversation named in argument as read; a failure is dropped.
 */
public final class FeedbackTask implements Runnable {
    public final ChatSession session;
    public final String key;
    public final Object argument;
    public final int kind;

    public FeedbackTask(ChatSession session, String key, Object argument, int kind) {
        this.session = session;
        this.key = key;
        this.argument = argument;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            if (kind == 3) {
                session.frames.markRead(key, (String) argument);
            } else {
                session.handler.post(new DeferredActionTask(8, argument, session.frames.fetchConversations(key)));
            }
        } catch (ConnectResult e) {
            if (kind != 3) session.handler.post(new DeferredActionTask(5, argument, e));
        }
    }
}
