package app.chat;

/** Marks the session disconnected unless a newer connection generation has started. */
public final class StaleGuardTask implements Runnable {

    public final SocketCallback owner;
    public final int generation;

    public StaleGuardTask(SocketCallback owner, int generation) {
        this.owner = owner;
        this.generation = generation;
    }

    @Override
    public void run() {
        ChatSession session = owner.session;
        if (generation != session.generation) return;
        session.connectionState = ChatSession.CONN_DISCONNECTED;
        session.redraw();
    }
}
