/*
 * Process-wide cache of section builders keyed by string, held in two parallel lists with the
 * oldest entry first. With capacity 1, putting a new key evicts whatever was stored, and take
 * reads and removes an entry in one call. Only getInstance is synchronized.
 */
package app.search2;

import app.settings.AppLogger;
import sections.SectionBuilderBase;

import java.util.ArrayList;
import java.util.List;

public class ResultCache {
    private static ResultCache instance;

    /**
     * Maximum number of entries; when the cache is full, put evicts the key at index 0, the
     * oldest.
     */
    private static int capacity = 1;

    private List<SectionBuilderBase> values = new ArrayList<>();
    private List<String> keys = new ArrayList<>();

    private ResultCache() {
    }

    public static synchronized ResultCache getInstance() {
        if (instance == null) {
            instance = new ResultCache();
        }

        return instance;
    }

    public ResultCache put(String key, SectionBuilderBase value) {
        if (values.size() >= capacity) {
            // Eviction runs before the same key is removed, so re-putting the stored key at
            // capacity 1 simply replaces its value.
            remove(keys.get(0));
        }

        remove(key);
        keys.add(key);
        values.add(value);
        return this;
    }

    public ResultCache clear() {
        values.clear();
        keys.clear();
        return this;
    }

    public SectionBuilderBase get(String key) {
        int ix = keys.indexOf(key);
        if (ix >= 0) {
            return values.get(ix);
        }

        return null;
    }

    /**
     * Returns null for an unknown key. Any exception from get or remove is logged and also yields
     * null.
     */
    public SectionBuilderBase take(String key) {
        try {
            SectionBuilderBase value = get(key);
            remove(key);
            return value;
        } catch (Exception e) {
            AppLogger.error(e);
        }

        return null;
    }

    public ResultCache remove(String key) {
        int ix = keys.indexOf(key);
        if (ix >= 0) {
            values.remove(ix);
            keys.remove(ix);
        }

        return this;
    }
}
