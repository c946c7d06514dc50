/*
 * Sends a profile update (nickname, old, new and confirmed password) through session.frames and
 * posts the outcome to session.handler. Success goes to ResultDispatchTask kind 0, which casts the response
 * to UserProfile, stores the nickname and phone, and calls onSuccess. Failure goes to
 * ErrorNotifyTask, which passes the message to onError.
 */
package app.chat;

import android.os.Handler;

import app.net.ConnectResult;
import app.ui2.ProfileCallback;

public final class UserInfoTask implements Runnable {
  public final String newPassword;
  public final String nickname;
  public final String confirmPassword;
  public final String oldPassword;
  public final ChatSession chat;
  public final ChatSession.Callback callback;

  public UserInfoTask(ChatSession chat, String nickname, String oldPassword, String newPassword, String confirmPassword, ProfileCallback callback) {
    this.chat = chat;
    this.nickname = nickname;
    this.oldPassword = oldPassword;
    this.newPassword = newPassword;
    this.confirmPassword = confirmPassword;
    this.callback = callback;
  }

  @Override
  public final void run() {
    ChatSession session = this.chat;
    Handler handler = session.handler;

    try {
      // ResultDispatchTask takes its slots as first, second, third and kind; here they are the
      // session, the profile and the callback.
      handler.post(new ResultDispatchTask(session, session.frames.updateProfile(nickname, oldPassword, newPassword, confirmPassword), callback, 0));
    } catch (ConnectResult e) {
      handler.post(new ErrorNotifyTask(callback, e, 0));
    }
  }
}
