/*
 * Runnable posted to the session handler that finishes one of three outcomes, picked by kind: a
 * success callback, a retry after a failed connect, or teardown of the current socket reported
 * through a SocketCallback.
 */
package app.chat;

public final class CallbackTask implements Runnable {
  public final int kind;
  public final int requestId;
  public final Object target;

  /**
   * The arguments come in the order requestId then kind, not in field order.
   */
  public CallbackTask(int requestId, int kind, Object target) {
    this.kind = kind;
    this.target = target;
    this.requestId = requestId;
  }

  @Override
  public final void run() {
    ChatSession session;
    switch (kind) {
      case 0:
        ((ChatSession.Callback) target).onSuccess(requestId);
        break;
      case 1:
        session = (ChatSession) target;
        // A requestId that no longer matches session.generation belongs to a superseded connection
        // attempt and is ignored.
        if (requestId == session.generation) {
          session.scheduleReconnect();
        }
        break;
      default:
        SocketCallback callback = (SocketCallback) target;
        session = callback.session;
        if (requestId == session.generation) {
          session.connectionState = ChatSession.CONN_DISCONNECTED;
          session.socket = null;
          session.redraw();
          session.scheduleReconnect();
        }
    }
  }
}
