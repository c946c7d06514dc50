/* Swaps the chat input's background between its focused and idle looks. */
package app.ui2;

import android.view.View;

public final class FocusBackgroundListener implements View.OnFocusChangeListener {
    public final ChatView view;

    public FocusBackgroundListener(ChatView view) {
        this.view = view;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        v.setBackground(view.createInputBackground(hasFocus));
    }
}
