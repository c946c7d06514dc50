/*
 * Sends one message through session.frames with the configured locale and posts the outcome to
 * session.handler. Success posts a ResultTask with the server response. Failure posts a
 * SendFailureTask that carries the local ChatMessage, so the failure can be tied to it.
 */
package app.chat;

import android.os.Handler;

import app.callbacks.SendFailureTask;
import app.handlers.ResultTask;
import app.net.ConnectResult;

public final class SendMessageTask implements Runnable {
  public final String text;
  public final String type;
  public final String target;
  public final ChatMessage message;
  public final ChatSession chat;

  public SendMessageTask(ChatSession chat, String text, String type, String target, ChatMessage message) {
    this.chat = chat;
    this.text = text;
    this.type = type;
    this.target = target;
    this.message = message;
  }

  @Override
  public final void run() {
    String text = this.text;
    String type = this.type;
    String target = this.target;
    ChatSession session = this.chat;
    Handler handler = session.handler;

    try {
      handler.post(new ResultTask(6, session, session.frames.sendMessage(text, type, target, session.config.locale)));
    } catch (ConnectResult e) {
      // Only ConnectResult is caught; any other exception propagates out of run.
      handler.post(new SendFailureTask(session, this.message, e, 1));
    }
  }
}
