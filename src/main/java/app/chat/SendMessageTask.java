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
  public final String key;
  public final String content;
  public final String clientMsgId;
  public final ChatMessage message;
  public final ChatSession chat;

  public SendMessageTask(ChatSession chat, String key, String content, String clientMsgId, ChatMessage message) {
    this.chat = chat;
    this.key = key;
    this.content = content;
    this.clientMsgId = clientMsgId;
    this.message = message;
  }

  @Override
  public final void run() {
    ChatSession session = this.chat;
    Handler handler = session.handler;

    try {
      handler.post(new ResultTask(6, session, session.frames.sendMessage(key, content, clientMsgId, session.config.locale)));
    } catch (ConnectResult e) {
      // Only ConnectResult is caught; any other exception propagates out of run.
      handler.post(new SendFailureTask(session, this.message, e, 1));
    }
  }
}
