/*
 * Button handler that sets the shared flag to false and reports cancellation with the stored
 * reason on every click, without checking the flag first.
 */
package app.bridge;

import android.content.DialogInterface;

import com.raldevio.nativeadapter.ProviderShell;

import java.util.concurrent.atomic.AtomicBoolean;

public final class CloseClickListener implements DialogInterface.OnClickListener {
    public final AtomicBoolean handled;
    public final String reason;

    public CloseClickListener(String reason, AtomicBoolean handled) {
        this.handled = handled;
        this.reason = reason;
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        handled.set(false);
        ProviderShell.notifyCancelled(reason);
    }
}
