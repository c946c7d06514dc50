package app.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.agent.AgentPayload;
import app.chat.ChatConfig;
import app.chat.ChatMessage;
import app.chat.ConversationSummary;
import app.chat.PageRange;
import app.chat.UserProfile;
import app.i18n.LocaleStrings;
import app.model.ResultTriple;
import app.response.ChatResponse;

/**
 * HTTP calls to the chat backend. Every call POSTs a JSON body to the API root, sends the account
 * token as a Bearer credential, and gets back {"code":0,"message":"","data":{...}}; a non-zero code or
 * HTTP status becomes a ConnectResult. Numbered requests go to "api/&lt;id&gt;".
 */
public final class FrameEncoder {
    public final ChatConfig config;
    /** The account token of the last call that carried one, used by the calls that take none. */
    public volatile String token = "";

    public FrameEncoder(ChatConfig config) {
        this.config = config;
    }

    public JSONObject post(String path, String token, JSONObject body) throws ConnectResult {
        if (token != null && !token.isEmpty()) this.token = token;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(config.getApiRoot() + path).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (token != null && !token.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + token);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = conn.getResponseCode();
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (in != null) {
                byte[] chunk = new byte[4096];
                for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
                in.close();
            }
            String text = buf.toString("UTF-8");
            JSONObject reply = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            int code = reply.optInt("code", status < 400 ? 0 : status);
            if (code != 0) throw new ConnectResult(code, reply.optString("message", "HTTP " + status));
            return reply;
        } catch (IOException | JSONException e) {
            throw new ConnectResult(-1, LocaleStrings.translate("chat.connectionLost"));
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * The subject names what the request is about (a conversation id, or nothing) and goes in the
     * body as "id"; the ticket request 10040 is made with the account key itself as subject and credential.
     */
    public JSONObject request(int id, String subject, JSONObject body) throws ConnectResult {
        try {
            body.put("id", subject);
        } catch (JSONException ignored) {
        }
        return post("api/" + id, id == 10040 ? subject : token, body);
    }

    public static JSONObject unwrap(JSONObject reply) {
        JSONObject data = reply.optJSONObject("data");
        return data == null ? new JSONObject() : data;
    }

    public static JSONObject body(Object... pairs) {
        JSONObject body = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) body.put((String) pairs[i], pairs[i + 1]);
        } catch (JSONException ignored) {
        }
        return body;
    }

    /** {conversation_id, status, agent_name, position, agents_online} as a ChatResponse. */
    public static ChatResponse parseStatus(JSONObject data) {
        ChatResponse response = new ChatResponse();
        response.conversationId = data.isNull("conversation_id") ? null : data.optString("conversation_id", null);
        response.status = data.optString("status", "");
        AgentPayload agent = new AgentPayload();
        agent.name = data.isNull("agent_name") ? null : data.optString("agent_name", null);
        response.agent = agent;
        PageRange range = new PageRange();
        range.position = data.optInt("position", 0);
        range.agentsOnline = data.optInt("agents_online", 0);
        response.pageRange = range;
        return response;
    }

    /** {token, visitor_id, nickname} as account key, visitor id and display name. */
    public static ResultTriple parseLogin(JSONObject data) {
        return new ResultTriple(data.optString("token", ""), data.optString("visitor_id", ""), data.optString("nickname", ""));
    }

    public static ChatMessage parseMessage(JSONObject m) {
        ChatMessage message = new ChatMessage();
        message.messageId = m.optString("id", "");
        message.clientMsgId = message.messageId;
        message.senderRole = m.optString("sender_role", "system");
        message.senderName = m.isNull("sender_name") ? null : m.optString("sender_name", null);
        message.timestamp = parseTimestamp(m.optString("created_at", ""));
        JSONObject content = m.optJSONObject("content");
        message.text = content != null ? content.optString("text", content.optString("url", "")) : "";
        message.state = 1;
        return message;
    }

    public static long parseTimestamp(String iso) {
        try {
            return Instant.parse(iso).toEpochMilli();
        } catch (Exception e) {
            return 0L;
        }
    }

    public ChatResponse fetchStatus(String key) throws ConnectResult {
        return parseStatus(unwrap(request(10018, key, new JSONObject())));
    }

    /** One page of a conversation, oldest first, ending before the message id in cursor (null = newest page). */
    public ArrayList<ChatMessage> fetchHistory(String conversationId, String cursor) throws ConnectResult {
        JSONArray items = unwrap(post("messages", token, body("conversation_id", conversationId, "before", cursor == null ? "" : cursor)))
                .optJSONArray("messages");
        ArrayList<ChatMessage> page = new ArrayList<>();
        for (int i = 0; items != null && i < items.length(); i++) page.add(parseMessage(items.optJSONObject(i)));
        return page;
    }

    public ArrayList<ConversationSummary> fetchConversations(String key) throws ConnectResult {
        JSONArray items = unwrap(post("conversations", key, new JSONObject())).optJSONArray("conversations");
        ArrayList<ConversationSummary> list = new ArrayList<>();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject c = items.optJSONObject(i);
            ConversationSummary summary = new ConversationSummary();
            summary.conversationId = c.optString("id", "");
            summary.startTime = parseTimestamp(c.optString("started_at", ""));
            summary.endTime = parseTimestamp(c.optString("ended_at", ""));
            summary.kind = c.optString("kind", "");
            summary.agentName = c.optString("agent_name", "");
            summary.lastMessage = c.optString("last_message", "");
            summary.rating = c.optInt("rating", 0);
            list.add(summary);
        }
        return list;
    }

    public void markRead(String key, String conversationId) throws ConnectResult {
        post("read", key, body("conversation_id", conversationId));
    }

    public ChatResponse queryConversation(String key, String locale) throws ConnectResult {
        return parseStatus(unwrap(post("conversation", key, body("locale", locale))));
    }

    public ChatResponse sendMessage(String key, String content, String clientMsgId, String locale) throws ConnectResult {
        return parseStatus(unwrap(post("message", key, body("content", content, "client_msg_id", clientMsgId, "locale", locale))));
    }

    public ResultTriple loginGuest(String deviceId, JSONObject attributes, String visitorId, String locale) throws ConnectResult {
        return parseLogin(unwrap(post("session/guest", null,
                body("device_id", deviceId, "visitor_id", visitorId, "attributes", attributes, "locale", locale))));
    }

    public ResultTriple login(String uid, String sign, long ts, String deviceId, JSONObject attributes, String locale) throws ConnectResult {
        return parseLogin(unwrap(post("session/signed", null,
                body("uid", uid, "sign", sign, "ts", ts, "device_id", deviceId, "attributes", attributes, "locale", locale))));
    }

    public ResultTriple register(String phone, String password, String nickname) throws ConnectResult {
        return parseLogin(unwrap(post("register", null, body("phone", phone, "password", password, "nickname", nickname))));
    }

    public int submitRating(int rating, String key, String conversationId, String comment) throws ConnectResult {
        return unwrap(post("rating", key, body("conversation_id", conversationId, "rating", rating, "comment", comment))).optInt("rating_id", 0);
    }

    public UserProfile fetchProfile(String key) throws ConnectResult {
        return parseProfile(unwrap(post("profile", key, new JSONObject())));
    }

    public UserProfile updateProfile(String nickname, String oldPassword, String newPassword, String confirmPassword) throws ConnectResult {
        return parseProfile(unwrap(post("profile", token, body("nickname", nickname, "old_password", oldPassword,
                "new_password", newPassword, "confirm_password", confirmPassword))));
    }

    public static UserProfile parseProfile(JSONObject data) {
        UserProfile profile = new UserProfile();
        profile.userId = data.optString("user_id", "");
        profile.nickname = data.optString("nickname", "");
        profile.phone = data.optString("phone", "");
        return profile;
    }

    public ArrayList<String> fetchSuggestions(String key, String locale) throws ConnectResult {
        JSONArray items = unwrap(post("suggestions", key, body("locale", locale))).optJSONArray("suggestions");
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; items != null && i < items.length(); i++) list.add(items.optString(i));
        return list;
    }

    public int fetchUnread(String key) throws ConnectResult {
        return unwrap(post("unread", key, new JSONObject())).optInt("unread", 0);
    }
}
