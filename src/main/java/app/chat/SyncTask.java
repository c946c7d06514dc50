package app.chat;

import java.util.ArrayList;

import app.net.ConnectResult;

/** Kind 0 loads the suggestion chips, kind 1 the unread count of other conversations; failures keep the old values. */
public final class SyncTask implements Runnable {
    public final ChatSession session;
    public final String key;
    public final int kind;

    public SyncTask(ChatSession session, String key, int kind) {
        this.session = session;
        this.key = key;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            if (kind == 0) {
                ArrayList<String> items = session.frames.fetchSuggestions(key, session.config.locale);
                session.handler.post(() -> {
                    session.suggestions.clear();
                    for (String item : items) {
                        SessionToken token = new SessionToken();
                        token.token = item;
                        session.suggestions.add(token);
                    }
                    session.redraw();
                });
            } else {
                int unread = session.frames.fetchUnread(key);
                session.handler.post(() -> {
                    session.unreadCount = unread;
                    session.redraw();
                });
            }
        } catch (ConnectResult ignored) {
        }
    }
}
