/*
 * Delivers a ConnectResult's message to a ChatSession.Callback through onError; both kinds do the
 * same. SendOrQueryTask posts it when a registration fails.
 */
package app.chat;

import app.net.ConnectResult;

public final class ErrorCallbackTask implements Runnable {
  public final int kind;
  public final ConnectResult error;
  public final ChatSession.Callback callback;

  public ErrorCallbackTask(ChatSession.Callback callback, ConnectResult error, int kind) {
    this.kind = kind;
    this.callback = callback;
    this.error = error;
  }

  @Override
  public final void run() {
    String message;
    switch (kind) {
      case 0:
        // The callback receives only getMessage(), which can be null, not the exception itself.
        message = this.error.getMessage();
        callback.onError(message);
        break;
      default:
        message = this.error.getMessage();
        callback.onError(message);
    }
  }
}
