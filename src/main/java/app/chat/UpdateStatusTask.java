/*
 * Submits a rating through session.frames and posts the outcome to session.handler. The int
 * response becomes the requestId of a kind 0 CallbackTask, so callback.onSuccess receives it. A
 * ConnectResult goes to DeferredActionTask kind 5 with the same callback.
 */
package app.chat;

import android.os.Handler;

import app.net.ConnectResult;
import app.tasks.DeferredActionTask;
import app.ui2.RatingCallback;

public final class UpdateStatusTask implements Runnable {
  public final int kind;
  public final String sessionId;
  public final String token;
  public final String payload;
  public final ChatSession chat;
  /**
   * The field is typed as ChatSession.Callback so CallbackTask can call it, which requires
   * RatingCallback to be assignable to that type.
   */
  public final ChatSession.Callback callback;

  public UpdateStatusTask(ChatSession chat, String sessionId, String token, int kind, String payload, RatingCallback callback) {
    this.chat = chat;
    this.sessionId = sessionId;
    this.token = token;
    this.kind = kind;
    this.payload = payload;
    this.callback = callback;
  }

  @Override
  public final void run() {
    String sessionId = this.sessionId;
    String token = this.token;
    int kind = this.kind;
    String payload = this.payload;
    ChatSession.Callback callback = this.callback;
    ChatSession session = this.chat;
    Handler handler = session.handler;

    try {
      // The arguments follow CallbackTask's constructor order: result, kind, target.
      handler.post(new CallbackTask(session.frames.submitRating(kind, sessionId, token, payload), 0, callback));
    } catch (ConnectResult e) {
      handler.post(new DeferredActionTask(5, callback, e));
    }
  }
}
