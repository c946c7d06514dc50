/*
 * Starts payment through the adapter at the picked position of its own adapter list, using
 * ProviderShell.startPayAdapter, and reports any exception as a startPay failure with code -2.
 * That list must be in the same order as the options shown.
 */
package com.raldevio.nativeadapter;

import app.bridge.PaymentProvider;

import java.util.ArrayList;
import java.util.List;

public final class PayDispatch implements ProviderShell.ChoiceSink {
    public final ProviderShell owner;
    public final List payAdapters;
    public final String payParam;

    public PayDispatch(ProviderShell owner, ArrayList adapters, String param) {
        this.owner = owner;
        this.payAdapters = adapters;
        this.payParam = param;
    }

    @Override
    public void onChoice(int chosen) {
        PaymentProvider adapter = (PaymentProvider) payAdapters.get(chosen);
        try {
            owner.startPayAdapter(adapter, payParam);
        } catch (Exception e) {
            ProviderShell.reportStartFailure(-2, "startPay", adapter.getName());
        }
    }
}
