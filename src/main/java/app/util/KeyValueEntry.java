package app.util;

import java.util.Map;

/**
 * An entry holding a key and an associated value.
 */
public final class KeyValueEntry implements Map.Entry<String, String> {

    /**
     * The key is fixed at construction, and only the value can change through setValue.
     */
    final String key;
    String value;

    /**
     * Creates a new entry for the given key and value.
     */
    public KeyValueEntry(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String setValue(String value) {
        return this.value = value;
    }
}
