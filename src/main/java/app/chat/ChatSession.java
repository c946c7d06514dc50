package app.chat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import app.agent.AgentPayload;
import app.i18n.LocaleStrings;
import app.net.ConnectResult;
import app.net.FrameEncoder;
import app.net.Frames;
import app.net.SocketClient;
import app.retry.ReconnectRunnable;
import app.tasks.ActionTask;
import app.tasks.CloseTask;
import app.task.FeedbackTask;
import app.transport.SendFrameTask;
import app.response.ChatResponse;
import app.ui2.ChatView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat session state: visitor conversation start, queueing, the live socket
 * connection and the message timeline.
 */
public final class ChatSession {

    /** The view that renders this session. */
    public interface SessionListener {
    }

    private static final int HEARTBEAT_MS = 25_000;
    private static final int HEARTBEAT_TIMEOUT_MS = 70_000;
    private static final int MAX_ATTEMPTS = 8;

    static final int XACT_PRE_CHAT = 1;
    static final int XACT_CHAT = 2;

    static final int CONN_CONNECTING = 1;
    static final int CONN_READY = 2;
    static final int CONN_DISCONNECTED = 3;

    static final int DELIVERED = 1;

    private static final int FRAME_TEXT = 1;
    private static final int FRAME_PING = 9;

    // ─── Threading ─────────────────────────────────────────────────────────
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newFixedThreadPool(4);

    /** Bumped whenever the socket is closed; stale callbacks compare against it. */
    public int generation;

    public final Context appContext;
    public final SessionStore storage;
    public final ChatConfig config;
    public final FrameEncoder frames;

    public SessionListener listener;
    public SocketClient socket;

    // ─── Public state ──────────────────────────────────────────────────────
    public boolean enabled = true;
    public String accountKey = "";
    public String visitorId = "";
    public String visitorName = "";
    public boolean offline;
    public int chatState = XACT_PRE_CHAT;
    public int connectionState = CONN_DISCONNECTED;
    public String conversationId;
    public boolean agentJoined;
    public String agentName = "";
    public final ArrayList<ChatMessage> messages = new ArrayList<>();
    public boolean agentsOnline;
    public boolean initialized;
    public boolean visible;
    public boolean typing;
    public boolean unread;
    public boolean stopped;
    public int unreadCount;
    public int reconnectAttempts;
    public boolean awaitingStart;
    public boolean closed;
    public boolean dirty;
    public boolean started;
    public boolean standalone;
    public boolean newSession;
    public boolean destroyed;
    public boolean foreground;
    public boolean agentStatusKnown;
    public String greetingMessageId;
    public ChatResponse pendingResult;
    public PageRange queueInfo;

    // ─── Internal state ────────────────────────────────────────────────────
    public final ArrayList<SessionToken> suggestions = new ArrayList<>();
    public Visitor visitor;
    public String draft = "";
    public final HashSet<String> closedConversations = new HashSet<>();
    public final ReconnectRunnable reconnectTask = new ReconnectRunnable(1, this);

    public final Runnable heartbeatTask = new Runnable() {
        @Override public void run() {
            if (stopped) return;
            SocketClient client = socket;
            if (client != null && client.isOpen()) {
                if (System.currentTimeMillis() - client.lastReadAt > HEARTBEAT_TIMEOUT_MS) {
                    handler.removeCallbacks(reconnectTask);
                    closeSocket();
                    connectionState = CONN_CONNECTING;
                    redraw();
                    reconnect();
                } else {
                    byte[] ping = Frames.pack(FRAME_PING, new byte[0]);
                    if (client.active) {
                        try {
                            client.executor.execute(new SendFrameTask(2, client, ping));
                        } catch (RejectedExecutionException ignored) { }
                    }
                }
            }
            handler.postDelayed(this, HEARTBEAT_MS);
        }
    };

    public ChatSession(Context context, ChatConfig config) {
        this.appContext = context.getApplicationContext();
        this.storage = new SessionStore(context);
        this.config = config;
        this.frames = new FrameEncoder(config);
        LocaleStrings.currentLocale = LocaleStrings.normalizeLocale(config.locale);
    }

    public static String fillTemplate(String template, String key, String value) {
        return template == null ? "" : template.replace("{" + key + "}", value);
    }

    public void connect() {
        redraw();
        reconnect();
        executor.execute(new SyncTask(this, accountKey, 0));
        executor.execute(new SyncTask(this, accountKey, 1));
        fetchStatus();
    }

