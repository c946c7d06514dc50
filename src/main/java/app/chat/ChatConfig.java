/*
 * Holds the chat endpoint settings and derives the API root and the WebSocket URL from baseUrl.
 */
package app.chat;

public final class ChatConfig {
  public String baseUrl = "http://127.0.0.1:8765";
  public String key = "";
  public String locale = "zh-CN";
  public String wsUrl;

  public final String getApiRoot() {
    return baseUrl + "/";
  }

  public final String getWebSocketUrl() {
    // A non-empty wsUrl wins. Otherwise https becomes wss and http becomes ws with the rest kept,
    // any other scheme is left as it is, and /ws is appended.
    if (wsUrl != null && !wsUrl.isEmpty()) return wsUrl;
    // Derive the socket endpoint from the HTTP base URL.
    String value = baseUrl;
    if (value.startsWith("https://")) value = "wss://" + value.substring(8);
    else if (value.startsWith("http://")) value = "ws://" + value.substring(7);
    return value + "/ws";
  }
}
