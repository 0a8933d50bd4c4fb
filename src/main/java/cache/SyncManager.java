/*
 * Process-wide response cache keyed by CacheEntry.toString(). saveEntry replaces any entry with
 * the same key, getEntry returns it for five minutes, and stop() empties the cache. All access
 * locks on the instance.
 */
package cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * In-memory cache of server responses (CachedRequestTask). An entry is served for five minutes after it was
 * fetched; stop() drops all entries, e.g. when a push says the server data changed.
 */
public final class SyncManager {
    static final long MAX_AGE_MILLIS = TimeUnit.MINUTES.toMillis(5);

    private static SyncManager instance;

    private final Map<String, CacheEntry> entries = new HashMap<>();

    public static synchronized SyncManager getInstance() {
        if (instance == null) {
            instance = new SyncManager();
        }
        return instance;
    }

    private SyncManager() {
    }

    /** The entry of the key while it is fresh, else null (a stale entry is dropped). */
    public synchronized CacheEntry getEntry(String key) {
        CacheEntry entry = entries.get(key);
        // The test is strictly greater: an entry fetched at t is still served at t + 300000 ms and
        // is dropped from t + 300001 ms on. Stale entries are removed only when they are looked
        // up.
        if (entry != null && System.currentTimeMillis() - entry.getTime() > MAX_AGE_MILLIS) {
            entries.remove(key);
            entry = null;
        }
        return entry;
    }

    public synchronized void saveEntry(CacheEntry entry) {
        entries.put(entry.toString(), entry);
    }

    /** Drops every cached response. */
    public synchronized void stop() {
        entries.clear();
    }
}