    // ─── Public actions ────────────────────────────────────────────────────
    public void sendMessage(String text) {
        String content = text == null ? "" : text.trim();
        if (content.isEmpty()) return;
        if (chatState == XACT_PRE_CHAT) {
            // Pre-chat phase: the message is sent by a background task
            String clientMsgId = UUID.randomUUID().toString();
            ChatMessage msg = new ChatMessage();
            msg.messageId = clientMsgId;
            msg.clientMsgId = clientMsgId;
            msg.senderRole = "";
            msg.text = content;
            msg.timestamp = System.currentTimeMillis();
            msg.state = DELIVERED;
            messages.add(msg);
            awaitingStart = true;
            notifyView(true);
            redraw();

            executor.execute(new SendMessageTask(this, accountKey, content, clientMsgId, msg));
            return;
        }
        if (conversationId == null || conversationId.isEmpty() || connectionState != CONN_READY) {
            showError(LocaleStrings.translate("chat.connectionLost"));
            return;
        }
        // The bubble is added as pending and marked failed if its frame can't be built.
        SocketClient ws = socket;
        if (ws == null || !ws.isOpen()) {
            showError(LocaleStrings.translate("chat.connectionLost"));
            return;
        }
        String clientMsgId = UUID.randomUUID().toString();
        ChatMessage bubble = new ChatMessage();
        bubble.messageId = clientMsgId;
        bubble.clientMsgId = clientMsgId;
        bubble.senderRole = "";
        bubble.text = content;
        bubble.timestamp = System.currentTimeMillis();
        bubble.state = 0; // pending outgoing
        messages.add(bubble);
        notifyView(true);

        JSONObject pl = new JSONObject();
        try {
            pl.put("conversation_id", conversationId);
            pl.put("client_msg_id", clientMsgId);
            pl.put("content", content);
        } catch (JSONException ignored) {}
        JSONObject m = new JSONObject();
        try { m.put("type", "message.send"); m.put("payload", pl); } catch (JSONException ignored) {}

        try {
            String json = m.toString();
            byte[] bytes = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
            byte[] frame = Frames.pack(FRAME_TEXT, bytes);
            if (ws.active) {
                try {
                    ws.executor.execute(new SendFrameTask(2, ws, frame));
                } catch (RejectedExecutionException ignored) { }
            }
        } catch (Exception e) {
            bubble.state = 2; // failed outgoing
            notifyView(true);
            showError(LocaleStrings.translate("chat.connectionLost"));
        }
    }

    public void bindVisitor(Visitor visitor) {
        this.visitor = visitor;
        startConversation(visitor);
    }

    public void createSession() {
        bindVisitor(new Visitor());
    }

    public void disconnect() {
        stopped = true;
        closeSocket();
    }

    public void scheduleRefresh() {
        handler.post(new SessionEndTask(this, 1));
    }

    public void markRead(String conversationId) {
        if (conversationId == null || conversationId.isEmpty() || accountKey.isEmpty()) return;
        executor.execute(new FeedbackTask(this, accountKey, conversationId, 3));
    }

    // ─── Conversation flow ─────────────────────────────────────────────────
    /**
     * A rejected credential (401) drops the saved session: a ready visitor identifies again, else the
     * chat goes offline. Any other failure is shown.
     */
    public void onSessionResult(ConnectResult result) {
        if (result.code == 401) {
            accountKey = "";
            storage.clearSession();
            Visitor visitor = this.visitor;
            if (visitor != null && visitor.ready) {
                startConversation(visitor);
            } else {
                offline = true;
                redraw();
            }
            return;
        }
        showError(result.getMessage());
    }

    public void onConversationResponse(ChatResponse response) {
        if (response == null) return;
        boolean sameConversation = agentJoined && response.conversationId.equals(conversationId);
        conversationId = response.conversationId;
        pendingResult = null;
        chatState = XACT_CHAT;
        if (response.isActive()) {
            agentJoined = true;
            AgentPayload agent = response.agent;
            agentName = agent != null && agent.name != null ? agent.name : "";
            sendJoin();
            if (!sameConversation) {
                addSystemMessage(agentJoinedText());
                loadHistory(conversationId, false);
            }
        } else if ("queued".equals(response.status)) {
            agentJoined = false;
            queueInfo = response.pageRange;
            showQueuePosition();
        }
        redraw();
        notifyView(true);
    }

    /** A fetched status: agent presence, and while pre-chat an open conversation that can be resumed. */
    public void applyStatus(ChatResponse status) {
        PageRange range = status.pageRange;
        agentStatusKnown = true;
        agentsOnline = range != null && range.agentsOnline > 0;
        if (chatState == XACT_PRE_CHAT) {
            pendingResult = status.conversationId == null || "closed".equals(status.status) ? null : status;
        }
        redraw();
    }

