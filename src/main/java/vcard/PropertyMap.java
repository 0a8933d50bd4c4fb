package vcard;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PropertyMap implements Iterable<Map.Entry<String, List<String>>> {

    /**
     * Keys are upper-cased on the way in, and the null key holds parameters without a name.
     * Iteration follows insertion order.
     */
    private final Map<String, List<String>> entries;

    public PropertyMap() {
        super();
        entries = new LinkedHashMap<>();
    }

    /**
     * Helper method to put a single item
     */
    private void addValue(String key, String value) {
        // Expects a key that has already passed through normalizeKey.
        List<String> values = getEntryValues(key);

        if (values == null) {
            values = new ArrayList<>();
            entries.put(key, values);
        }

        values.add(value);
    }

    /**
     * Gets only the first value of the attribute
     *
     * @return The first item of the values associated to the key, or null
     */
    public String getFirstValue(String name) {
        List<String> values = getValues(name);

        // Null means either that the key is absent or that its first value was itself null, since
        // add accepts null.
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /**
     * Get all values for the given key
     *
     * @param key The key to search for
     * @return A list of all values associated with key, or null
     */
    public List<String> getValues(String key) {
        return getEntryValues(normalizeKey(key));
    }

    @Override public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        PropertyMap other = (PropertyMap) obj;
        return entries.equals(other.entries);
    }

    /**
     * @return The charset specified by this property, or null if there is no CHARSET parameter
     */
    public Charset getCharset() {
        String strCharset = getFirstValue("CHARSET");
        // Charset.forName throws for an illegal or unsupported name rather than returning null.
        return strCharset == null ? null : Charset.forName(strCharset);
    }

    /**
     * Checks, if encoding QUOTED-PRINTABLE is the value of any ENCODING parameter or of a
     * parameter without name
     */
    public boolean isQuotedPrintable() {
        // These keys are looked up directly, so "ENCODING" must stay upper-case, and null reaches
        // the nameless parameters.
        for (String type : new String[]{"ENCODING", null}) {
            List<String> values = getEntryValues(type);
            if (values == null) {
                continue;
            }
            for (String value : values) {
                if ("QUOTED-PRINTABLE".equalsIgnoreCase(value)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Dumb method for adding values. Will just add the values to the list, and not care whether it
     * already exists or not. The value may be null.
     *
     * @param key   The key
     * @param value The value
     */
    public void add(String key, String value) {
        addValue(normalizeKey(key), value);
    }

    /**
     * Set a value. If an value for the key already exists, then it gets overwritten by the new
     * value
     *
     * @return The previous values, akin to {@link List#set(int, Object)}
     */
    public List<String> set(String key, String value) {
        key = normalizeKey(key);
        // Removing first moves the key to the end of iteration order. The result is null if the
        // key was absent.
        List<String> previousValues = removeValues(key);
        addValue(key, value);
        return previousValues;
    }

    public PropertyMap(Map<String, List<String>> entries) {
        super();
        // The map is used as given, neither copied nor normalized, so its keys must already be
        // upper-case for lookups to find them.
        this.entries = entries;
    }

    /**
     * Clone another PropertyMap
     */
    public PropertyMap(final PropertyMap other) {
        this();

        for (Map.Entry<String, List<String>> entry : other) {
            // Each list is copied, so adding to one map never changes the other.
            entries.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
    }

    /**
     * Looks up the values for a key that is already normalized.
     */
    private List<String> getEntryValues(String key) {
        return entries.get(key);
    }

    /**
     * Removes a parameter key from the map
     *
     * @return The previous associated values, or null if they didn't exist
     */
    private List<String> removeValues(String key) {
        return entries.remove(key);
    }

    private String normalizeKey(String key) {
        return key == null ? null : key.toUpperCase();
    }

    @Override public int hashCode() {
        return entries.hashCode();
    }

    @Override public Iterator<Map.Entry<String, List<String>>> iterator() {
        return entries.entrySet().iterator();
    }

    @Override public String toString() {
        return entries.toString();
    }
}
