/*
 * Builds the WebSocket URL for one connection attempt, opens a SocketClient with it, and posts
 * WebSocketConnectTask to session.handler. The task is tagged with requestId so that stale
 * attempts can be rejected. The credential is the ticket from request 10040 when that ticket is
 * non-empty, and otherwise the raw token.
 */
package app.chat;

import android.os.Handler;

import java.net.URLEncoder;

import org.json.JSONObject;

import app.net.ConnectResult;
import app.net.FrameEncoder;
import app.net.SocketClient;

public final class BuildChatUrlTask implements Runnable {
  public final String token;
  public final String baseUrl;
  public final int requestId;
  public final String locale;
  public final ChatSession chat;

  public BuildChatUrlTask(ChatSession chat, String token, String baseUrl, String locale, int requestId) {
    this.chat = chat;
    this.token = token;
    this.baseUrl = baseUrl;
    this.locale = locale;
    this.requestId = requestId;
  }

  @Override
  public final void run() {
    ChatSession session = this.chat;
    Handler handler = session.handler;
    String credential = token;
    boolean useToken = true;
    String paramName = "ticket";

    // Prefer a ticket from the server; fall back to the raw token.
    try {
      // optString gives an empty string when the reply has no ticket, which also selects the token
      // fallback.
      credential = FrameEncoder.unwrap(session.frames.request(10040, token, new JSONObject())).optString("ticket", "");
      if (credential != null) {
        boolean isEmpty = credential.isEmpty();
        if (!isEmpty) {
          useToken = false;
        }
      }

      if (useToken) {
        credential = token;
        paramName = "token";
      }
    } catch (ConnectResult e) {
      paramName = "token";
      credential = token;
    }

    String encoded;
    StringBuilder builder = new StringBuilder();
    try {
      encoded = URLEncoder.encode(credential, "UTF-8");
    } catch (Exception e) {
      // If encoding fails, the credential is sent unencoded.
      encoded = credential;
    }

    // Example: with an empty ticket, token "a b" and locale "zh-CN", the query becomes
    // token=a+b&locale=zh-CN.
    credential = builder.append(encoded).append("&locale=").toString();
    String locale = this.locale;

    try {
      locale = URLEncoder.encode(locale, "UTF-8");
    } catch (Exception ignored) {}

    SocketClient client;
    try {
      // The SocketCallback carries the session and requestId, so later socket events can be
      // matched against session.generation.
      client = new SocketClient(baseUrl + "?" + paramName + "=" + credential + locale, new SocketCallback(session, requestId));
      client.connect();
    } catch (Exception e) {
      // If creating or connecting the client throws, CallbackTask kind 1 schedules a reconnect,
      // but only while requestId is still current.
      handler.post(new CallbackTask(requestId, 1, session));
      return;
    }

    // The original token, not the ticket, is passed on, because WebSocketConnectTask compares it
    // with accountKey.
    handler.post(new WebSocketConnectTask(session, token, requestId, client));
  }
}
