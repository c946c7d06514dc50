package app.chat;

/** A key/value pair. */
public final class KeyValue {
    public String key;
    public String value;
}
