/*
 * Tags every payment result from one pay adapter with that adapter's name using
 * ProviderShell.withProvider, then passes it to UnityMessenger.send under startPay.
 */
package com.raldevio.nativeadapter;

import app.bridge.PaymentProvider;
import app.bridge.ResultCallback;

public final class ResultForwarder implements ResultCallback {
    public final PaymentProvider provider;

    public ResultForwarder(PaymentProvider provider) {
        this.provider = provider;
    }

    @Override
    public void onResult(String payload) {
        UnityMessenger.send("startPay", ProviderShell.withProvider(provider.getName(), payload));
    }
}
