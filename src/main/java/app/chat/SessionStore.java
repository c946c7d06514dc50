/*
 * Persists the session token and visitor details in the chat_sdk SharedPreferences, writing with
 * apply().
 */
package app.chat;

import android.content.Context;
import android.content.SharedPreferences;

public final class SessionStore {
  public final SharedPreferences prefs;

  public SessionStore(Context context) {
    // Using the application context keeps the store from holding an Activity.
    this.prefs = context.getApplicationContext().getSharedPreferences("chat_sdk", Context.MODE_PRIVATE);
  }

  public final void clearSession() {
    // visitor_id, which ResultDispatchTask writes, is not removed here.
    this.prefs.edit().remove("token").remove("nickname").remove("phone").apply();
  }

  public final void saveNicknameAndPhone(String nickname, String phone) {
    // A saved null reads back as an empty string.
    if (nickname == null) nickname = "";

    if (phone == null) phone = "";

    prefs.edit().putString("nickname", nickname).putString("phone", phone).apply();
  }

  public final void saveToken(String token) {
    if (token == null) token = "";

    prefs.edit().putString("token", token).apply();
  }
}
