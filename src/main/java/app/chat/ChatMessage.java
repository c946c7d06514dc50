package app.chat;

/** One message rendered in the timeline. */
public final class ChatMessage {
    public String messageId;
    public String serverMessageId;
    public String authorName;
    public String text;
    public String extra;
    public long timestamp;
    /** 0 pending, 1 delivered, 2 failed. */
    public int state = 1;
}
