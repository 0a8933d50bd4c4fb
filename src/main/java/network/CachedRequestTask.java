/*
 * Puts a cache in front of HttpRequestTask. Before going to the network it looks up the
 * SyncManager entry named by the key's string form and returns that entry's data on a hit. On a
 * miss it runs the parent request and stores only String results, so status codes and exceptions
 * are never cached.
 */
package network;

import okhttp3.Request;

import android.content.Context;

public class CachedRequestTask extends HttpRequestTask {

    private cache.CacheEntry cacheKey;
    private boolean useCache;

    public CachedRequestTask(Context context, boolean showProgress, Request request, ResultCallback listener, boolean useCache) {
        // useCache defaults to true; this constructor chains first, then overrides it.
        this(context, showProgress, request, listener);
        this.useCache = useCache;
    }

    public CachedRequestTask(Context context, boolean showProgress, Request request, ResultCallback listener) {
        super(context, showProgress, request, listener);
        cacheKey = new cache.CacheEntry(request, System.currentTimeMillis());
        useCache = true;
    }

    @Override
    protected Object doInBackground(String... params) {
        if (useCache) {
            cache.CacheEntry entry = cache.SyncManager.getInstance().getEntry(cacheKey.toString());
            if (entry != null) {
                return entry.getData();
            }
        }
        Object result = super.doInBackground(params);
        if (result instanceof String) {
            cacheKey.setData((String) result);
            cache.SyncManager.getInstance().saveEntry(cacheKey);
        }
        return result;
    }
}
