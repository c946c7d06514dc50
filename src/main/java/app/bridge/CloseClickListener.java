/*
 * Button handler that sets the shared flag to false and reports cancellation with the stored
 * reason on every click, without checking the flag first.
 */
package app.bridge;

import android.content.DialogInterface;

import com.raldevio.nativeadapter.ProviderShell;

import java.util.concurrent.atomic.AtomicBoolean;

public final class CloseClickListener implements DialogInterface.OnClickListener {
    public final AtomicBoolean pending;
    public final String reason;

    public CloseClickListener(String reason, AtomicBoolean pending) {
        this.pending = pending;
        this.reason = reason;
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        pending.set(false);
        ProviderShell.notifyCancelled(reason);
    }
}
