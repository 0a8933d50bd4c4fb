/*
 * Keeps query results in memory, keyed by the statement text with its args filled in, through one
 * lazily created instance whose synchronized methods guard the map. The map keeps insertion order
 * and drops its oldest entry after a put once it holds more than 10000 entries or the app reports
 * low memory.
 */
package app.database;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * provides caches for SQL-queries
 */
public class QueryCache {

    private static final int maxEntries = 10000;
    private static QueryCache instance;

    private final LinkedHashMap<String, Object> entries = new LinkedHashMap<String, Object>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry eldest) {
            return SymeVexCFApp.getInstance().isLowMemory() || size() > maxEntries;
        }
    };

    private QueryCache() {
    }

    public static synchronized QueryCache getInstance() {
        if (instance == null) {
            instance = new QueryCache();
        }
        return instance;
    }

    public synchronized void put(SqlStatement statement, Object object) {
        if (statement == null || object == null) {
            return;
        }
        entries.put(statement.toString(), object);
    }

    public synchronized Object get(String query) {
        return entries.get(query);
    }

    public synchronized void clear() {
        entries.clear();
    }
}
