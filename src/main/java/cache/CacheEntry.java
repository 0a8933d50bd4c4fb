/*
 * Value object for SyncManager's cache: the key is computed once in the constructor and returned
 * by toString, which SyncManager uses as the map key; data is set after the response arrives.
 */
package cache;

import java.io.IOException;

import okhttp3.Request;
import okio.Buffer;

/**
 * A cached response of a request. Its key (toString) is built from method, URL and body of the request, not from
 * the time, so equal requests share one entry; the time says when the response was fetched.
 */
public class CacheEntry {
    private final String key;
    private final long time;
    private String data;

    public CacheEntry(Request request, long time) {
        this.key = keyOf(request);
        this.time = time;
    }

    private static String keyOf(Request request) {
        StringBuilder key = new StringBuilder(request.method()).append(' ').append(request.url());
        if (request.body() != null) {
            // Writing the body into a buffer makes it readable as text, so method POST with body
            // a=1 gives POST, the URL, then a=1, separated by spaces.
            try (Buffer buffer = new Buffer()) {
                request.body().writeTo(buffer);
                key.append(' ').append(buffer.readUtf8());
            } catch (IOException e) {
                // If the body can't be read, the request's identity hash makes the key specific to
                // this Request object, so it will not match other requests.
                key.append(" #").append(System.identityHashCode(request));
            }
        }
        return key.toString();
    }

    public long getTime() {
        return time;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return key;
    }
}
