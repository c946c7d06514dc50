package app.chat;

/** Summary of one conversation. */
public final class ConversationSummary {
    public long startTime;
    public long endTime;
    public String conversationId;
    public String kind;
    public String agentName;
    public String lastMessage;
    public int rating;
}
