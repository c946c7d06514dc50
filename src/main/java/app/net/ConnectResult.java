package app.net;

/** Failure of a chat backend call: the HTTP status or the server's error code, with its message. */
public final class ConnectResult extends Exception {
    public final int code;

    public ConnectResult(int code, String message) {
        super(message);
        this.code = code;
    }
}
