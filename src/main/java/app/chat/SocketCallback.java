package app.chat;

import app.net.SocketClient;

/** Socket listener bound to one connection generation of a {@link ChatSession}. */
public final class SocketCallback implements SocketClient.SocketListener {

    public final ChatSession session;
    public final int generation;

    public SocketCallback(ChatSession session, int generation) {
        this.session = session;
        this.generation = generation;
    }
}
