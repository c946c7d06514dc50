/*
 * Turns one JSON text frame from the chat socket into changes on the ChatSession. It runs on the
 * session's handler, so all session fields are updated on one thread. The event's "type" is first
 * mapped to a small code, and the second switch acts on that code. The actions cover the
 * connection state, acks, new messages, agent joins, queue and presence updates, and send errors.
 * Most branches end with redraw or notifyView so the UI reflects the change.
 */
package app.tasks;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.chat.ChatMessage;
import app.chat.ChatSession;
import app.chat.PageRange;
import app.chat.SocketCallback;

import app.net.FrameEncoder;

public final class SocketEventTask implements Runnable {
    public final int kind;
    public final Object target;
    public final int generation;
    public final Object argument;
    /**
     * The generation comes first here, unlike the field order. For kind 1 it is the connection
     * generation that was current when the frame was read.
     */
    public SocketEventTask(int generation, int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.generation = generation;
        this.argument = argument;
    }
    @Override
    public final void run() {
        switch (kind) {
            default -> {
                final SocketCallback callback = (SocketCallback) target;
                final String jsonText = (String) argument;
                final ChatSession session = callback.session;
                // Ignore events from a connection that has since been replaced
                if (generation != session.generation) return;
                JSONObject j;
                try {
                    // Text that is not valid JSON is dropped without any UI change.
                    j = new JSONObject(jsonText);
                } catch (JSONException e) {
                    return;
                }
                // A missing type reads as "", which matches no case, so type2Int stays -1 and the
                // second switch does nothing.
                String type = j.optString("type", "");
                JSONObject p = j.optJSONObject("payload");
                int type2Int = -1;
                switch (type) {
                    case "connected": {
                        type2Int = 0;
                        break;
                    }
                    case "message.ack": {
                        type2Int = 1;
                        break;
                    }
                    case "message.new": {
                        type2Int = 2;
                        break;
                    }
                    case "conversation.joined": {
                        type2Int = 3;
                        break;
                    }
                    case "queue.updated": {
                        type2Int = 4;
                        break;
                    }
                    case "conversation.updated": {
                        type2Int = 5;
                        break;
                    }
                    case "agents.presence": {
                        type2Int = 6;
                        break;
                    }
                    case "error": {
                        type2Int = 7;
                        break;
                    }
                }
                final ArrayList<ChatMessage> messages = session.messages;
                switch (type2Int) {
                    case 0: {
                        // A "connected" event only updates the connection state to 2 and redraws;
                        // no payload is needed.
                        session.connectionState = 2;
                        session.redraw();
                        return;
                    }
                    case 1: {
                        // An ack looks for the local message whose clientMsgId equals
                        // client_msg_id, gives it the server message_id and sets state 1.
                        if (p == null) return;
                        String csid = p.optString("client_msg_id", "");
                        String msgId = p.optString("message_id", "");
                        p.optLong("seq", 0L);
                        // The parsed time replaces the local timestamp only if it is positive, so
                        // an empty or unparsable created_at keeps the time the message was sent.
                        long ts = FrameEncoder.parseTimestamp(p.optString("created_at", ""));
                        for (ChatMessage chatMessage : messages) {
                            // Only the first match is updated; an ack with no match changes
                            // nothing and refreshes nothing.
                            if (csid.equals(chatMessage.clientMsgId)) {
                                chatMessage.messageId = msgId;
                                chatMessage.state = 1;
                                if (ts > 0L) {
                                    chatMessage.timestamp = ts;
                                }
                                session.notifyView(false);
                                return;
                            }
                        }
                        return;
                    }
                    case 2: {
                        if (p == null) return;
                        // A new message is added to the list only if it belongs to the open
                        // conversation. Agent messages for any other conversation only raise the
                        // unread count.
                        String conversationId = p.optString("conversation_id", "");
                        JSONObject msgObj = p.optJSONObject("message");
                        if (msgObj == null) return;
                        String senderRole = msgObj.optString("sender_role", "");
                        boolean isAgent = "agent".equals(senderRole);
                        if (conversationId.equals(session.conversationId)) {
                            ChatMessage chatMessage2 = new ChatMessage();
                            chatMessage2.messageId = msgObj.optString("id", "");
                            // senderRole holds the sender role, "system" when the role is missing.
                            // The later check compares it with "agent".
                            chatMessage2.senderRole = msgObj.optString("sender_role", "system");
                            // senderName is null both when sender_name is absent and when it is JSON
                            // null. A plain optString would return the text "null" in the second
                            // case.
                            chatMessage2.senderName = (msgObj.isNull("sender_name") ? null : msgObj.optString("sender_name", null));
                            msgObj.optLong("seq", 0L);
                            chatMessage2.timestamp = FrameEncoder.parseTimestamp(msgObj.optString("created_at", ""));
                            JSONObject content = msgObj.optJSONObject("content");
                            // The body text falls back to content.url when text is missing, and to
                            // "" when there is no content object at all.
                            chatMessage2.text = ((content != null) ? content.optString("text", content.optString("url", "")) : "");
                            chatMessage2.state = 1;
                            // A message with an empty id is neither added nor counted. One whose
                            // id is already in the list is a duplicate delivery and is dropped.
                            if (chatMessage2.messageId != null && !chatMessage2.messageId.isEmpty()) {
                                for (ChatMessage chatMessage : messages) {
                                    if (chatMessage2.messageId.equals(chatMessage.messageId)) {
                                        return;
                                    }
                                }
                                messages.add(chatMessage2);
                                session.notifyView(true);
                                // A new agent message while chatState is 2 either marks the
                                // conversation read (when enabled) or counts as one more unread,
                                // followed by a redraw.
                                if ("agent".equals(chatMessage2.senderRole) && session.chatState == 2) {
                                    if (session.enabled) {
                                        session.markRead(conversationId);
                                    } else {
                                        session.unreadCount += 1;
                                        session.redraw();
                                    }
                                }
                            }
                            return;
                        }
                        // For another conversation, only agent messages count; other roles are
                        // ignored without a redraw.
                        if (!isAgent) return;
                        session.unreadCount += 1;
                        session.redraw();
                        return;
                    }
                    case 3: {
                        if (p == null) return;
                        String cId = p.optString("conversation_id", "");
                        String status = p.optString("status", "");
                        // A join calls onAgentJoined only for the open conversation, only when the
                        // status is "active" and only when agentJoined is still false. It passes
                        // the session's stored agentName, not a name from the payload.
                        if (cId.equals(session.conversationId) && "active".equals(status)) {
                            if (!session.agentJoined) {
                                session.onAgentJoined(session.agentName);
                            } else return;
                        } else return;
                        return;
                    }
                    case 4: {
                        if (p == null) return;
                        String conversationId = p.optString("conversation_id", "");
                        String status = p.optString("status", "");
                        boolean presenceUpdated = false;
                        // Presence is updated only if the payload has agents_online; agentsOnline is
                        // true when that count is above zero.
                        if (p.has("agents_online")) {
                            session.agentsOnline = p.optLong("agents_online", 0L) > 0L;
                            session.typing = true;
                            presenceUpdated = true;
                        }
                        boolean changed = false;
                        if ("active".equals(status)) {
                            // An "active" queue update adopts the conversation id when the session
                            // has none, or when the id matches. It sets chatState 2 and reports
                            // the agent, passing null when agent_name is absent or JSON null. This
                            // returns without the presence redraw.
                            if (session.conversationId == null || conversationId.equals(session.conversationId)) {
                                session.conversationId = conversationId;
                                session.chatState = 2;
                                session.onAgentJoined((p.isNull("agent_name") ? null : p.optString("agent_name", null)));
                                return;
                            }
                            // If the update is "active" but for another conversation, a redraw
                            // happens only if presence changed.
                            if (!presenceUpdated) return;
                            changed = true;
                        } else if ("closed".equals(status)) {
                            // A "closed" status goes to onConversationUpdate with the whole
                            // payload, whichever conversation it names.
                            session.onConversationUpdate(p);
                            return;
                        } else {
                            // Any other status for no or another conversation, such as waiting,
                            // only redraws when presence changed.
                            if (session.conversationId == null || !conversationId.equals(session.conversationId)) {
                                if (!presenceUpdated) return;
                                changed = true;
                            } else {
                                // A waiting update for the open conversation clears agentJoined
                                // and records the queue as a PageRange: position (default 1)
                                // and agentsOnline (default 0).
                                session.chatState = 2;
                                session.agentJoined = false;
                                PageRange newQueue = new PageRange();
                                newQueue.position = p.optInt("position", 1);
                                p.optLong("waiting_seconds", 0L);
                                newQueue.agentsOnline = p.optInt("agents_online", 0);
                                PageRange old = session.queueInfo;
                                // For example, an old range of 3,2 and a new position of 2 with 2
                                // agents gives changed = true and a redraw. The same 3,2 again
                                // redraws only if presence changed.
                                changed = old == null || old.position != newQueue.position || old.agentsOnline != newQueue.agentsOnline;
                                session.queueInfo = newQueue;
                                if (changed || presenceUpdated) {
                                    session.redraw();
                                }
                                return;
                            }
                        }
                        if (changed) session.redraw();
                        return;
                    }
                    case 5: {
                        session.onConversationUpdate(p);
                        return;
                    }
                    case 6: {
                        if (p == null) return;
                        // A presence event always redraws, with agentsOnline true when agents_online is
                        // above zero.
                        session.agentsOnline = p.optLong("agents_online", 0) > 0;
                        session.typing = true;
                        session.redraw();
                        return;
                    }
                    case 7: {
                        if (p == null) return;
                        String clientMsgId = p.optString("client_msg_id", "");
                        // Without a "message" field, the error text falls back to the fixed
                        // default string.
                        String msg = p.optString("message", "发送失败");
                        // Only the first local message whose clientMsgId matches client_msg_id
                        // is marked with state 2.
                        for (ChatMessage chatMessage2 : messages) {
                            if (clientMsgId.equals(chatMessage2.clientMsgId)) {
                                chatMessage2.state = 2;
                                break;
                            }
                        }
                        // The view is refreshed and the error shown even when no message matched
                        // the id.
                        session.notifyView(false);
                        session.showError(msg);
                        return;
                    }
                }
            }
        }
    }
}