    public void startConversation(Visitor visitor) {
        JSONObject existingAttributes = visitor.attributes;
        String deviceId = existingAttributes == null ? "" : existingAttributes.optString("device_id", "");
        if (deviceId.isEmpty()) deviceId = existingAttributes == null ? "" : existingAttributes.optString("deviceId", "");

        if (deviceId.isEmpty()) {
            deviceId = storage.prefs.getString("visitor_id", "");
            if (deviceId.isEmpty()) {
                String androidId = null;
                try {
                    androidId = Settings.Secure.getString(
                            appContext.getContentResolver(), "android_id");
                } catch (Exception ignored) { }
                deviceId = androidId == null || androidId.isEmpty() ? UUID.randomUUID().toString() : androidId;
            }
        }

        JSONObject attrsToSend = visitor.attributes != null ? visitor.attributes : new JSONObject();

        executor.execute(new SendOrQueryTask(this, visitor, deviceId, attrsToSend, config.locale));
    }

    public boolean isInputEnabled() {
        // Pre-chat: enabled unless offline or waiting for the conversation to start
        if (chatState == XACT_PRE_CHAT) return !offline && !awaitingStart;

        // In-chat: allowed if connected and active
        return !offline && connectionState == CONN_READY && conversationId != null;
    }

    public void closeSocket() {
        generation++;
        SocketClient old = socket;
        socket = null;
        if (old != null) {
            old.active = false;
            try {
                old.executor.execute(new CloseTask(4, old));
            } catch (RejectedExecutionException e) {
                old.close();
            }
            old.executor.shutdown();
        }
    }

    public void reconnect() {
        if (stopped || accountKey.isEmpty()) return;
        handler.removeCallbacks(reconnectTask);
        closeSocket();
        connectionState = CONN_CONNECTING;
        redraw();
        executor.execute(new BuildChatUrlTask(
                this, accountKey, config.getWebSocketUrl(), config.locale, generation));
    }

    /** Retries the connection with exponential backoff, giving up after {@link #MAX_ATTEMPTS}. */
    public void scheduleReconnect() {
        if (stopped || accountKey.isEmpty()) return;
        int attempt = reconnectAttempts;
        if (attempt >= MAX_ATTEMPTS) {
            connectionState = CONN_DISCONNECTED;
            redraw();
            return;
        }
        long delay = Math.min(1000L << attempt, 10000L);
        reconnectAttempts++;
        handler.removeCallbacks(reconnectTask);
        handler.postDelayed(reconnectTask, delay);
    }

    public void onConversationUpdate(JSONObject payload) {
        if (payload == null) return;
        String cid = payload.optString("conversation_id", "");
        String status = payload.optString("status", "");
        String reason = payload.optString("reason", "");
        String agent = payload.isNull("agent_name") ? null : payload.optString("agent_name", null);

        if ("closed".equals(status)) {
            // Act only on our own conversation, or when no conversation is active.
            if (!cid.equals(conversationId) && conversationId != null) return;

            boolean wasLinked = agentJoined;
            String previousId = conversationId;
            String previousAgent = agentName;

            String endMsg = reason != null && reason.equals("queue_timeout")
                    ? LocaleStrings.translate("system.queueTimeout")
                    : (wasLinked ? LocaleStrings.translate("system.endedByAgent")
                                   : LocaleStrings.translate("system.queueEnded"));
            endConversation(endMsg);

            if (wasLinked && previousId != null && !closedConversations.contains(previousId)) {
                closedConversations.add(previousId);
                if (listener != null) {
                    ((ChatView) listener).showRatingDialog(previousId, previousAgent);
                }
            }
            return;
        }
        if (!cid.equals(conversationId)) return;

        if ("active".equals(status)) {
            onAgentJoined(agent);
        } else if ("queued".equals(status)) {
            chatState = XACT_CHAT;
            agentJoined = false;
            redraw();
        }
    }

    public void sendJoin() {
        String id = conversationId;
        if (id == null || id.isEmpty()) return;
        SocketClient client = socket;
        if (client == null || !client.isOpen()) return;
        JSONObject pl = new JSONObject();
        try {
            pl.put("conversation_id", conversationId);
        } catch (JSONException ignored) {}
        JSONObject m = new JSONObject();
        try { m.put("type", "conversation.join"); m.put("payload", pl); } catch (JSONException ignored) {}
        try {
            SocketClient current = socket;
            String json = m.toString();
            byte[] bytes = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
            byte[] frame = Frames.pack(FRAME_TEXT, bytes);
            if (current.active) {
                try {
                    current.executor.execute(new SendFrameTask(2, current, frame));
                } catch (RejectedExecutionException ignored) { }
            }
        } catch (Exception ignored) { }
    }

