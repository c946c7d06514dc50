/*
 * Cancel handler that, like CloseClickListener, sets the shared flag to false and reports
 * cancellation with the stored reason each time the dialog is cancelled.
 */
package app.bridge;

import android.content.DialogInterface;

import com.raldevio.nativeadapter.ProviderShell;

import java.util.concurrent.atomic.AtomicBoolean;

public final class CloseCancelListener implements DialogInterface.OnCancelListener {
    public final AtomicBoolean pending;
    public final String reason;

    public CloseCancelListener(String reason, AtomicBoolean pending) {
        this.pending = pending;
        this.reason = reason;
    }

    @Override public void onCancel(DialogInterface dialog) {
        pending.set(false);
        ProviderShell.notifyCancelled(reason);
    }
}
