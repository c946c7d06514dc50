/*
 * Reports a ConnectResult to session.onSessionResult; both kinds do the same. ChatRequestTask
 * posts it when ending a conversation fails, and QueryTask posts it when a status fetch fails.
 */
package app.chat;

import app.net.ConnectResult;

public final class RetryErrorTask implements Runnable {
  public final int kind;
  public final ConnectResult error;
  public final ChatSession chat;

  public RetryErrorTask(ChatSession chat, ConnectResult error, int kind) {
    this.kind = kind;
    this.chat = chat;
    this.error = error;
  }

  @Override
  public final void run() {
    ChatSession session = this.chat;
    switch (kind) {
      case 0:
        session.onSessionResult(error);
        break;
      default:
        session.onSessionResult(error);
    }
  }
}
