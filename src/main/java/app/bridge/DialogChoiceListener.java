/*
 * Sets the pending flag to false, then forwards the index of the chosen dialog item to the
 * callback. Unlike the compare-and-set listeners, it acts on every click.
 */
package app.bridge;

import android.content.DialogInterface;

import com.raldevio.nativeadapter.ProviderShell.ChoiceSink;

import java.util.concurrent.atomic.AtomicBoolean;

public final class DialogChoiceListener implements DialogInterface.OnClickListener {
    public final AtomicBoolean pending;
    public final ChoiceSink callback;

    public DialogChoiceListener(AtomicBoolean pending, ChoiceSink callback) {
        this.pending = pending;
        this.callback = callback;
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        pending.set(false);
        callback.onChoice(which);
    }
}
