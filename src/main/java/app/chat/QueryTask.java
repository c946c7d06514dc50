/*
 * Runs one of two lookups by id and posts the outcome to session.handler. Kind 0 queries a
 * conversation in the configured locale, and its failure goes to ErrorDispatchTask kind 1, which
 * may add the greeting. Other kinds fetch the status for the id, and their failure goes to
 * RetryErrorTask.
 */
package app.chat;

import android.os.Handler;

import app.callbacks.DispatchTask;
import app.handlers.ResultTask;
import app.net.ConnectResult;

public final class QueryTask implements Runnable {
  public final int kind;
  public final String id;
  public final ChatSession chat;

  public QueryTask(ChatSession chat, String id, int kind) {
    this.kind = kind;
    this.chat = chat;
    this.id = id;
  }

  @Override
  public final void run() {
    ChatSession session = this.chat;
    switch (kind) {
      case 0:
        Handler queryHandler = session.handler;

        try {
          queryHandler.post(new DispatchTask(5, session, session.frames.queryConversation(id, session.config.locale)));
        } catch (ConnectResult e) {
          queryHandler.post(new ErrorDispatchTask(session, e, 1));
        }

        return;
      default:
        Handler statusHandler = session.handler;

        try {
          statusHandler.post(new ResultTask(7, session, session.frames.fetchStatus(id)));
        } catch (ConnectResult e) {
          statusHandler.post(new RetryErrorTask(session, e, 1));
        }
    }
  }
}
