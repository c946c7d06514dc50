/*
 * Tags every payment result from one pay adapter with that adapter's name using
 * ProviderShell.withProvider, then passes it to y7_2.q under startPay.
 */
package com.raldevio.nativeadapter;

import app.bridge.PaymentProvider;
import app.bridge.ResultCallback;

import com.google.android.gms.internal.measurement.y7_2;

public final class ResultForwarder implements ResultCallback {
    public final PaymentProvider provider;

    public ResultForwarder(PaymentProvider provider) {
        this.provider = provider;
    }

    @Override
    public void onResult(String payload) {
        y7_2.q("startPay", ProviderShell.withProvider(provider.getName(), payload));
    }
}
