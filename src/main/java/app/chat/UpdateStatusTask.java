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
  public final int rating;
  public final String key;
  public final String conversationId;
  public final String comment;
  public final ChatSession chat;
  /**
   * The field is typed as ChatSession.Callback so CallbackTask can call it, which requires
   * RatingCallback to be assignable to that type.
   */
  public final ChatSession.Callback callback;

  public UpdateStatusTask(ChatSession chat, String key, String conversationId, int rating, String comment, RatingCallback callback) {
    this.chat = chat;
    this.key = key;
    this.conversationId = conversationId;
    this.rating = rating;
    this.comment = comment;
    this.callback = callback;
  }

  @Override
  public final void run() {
    ChatSession session = this.chat;
    Handler handler = session.handler;

    try {
      // The arguments follow CallbackTask's constructor order: result, kind, target.
      handler.post(new CallbackTask(session.frames.submitRating(rating, key, conversationId, comment), 0, callback));
    } catch (ConnectResult e) {
      handler.post(new DeferredActionTask(5, callback, e));
    }
  }
}
