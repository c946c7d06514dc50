package app.tasks;

import app.net.SocketClient;

/** Closes a chat socket on its own executor. */
public final class CloseTask implements Runnable {
    public final int kind;
    public final Object target;

    public CloseTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        ((SocketClient) target).close();
    }
}
