package app.util;

import java.util.Comparator;

import app.chat.ChatMessage;

/** Orders chat messages by time, oldest first. */
public final class OrderComparator implements Comparator<ChatMessage> {
    public final int kind;

    public OrderComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(ChatMessage a, ChatMessage b) {
        return Long.compare(a.timestamp, b.timestamp);
    }
}
