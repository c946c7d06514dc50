/*
 * Fetches the status for the session's accountKey and posts PostResultTask kind 2 with it, or
 * DeferredActionTask kind 7 on ConnectResult. WebSocketConnectTask starts it on the session
 * executor once a socket is accepted and accountKey is non-empty.
 */
package app.chat;

import android.os.Handler;

import app.callbacks.PostResultTask;
import app.net.ConnectResult;
import app.tasks.DeferredActionTask;

public final class FetchStatusTask implements Runnable {
  public final ChatSession chat;

  public FetchStatusTask(ChatSession chat) {
    this.chat = chat;
  }

  @Override
  public final void run() {
    ChatSession session = this.chat;
    Handler handler = session.handler;

    try {
      handler.post(new PostResultTask(2, session, session.frames.fetchStatus(session.accountKey)));
    } catch (ConnectResult e) {
      handler.post(new DeferredActionTask(7, session, e));
    }
  }
}
