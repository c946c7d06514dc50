package app.support;

import java.util.LinkedHashMap;

/** User attributes handed to the chat, in insertion order. */
public final class UserProperties {
    public final LinkedHashMap<String, Object> map = new LinkedHashMap<>();

    public UserProperties put(String key, String value) {
        map.put(key, value == null ? "" : value);
        return this;
    }
}
