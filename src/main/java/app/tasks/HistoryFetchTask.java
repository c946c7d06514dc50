package app.tasks;

import java.util.ArrayList;

import app.chat.ChatMessage;
import app.chat.ChatSession;
import app.net.ConnectResult;

/** Loads all messages of one earlier conversation, page by page from the newest back, for a callback. */
public final class HistoryFetchTask implements Runnable {
    public static final int MAX_PAGES = 50;
    public final int kind;
    public final ChatSession session;
    public final String conversationId;
    public final ChatSession.Callback callback;
    public final String token;

    public HistoryFetchTask(int kind, ChatSession session, String conversationId, ChatSession.Callback callback, String token) {
        this.kind = kind;
        this.session = session;
        this.conversationId = conversationId;
        this.callback = callback;
        this.token = token;
    }

    @Override
    public void run() {
        try {
            ArrayList<ChatMessage> all = new ArrayList<>();
            String cursor = null;
            for (int i = 0; i < MAX_PAGES; i++) {
                ArrayList<ChatMessage> page = session.frames.fetchHistory(conversationId, cursor);
                if (page.isEmpty()) break;
                all.addAll(0, page);
                cursor = page.get(0).messageId;
            }
            session.handler.post(new DeferredActionTask(8, callback, all));
        } catch (ConnectResult e) {
            session.handler.post(new DeferredActionTask(5, callback, e));
        }
    }
}
