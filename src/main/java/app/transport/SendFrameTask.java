package app.transport;

import java.io.IOException;

import app.net.SocketClient;

/** Writes one frame on the socket's executor; a failed write closes the socket so the reader reports it. */
public final class SendFrameTask implements Runnable {
    public final int kind;
    public final SocketClient client;
    public final byte[] frame;

    public SendFrameTask(int kind, SocketClient client, byte[] frame) {
        this.kind = kind;
        this.client = client;
        this.frame = frame;
    }

    @Override
    public void run() {
        try {
            client.send(frame);
        } catch (IOException e) {
            client.close();
        }
    }
}
