/*
 * Runs either a login (kind 0) or a registration (kind 1), picked by the constructor, and posts
 * the outcome to session.handler. The callback and extra fields change type with kind: for a login
 * they hold the JSONObject payload and the Visitor, and for a registration the callback adapter
 * and an extra string. Login success goes to ResultDispatchTask kind 1, which stores the account
 * and connects.
 */
package app.chat;

import android.os.Handler;

import org.json.JSONObject;

import app.events.ResultEventTask;
import app.handlers.ResultTask;
import app.model.ResultTriple;
import app.net.ConnectResult;
import app.ui2.AuthCallbackAdapter;

public final class SendOrQueryTask implements Runnable {
  public final int kind;
  public final String text;
  public final Object callback;
  public final Object extra;
  public final String conversationId;
  public final ChatSession chat;

  public SendOrQueryTask(ChatSession chat, ChatSession.Visitor visitor, String conversationId, JSONObject payload, String text) {
    this.kind = 0;
    this.chat = chat;
    this.extra = visitor;
    this.conversationId = conversationId;
    this.callback = payload;
    this.text = text;
  }

  public SendOrQueryTask(ChatSession chat, String conversationId, String text, String extra, AuthCallbackAdapter callback) {
    this.kind = 1;
    this.chat = chat;
    this.conversationId = conversationId;
    this.text = text;
    this.extra = extra;
    this.callback = callback;
  }

  @Override
  public final void run() {
    ChatSession session = this.chat;
    Handler handler;
    switch (kind) {
      case 0:
        ChatSession.Visitor visitor = (ChatSession.Visitor) extra;
        handler = session.handler;

        try {
          JSONObject payload = (JSONObject) callback;
          ResultTriple result;
          if (visitor.ready) {
            // A ready visitor logs in as a guest with the stored visitor_id, or with an empty
            // string if none was saved.
            result = session.frames.loginGuest(conversationId, payload, session.storage.prefs.getString("visitor_id", ""), text);
            handler.post(new ResultDispatchTask(session, result, visitor, 1));
            return;
          }

          // Otherwise the visitor's uid, sign and signTs identify the account.
          result = session.frames.login(visitor.uid, visitor.sign, visitor.signTs, conversationId, payload, text);
          handler.post(new ResultDispatchTask(session, result, visitor, 1));
        } catch (ConnectResult e) {
          // Any login failure, guest or not, becomes ResultTask kind 5.
          handler.post(new ResultTask(5, session, e));
        }

        return;
      default:
        String extraText = (String) extra;
        // The AuthCallbackAdapter stored as Object is cast back here and must implement
        // ChatSession.Callback.
        ChatSession.Callback resultCallback = (ChatSession.Callback) callback;
        handler = session.handler;

        try {
          // Registration success goes to ResultEventTask kind 2 and failure to ErrorCallbackTask,
          // both with the same callback.
          handler.post(new ResultEventTask(session, session.frames.register(conversationId, text, extraText), resultCallback, 2));
        } catch (ConnectResult e) {
          handler.post(new ErrorCallbackTask(resultCallback, e, 0));
        }
    }
  }
}
