/*
 * Passes a ConnectResult's message to a ChatSession.Callback's onError; the kind value makes no
 * difference. UserInfoTask posts it when a profile update fails.
 */
package app.chat;

import app.net.ConnectResult;

public final class ErrorNotifyTask implements Runnable {
  public final int kind;
  public final ConnectResult error;
  public final ChatSession.Callback callback;

  public ErrorNotifyTask(ChatSession.Callback callback, ConnectResult error, int kind) {
    this.kind = kind;
    this.callback = callback;
    this.error = error;
  }

  @Override
  public final void run() {
    String message;
    switch (kind) {
      case 0:
        // onError receives only the message string, which can be null.
        message = this.error.getMessage();
        callback.onError(message);
        break;
      default:
        message = this.error.getMessage();
        callback.onError(message);
    }
  }
}
