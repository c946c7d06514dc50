/*
 * Keeps one GroMoreAdAdapter reachable from an object typed as AdSdk.Listener.
 */
package com.raldevio.nativeadapter;

import ads.AdSdk;

import app.bridge.StartFailureTask;

public final class GroMoreAdapterHolder implements AdSdk.Listener {

    public final GroMoreAdAdapter adapter;

    public GroMoreAdapterHolder(GroMoreAdAdapter adapter) {
        this.adapter = adapter;
    }

    /** The SDK has started: later requests load at once, and the one waiting is loaded now. */
    @Override public void success() {
        adapter.runOnUiThread(() -> {
            adapter.loading = true;
            if (adapter.pendingAd != null) adapter.loadRewardAd(adapter.pendingAd);
        });
    }

    @Override public void fail(int code, String message) {
        adapter.runOnUiThread(new StartFailureTask(this, code, message));
    }
}
