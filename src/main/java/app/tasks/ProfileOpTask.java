/*
 * Captures a target, an operation code and a payload, then hands the code and payload to
 * target.b.b when the Runnable runs on whatever thread executes it.
 */
package app.tasks;

import java.io.Serializable;

public final class ProfileOpTask implements Runnable {
    public final androidx.profileinstaller.b_2 target;
    public final int opCode;
    public final Object payload;
    public ProfileOpTask(androidx.profileinstaller.b_2 target, int opCode, Serializable payload) {
        this.target = target;
        this.opCode = opCode;
        this.payload = payload;
    }
    @Override
    public final void run() {
        target.b.b(opCode, payload);
    }
}
