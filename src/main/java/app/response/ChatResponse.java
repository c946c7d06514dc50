package app.response;

import app.agent.AgentPayload;
import app.chat.PageRange;

/** A conversation's state as the server reports it. */
public final class ChatResponse {
    public String conversationId;
    public String status;
    public AgentPayload agent;
    public PageRange pageRange;

    public boolean isActive() {
        return "active".equals(status);
    }
}
