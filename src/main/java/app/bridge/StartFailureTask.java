/*
 * Handles a failed ad SDK start: it clears the adapter's ready flag, stores
 * gromore_start_failed:code:message in startError and fails any pending request with that text. Later
 * RewardedLoadTask runs see startError set and fail straight away.
 */
package app.bridge;

import com.raldevio.nativeadapter.GroMoreAdapterHolder;

public final class StartFailureTask implements Runnable {
    public final GroMoreAdapterHolder adapter;
    public final int errorCode;
    public final String errorMessage;

    public StartFailureTask(GroMoreAdapterHolder adapter, int errorCode, String errorMessage) {
        this.adapter = adapter;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override public void run() {
        adapter.adapter.ready = false;
        adapter.adapter.startError = app.ui.TextViewUtils.buildString("gromore_start_failed:", errorCode, ":").append(errorMessage == null ? "" : errorMessage).toString();
        if (adapter.adapter.pendingAd != null) {
            adapter.adapter.fail(adapter.adapter.pendingAd, adapter.adapter.startError);
        }
    }
}
