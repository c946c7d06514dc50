/*
 * Click handler for one dialog button, carrying a fixed choice. The shared handled flag lets only
 * the first click or cancel act. That one clears the pending flag, dismisses the dialog and passes
 * the choice to the callback, so a double tap or a later cancel is ignored.
 */
package app.bridge;

import android.app.Dialog;
import android.view.View;

import com.raldevio.nativeadapter.ProviderShell.ChoiceSink;

import java.util.concurrent.atomic.AtomicBoolean;

public final class DialogClickListener implements View.OnClickListener {
    public final AtomicBoolean handled;
    public final AtomicBoolean pending;
    public final Dialog dialog;
    public final ChoiceSink callback;
    public final int choice;

    public DialogClickListener(AtomicBoolean handled, AtomicBoolean pending, Dialog dialog, ChoiceSink callback, int choice) {
        this.handled = handled;
        this.pending = pending;
        this.dialog = dialog;
        this.callback = callback;
        this.choice = choice;
    }

    @Override public void onClick(View view) {
        if (handled.compareAndSet(false, true)) {
            pending.set(false);
            dialog.dismiss();
            callback.onChoice(choice);
        }
    }
}
