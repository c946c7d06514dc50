/* Kind 2 leaves the chat: it finishes the activity. */
package app.icons;

import android.app.Activity;

import app.core.DismissAction;

public final class ChatIconLoader implements DismissAction {
    public final int kind;
    public final Object target;

    public ChatIconLoader(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        ((Activity) target).finish();
    }
}
