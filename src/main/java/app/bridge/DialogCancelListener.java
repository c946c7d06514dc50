/*
 * Cancel handler that shares the handled flag with the dialog's click listeners. If nothing has
 * handled the dialog yet, it marks it handled, clears the pending flag and reports cancellation
 * with the stored reason; a cancel after a click does nothing.
 */
package app.bridge;

import android.content.DialogInterface;

import com.raldevio.nativeadapter.ProviderShell;

import java.util.concurrent.atomic.AtomicBoolean;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final AtomicBoolean handled;
    public final AtomicBoolean pending;
    public final String reason;

    public DialogCancelListener(AtomicBoolean handled, AtomicBoolean pending, String reason) {
        this.handled = handled;
        this.pending = pending;
        this.reason = reason;
    }

    @Override public void onCancel(DialogInterface dialog) {
        if (handled.compareAndSet(false, true)) {
            pending.set(false);
            ProviderShell.notifyCancelled(reason);
        }
    }
}
