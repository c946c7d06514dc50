/* A suggestion chip tap: sends the chip's text as a message. */
package app.ui2;

import android.view.View;

public final class ConfirmClickListener implements View.OnClickListener {
    public final int kind;
    public final ChatView view;
    public final String text;

    public ConfirmClickListener(int kind, ChatView view, String text) {
        this.kind = kind;
        this.view = view;
        this.text = text;
    }

    @Override
    public void onClick(View v) {
        view.session.sendMessage(text);
    }
}
