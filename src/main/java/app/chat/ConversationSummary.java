package app.chat;

/** Summary of one conversation. */
public final class ConversationSummary {
    public long startTime;
    public long endTime;
    public String label;
    public String description;
    public String imageUrl;
    public String status;
    public int count;
}
