/*
 * UI-thread task of the shell. Kind 3: selectPayMethod with a single pay provider and no chooser;
 * it releases the pay flag that selectPayMethod claimed and reports that provider as picked.
 */
package ui;

import com.raldevio.nativeadapter.ProviderShell;

public final class ShellTask implements Runnable {
    public final int kind;
    public final ProviderShell shell;

    public ShellTask(int kind, ProviderShell shell) {
        this.kind = kind;
        this.shell = shell;
    }

    @Override
    public void run() {
        if (kind == 3) {
            shell.payPending.set(false);
            ProviderShell.notifyPaySelected(shell.payAdapters.get(0).getName());
        }
    }
}
