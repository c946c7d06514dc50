/*
 * Sends a profile update (phone, password, code, inviteCode) through session.frames and posts the
 * outcome to session.handler. Success goes to ResultDispatchTask kind 0, which casts the response
 * to UserProfile, stores the nickname and phone, and calls onSuccess. Failure goes to
 * ErrorNotifyTask, which passes the message to onError.
 */
package app.chat;

import android.os.Handler;

import app.net.ConnectResult;
import app.ui2.ProfileCallback;

public final class UserInfoTask implements Runnable {
  public final String code;
  public final String phone;
  public final String inviteCode;
  public final String password;
  public final ChatSession chat;
  public final ChatSession.Callback callback;

  public UserInfoTask(ChatSession chat, String phone, String password, String code, String inviteCode, ProfileCallback callback) {
    this.chat = chat;
    this.phone = phone;
    this.password = password;
    this.code = code;
    this.inviteCode = inviteCode;
    this.callback = callback;
  }

  @Override
  public final void run() {
    String phone = this.phone;
    String password = this.password;
    String code = this.code;
    String inviteCode = this.inviteCode;
    ChatSession.Callback callback = this.callback;
    ChatSession session = this.chat;
    Handler handler = session.handler;

    try {
      // ResultDispatchTask takes its slots as first, second, third and kind; here they are the
      // session, the profile and the callback.
      handler.post(new ResultDispatchTask(session, session.frames.updateProfile(phone, password, code, inviteCode), callback, 0));
    } catch (ConnectResult e) {
      handler.post(new ErrorNotifyTask(callback, e, 0));
    }
  }
}
