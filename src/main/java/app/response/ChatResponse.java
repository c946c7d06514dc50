package app.response;

/** A conversation's state as the server reports it. */
public final class ChatResponse {
    public Object conversationId;
    public Object status;
    public Object agent;
    public Object pageRange;

    public boolean isActive() {
        return "active".equals(status);
    }
}
