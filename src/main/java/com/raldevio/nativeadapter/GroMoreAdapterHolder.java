/*
 * Keeps one GroMoreAdAdapter reachable from an object typed as AdSdk.Listener.
 */
package com.raldevio.nativeadapter;

import ads.AdSdk;

public final class GroMoreAdapterHolder implements AdSdk.Listener {

    public final GroMoreAdAdapter adapter;

    public GroMoreAdapterHolder(GroMoreAdAdapter adapter) {
        this.adapter = adapter;
    }
}
