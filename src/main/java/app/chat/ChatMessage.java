package app.chat;

/** One message rendered in the timeline. */
public final class ChatMessage {
    public String messageId;
    public String clientMsgId;
    public String senderRole;
    public String text;
    public String senderName;
    public long timestamp;
    /** 0 pending, 1 delivered, 2 failed. */
    public int state = 1;
}
