/*
 * Chooser callback for selectPayMethod: reports the picked pay provider to Unity without
 * starting a payment.
 */
package ui;

import com.raldevio.nativeadapter.ProviderShell;

public final class SelectPayCallback implements ProviderShell.ChoiceSink {
    public final ProviderShell shell;

    public SelectPayCallback(ProviderShell shell) {
        this.shell = shell;
    }

    @Override
    public void onChoice(int index) {
        ProviderShell.notifyPaySelected(shell.payAdapters.get(index).getName());
    }
}
