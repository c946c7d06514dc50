/*
 * Sends one id-based request with an empty JSON body and posts the outcome to session.handler.
 * Kind 0 sends request 10020, ignores the reply, and on success ends the conversation through
 * SessionEndTask. Other kinds send request 10018 and pass the parsed status to DispatchTask kind
 * 3.
 */
package app.chat;

import android.os.Handler;

import org.json.JSONObject;

import app.callbacks.DispatchTask;
import app.net.ConnectResult;
import app.net.FrameEncoder;

public final class ChatRequestTask implements Runnable {
  public final int kind;
  public final String id;
  public final ChatSession chat;

  public ChatRequestTask(ChatSession chat, String id, int kind) {
    this.kind = kind;
    this.chat = chat;
    this.id = id;
  }

  @Override
  public final void run() {
    ChatSession session = this.chat;
    switch (kind) {
      case 0:
        Handler endHandler = session.handler;

        try {
          session.frames.request(10020, id, new JSONObject());
          endHandler.post(new SessionEndTask(session, 0));
        } catch (ConnectResult e) {
          // If the end request fails, the error goes to RetryErrorTask and the conversation is not
          // ended locally.
          endHandler.post(new RetryErrorTask(session, e, 0));
        }

        return;
      default:
        Handler statusHandler = session.handler;

        try {
          statusHandler.post(new DispatchTask(3, session, FrameEncoder.parseStatus(FrameEncoder.unwrap(session.frames.request(10018, id, new JSONObject())))));
        } catch (ConnectResult e) {
          // A failed status request goes to ErrorDispatchTask kind 0, which clears the closed flag
          // before reporting.
          statusHandler.post(new ErrorDispatchTask(session, e, 0));
        }
    }
  }
}
