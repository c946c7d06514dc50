/*
 * The check MainActivity posts 2 s after returning while a GroMore show_rewarded is pending: if
 * that request is still open, the ad has gone without its close event, so the request is ended,
 * the adapter's pending ad dropped, and Unity gets the closed callback it is waiting for.
 */
package tasks;

import com.raldevio.nativeadapter.AdManager;

public final class TimeoutTask implements Runnable {
    public final int kind;
    public final AdManager ads;
    public final AdManager.AdRequestState state;

    public TimeoutTask(int kind, AdManager ads, AdManager.AdRequestState state) {
        this.kind = kind;
        this.ads = ads;
        this.state = state;
    }

    @Override public void run() {
        synchronized (ads.pendingRequests) {
            if (ads.pendingTimeout == this) ads.pendingTimeout = null;
            if (state.closed || ads.pendingRequests.get(state.adType) != state) return;
            ads.finishRequest(state);
            state.providers.get(state.providerIndex).adapter.dismiss();
            AdManager.sendCallback(state.providerName, state.action, "closed", "", "");
        }
    }
}
