package app.tasks;

import android.view.View;

import app.chat.ChatSession;
import app.net.ConnectResult;
import app.ui2.ChatView;

/**
 * Kind 2 restores a saved session: it loads the profile for the stored account key and hands it
 * to DeferredActionTask kind 6, or the failure to kind 7. Kind 3 hides a ChatView's toast.
 */
public final class ConfigTask implements Runnable {
    public final int kind;
    public final Object target;

    public ConfigTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        if (kind == 3) {
            ((ChatView) target).toastView.setVisibility(View.GONE);
            return;
        }
        ChatSession session = (ChatSession) target;
        try {
            session.handler.post(new DeferredActionTask(6, session, session.frames.fetchProfile(session.accountKey)));
        } catch (ConnectResult e) {
            session.handler.post(new DeferredActionTask(7, session, e));
        }
    }
}