    public void loadHistory(String conversationId, boolean append) {
        executor.execute(new HistoryLoadTask(this, conversationId, null, append));
    }

    public void onAgentJoined(String name) {
        boolean wasLinked = agentJoined;
        boolean changed = wasLinked && agentName != null && !agentName.isEmpty()
                && name != null && !name.isEmpty() && !agentName.equals(name);

        agentJoined = true;
        chatState = XACT_CHAT;
        pendingResult = null;
        queueInfo = null;
        if (name != null && !name.isEmpty()) agentName = name;

        if (changed) {
            String transferMsg = agentName.isEmpty()
                    ? LocaleStrings.translate("system.transferredGeneric")
                    : fillTemplate(LocaleStrings.translate("system.transferred"), "name", agentName);
            addSystemMessage(transferMsg);
        } else if (!wasLinked) {
            String joinedMsg = agentName.isEmpty()
                    ? LocaleStrings.translate("system.agentJoinedGeneric")
                    : fillTemplate(LocaleStrings.translate("system.agentJoined"), "name", agentName);
            addSystemMessage(joinedMsg);
        }

        // Side effects only on the first joined acknowledgement.
        if (!wasLinked && conversationId != null) {
            sendJoin();
            loadHistory(conversationId, false);
        }
        redraw();
    }

    public void endConversation(String message) {
        conversationId = null;
        agentJoined = false;
        agentName = "";
        pendingResult = null;
        queueInfo = null;
        chatState = XACT_PRE_CHAT;
        closed = false;

        if (message != null) {
            addSystemMessage(message);
        }

        fetchStatus();
        redraw();
        notifyView(true);
    }

    public void fetchStatus() {
        if (accountKey.isEmpty()) return;
        executor.execute(new FetchStatusTask(this));
    }

    public String agentJoinedText() {
        return agentName == null || agentName.isEmpty()
                ? LocaleStrings.translate("system.agentJoinedGeneric")
                : fillTemplate(LocaleStrings.translate("system.agentJoined"), "name", agentName);
    }

    public void showQueuePosition() {
        if (queueInfo == null) return;
        String tpl = queueInfo.agentsOnline > 0 ? "system.queued" : "system.queuedOffline";
        addSystemMessage(fillTemplate(LocaleStrings.translate(tpl),
                "position", String.valueOf(queueInfo.position)));
    }

    // ─── Helpers ───────────────────────────────────────────────────────────
    public void notifyView(boolean scrollToBottom) {
        SessionListener l = listener;
        if (l != null) {
            ChatView view = (ChatView) l;
            view.messageAdapter.notifyDataSetChanged();
            if (scrollToBottom) {
                view.mainHandler.post(new ActionTask(5, view));
            }
        }
    }

    public void redraw() {
        SessionListener l = listener;
        if (l != null) ((ChatView) l).refresh();
    }

    public void reset() {
        messages.clear();
        greetingMessageId = null;
        conversationId = null;
        agentJoined = false;
        agentName = "";
        pendingResult = null;
        queueInfo = null;
        chatState = XACT_PRE_CHAT;
        unreadCount = 0;
        awaitingStart = false;
        closed = false;
    }

    public void showError(String message) {
        if (listener != null && message != null && !message.isEmpty()) {
            ((ChatView) listener).showToast(message);
        }
    }

    public void addSystemMessage(String text) {
        if (text == null || text.isEmpty()) return;
        ChatMessage msg = new ChatMessage();
        msg.messageId = "" + UUID.randomUUID();
        msg.senderRole = "";
        msg.text = text;
        msg.timestamp = System.currentTimeMillis();
        msg.state = DELIVERED;
        messages.add(msg);
        notifyView(true);
    }

    public ChatMessage addVisitorMessage(String text) {
        ChatMessage msg = new ChatMessage();
        msg.messageId = "" + UUID.randomUUID();
        msg.senderRole = "";
        msg.text = text;
        msg.timestamp = System.currentTimeMillis();
        msg.state = DELIVERED;
        messages.add(msg);
        notifyView(true);
        return msg;
    }

    public static final class Visitor {
        public String uid = "";
        public String sign = "";
        /** True once the visitor can start a conversation. */
        public boolean ready = true;
        public String nickname = "";
        public JSONObject attributes = new JSONObject();
        public long signTs;
    }

    public interface Callback<T> {
        void onSuccess(T value);
        void onError(String message);
    }
}
