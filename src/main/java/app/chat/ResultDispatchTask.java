/*
 * Applies a finished background result on the handler thread; kind decides how the three untyped
 * slots are cast. Kind 0 applies a profile update, and kind 1 applies a login result and starts
 * the connection. Any other kind shows a loaded ad through its loader's adapter.
 */
package app.chat;

import android.content.SharedPreferences;

import com.raldevio.nativeadapter.GroMoreAdAdapter.AdLoader;
import com.raldevio.nativeadapter.GroMoreAdAdapter.PendingAd;

import k3.s0_2;

import app.i18n.LocaleStrings;
import app.model.ResultTriple;

public final class ResultDispatchTask implements Runnable {
  public final int kind;
  public final Object first;
  public final Object second;
  public final Object third;

  public ResultDispatchTask(Object first, Object second, Object third, int kind) {
    this.kind = kind;
    this.first = first;
    this.second = second;
    this.third = third;
  }

  @Override
  public final void run() {
    ChatSession session;
    String value;
    switch (kind) {
      case 0:
        session = (ChatSession) first;
        UserProfile profile = (UserProfile) second;
        ChatSession.Callback callback = (ChatSession.Callback) third;
        String nickname = profile.nickname;
        // A null or empty nickname keeps the current visitorName, but the raw values are still
        // saved, and SessionStore turns nulls into empty strings.
        if (nickname != null && !nickname.isEmpty()) {
          session.visitorName = profile.nickname;
        }

        nickname = profile.nickname;
        String phone = profile.phone;
        session.storage.saveNicknameAndPhone(nickname, phone);
        session.redraw();
        // The callback runs after the storage write and the redraw, so it sees the updated state.
        callback.onSuccess(profile);
        break;
      case 1:
        session = (ChatSession) first;
        ResultTriple result = (ResultTriple) second;
        ChatSession.Visitor visitor = (ChatSession.Visitor) third;
        // In the ResultTriple, first is the account key, second is the visitor id, and
        // third is an optional display name.
        session.accountKey = (String) result.first;
        value = (String) result.second;
        String visitorId = "";
        if (value == null) {
          value = "";
        }

        session.visitorId = value;
        session.dirty = false;
        // Example: with ready false and third "Ann", the name is "Ann"; with third empty, it is
        // visitor.nickname; with ready true, it is always the translated guest label.
        if (visitor.ready) {
          value = LocaleStrings.translate("account.guest");
        } else {
          String name = (String) result.third;
          if (name != null && !name.isEmpty()) {
            value = (String) result.third;
          } else {
            value = visitor.nickname;
          }
        }

        session.visitorName = value;
        value = session.accountKey;
        SessionStore store = session.storage;
        // accountKey is persisted as the token even when null, and SessionStore stores that as an
        // empty string.
        store.saveToken(value);
        // The value in session.visitorId is written under visitor_id, the key that SendOrQueryTask
        // reads back for a guest login. An empty value leaves any earlier visitor_id in place.
        if (!session.visitorId.isEmpty()) {
          value = session.visitorId;
          SharedPreferences prefs = store.prefs;
          if (value != null) {
            visitorId = value;
          }

          prefs.edit().putString("visitor_id", visitorId).apply();
        }

        session.offline = false;
        // connect() runs last, after the credentials are stored and offline is cleared.
        session.connect();
        break;
      default:
        AdLoader loader = (AdLoader) first;
        PendingAd pendingAd = (PendingAd) second;
        s0_2 adResult = (s0_2) third;
        // The ad is shown through the loader's adapter together with its load result.
        loader.adapter.showAd(pendingAd, adResult);
    }
  }
}
