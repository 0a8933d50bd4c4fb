/*
 * Talks to an event-registration HTTP service and keeps an in-memory map from event id to
 * DownloadEntry, holding each event's availability status and whether this device is registered.
 * register and unregister POST a JSON body with the event id and the device's ANDROID_ID as
 * device_token. Their wrapping callbacks turn an "error" object into onStatus; otherwise the
 * response goes through updateCache, which writes one entry and then forwards to the caller.
 * refreshStatuses GETs all statuses for the device and rebuilds the whole map, skipping the
 * request while a non-empty map is under five minutes old unless forced. Writes to the map take
 * cacheLock, and every request returns early when buildUrl finds no base URL.
 */
package app.api;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import network.HttpRequestTask;
import network.ResultCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.settings.AppLogger;

public class EventRegistration {

    /**
     * The server's status string is upper-cased and passed to valueOf, so "green" becomes GREEN;
     * any other name makes valueOf throw IllegalArgumentException.
     */
    public static enum AvailabilityStatus {
        GREEN, YELLOW, RED
    }

    /**
     * Created lazily by updateCache or by the refresh callback and stays null until the first
     * successful response, which is why getStatus and the error paths check for null first.
     */
    private static Map<String, DownloadEntry> statusCache;

    private static ReentrantLock cacheLock = new ReentrantLock();
    /**
     * Holds the SystemClock.uptimeMillis value of the last successful full refresh and is set
     * nowhere else. Uptime stops in deep sleep and restarts at boot, so the five-minute window is
     * measured in device uptime.
     */
    private static long lastUpdate = 0;
    private static final long cacheDuration = TimeUnit.MINUTES.toMillis(5);

    /**
     * Returns without touching the callback when no base URL is configured. On success the
     * callback only hears back after updateCache has stored the event as registered.
     */
    public static void register(Context context, boolean showProgress, final ResultCallback callback, final String eventId, final String firstName, final String lastName) {

        String url = buildUrl("register");
        if (TextUtils.isEmpty(url))
            return;

        JSONObject registerBody = new JSONObject();
        try {
            registerBody.put("event_id", eventId);
            registerBody.put("device_token", deviceId(context));
            if (!TextUtils.isEmpty(firstName))
                registerBody.put("first_name", firstName);
            if (!TextUtils.isEmpty(lastName))
                registerBody.put("last_name", lastName);
        } catch (JSONException e) {
            // A failed put is only logged, so the request is still sent with whatever fields were
            // added before the failure.
            AppLogger.error(e);
        }

        ResultCallback cb = new ResultCallback() {
            @Override
            public void onSuccess(final String data) {

                try {
                    JSONObject json = new JSONObject(data);
                    // A successful HTTP response can still carry
                    // {"error":{"code":...,"message":...}}; optInt gives 0 and optString gives ""
                    // when those fields are missing.
                    if (json.has("error")) {
                        json = json.getJSONObject("error");
                        onStatus(json.optInt("code"), json.optString("message"));

                    } else {
                        // true records that this device is now registered for the event.
                        updateCache(eventId, data, callback, true);
                    }
                } catch (Exception e) {
                    // This also catches exceptions from updateCache, such as a body that is not a
                    // JSON object or has no "status". It also catches anything thrown by
                    // callback.onSuccess, which updateCache calls, so the caller can then get
                    // onError after onSuccess.
                    onError(e);
                }
            }

            @Override
            public void onError(Exception e) {
                AppLogger.logNetworkError(EventRegistration.class, e);
                callback.onError(e);
            }

            @Override
            public void onStatus(int code, String message) {
                AppLogger.info(code + " " + message);
                callback.onStatus(code, message);
            }
        };

        // Only register adds the lang query parameter; the status and unregister requests are sent
        // without it.
        Uri.Builder uBuilder = Uri.parse(url).buildUpon();
        String langParam = StorageManager.INSTANCE.getLanguage();
        uBuilder.appendQueryParameter("lang", langParam);
        url = uBuilder.build().toString();

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), registerBody.toString());

        Request req =
                new Request.Builder()
                        .url(url)
                        .post(body)
                        .build();

        HttpRequestTask task = new HttpRequestTask(context, showProgress, req, cb);
        // execute() queues the task on AsyncTask's default executor, whereas fetchStatus and
        // refreshStatuses run theirs on THREAD_POOL_EXECUTOR.
        task.execute();
    }

    /**
     * Returns null both before anything has been cached and for an unknown event id. It reads the
     * map without taking cacheLock.
     */
    public static DownloadEntry getStatus(String eventId) {
        return statusCache != null ? statusCache.get(eventId) : null;
    }

    /**
     * Joins the path by plain string concatenation, so the configured base must end with a slash.
     * For example, a base ".../api/" with suffix "status" gives
     * ".../api/event_registration/status". Returns null, after logging, when event_api_url is
     * empty or missing.
     */
    private static String buildUrl(String suffix) {
        String url = SymeVexCFApp.getInstance().getUrlConfig().getStringOrDefault("event_api_url", "");
        if (TextUtils.isEmpty(url)) {
            AppLogger.info(EventRegistration.class, "Reservation Provider base url empty");
            return null;
        }

        url = url.replace("$(APP_NAME_BASE)", SymeVexCFApp.getInstance().appNameBase);

        url += "event_registration/";
        url += suffix;
        return url;
    }

    /**
     * ANDROID_ID is sent as device_token in every request, so the service identifies the
     * registration by this device's ID.
     */
    private static String deviceId(Context context) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        AppLogger.info("deviceId " + deviceId);
        return deviceId;
    }

    /**
     * The caller's callback receives the raw response directly: nothing is parsed and the cache is
     * left alone. The event_id filter is added only when non-empty, and device_token only when
     * checkRegistration is set. Returns the running task so the caller can keep or cancel it, or
     * null when no base URL is configured.
     */
    public static AsyncTask<String, Void, Object> fetchStatus(Context context, boolean showProgress, ResultCallback cb, String eventId, boolean checkRegistration) {

        String url = buildUrl("status");
        if (TextUtils.isEmpty(url))
            return null;

        if (!TextUtils.isEmpty(eventId)) {
            Uri.Builder uBuilder = Uri.parse(url).buildUpon();
            uBuilder.appendQueryParameter("event_id", eventId);
            url = uBuilder.build().toString();
        }

        if (checkRegistration) {
            Uri.Builder uBuilder = Uri.parse(url).buildUpon();
            uBuilder.appendQueryParameter("device_token", deviceId(context));
            url = uBuilder.build().toString();
        }

        Request req =
                new Request.Builder()
                        .url(url)
                        .get()
                        .build();

        HttpRequestTask task = new HttpRequestTask(context, showProgress, req, cb);
        return task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Follows the same flow as register, but without the name fields or the lang parameter, and a
     * successful response stores the entry with enabled set to false.
     */
    public static void unregister(Context context, boolean showProgress, final ResultCallback callback, final String eventId) {

        String url = buildUrl("unregister");
        if (TextUtils.isEmpty(url))
            return;

        JSONObject unregisterBody = new JSONObject();
        try {
            unregisterBody.put("event_id", eventId);
            unregisterBody.put("device_token", deviceId(context));
        } catch (JSONException e) {
            AppLogger.error(e);
        }

        ResultCallback cb = new ResultCallback() {
            @Override
            public void onSuccess(final String data) {

                try {
                    JSONObject json = new JSONObject(data);
                    if (json.has("error")) {
                        json = json.getJSONObject("error");
                        onStatus(json.optInt("code"), json.optString("message"));

                    } else {
                        updateCache(eventId, data, callback, false);
                    }
                } catch (Exception e) {
                    onError(e);
                }
            }

            @Override
            public void onError(Exception e) {
                AppLogger.logNetworkError(EventRegistration.class, e);
                callback.onError(e);
            }

            @Override
            public void onStatus(int code, String message) {
                AppLogger.info(code + " " + message);
                callback.onStatus(code, message);
            }
        };

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), unregisterBody.toString());

        Request req =
                new Request.Builder()
                        .url(url)
                        .post(body)
                        .build();

        HttpRequestTask task = new HttpRequestTask(context, showProgress, req, cb);
        task.execute();
    }

    /**
     * The response is parsed and its status read before the lock is taken, so a body without
     * "status" throws JSONException without touching the map. An existing entry is updated in
     * place, so a DownloadEntry already returned by getStatus sees the new values.
     */
    private static void updateCache(String eventId, String data, ResultCallback callback, boolean enabled) throws JSONException {
        JSONObject json = new JSONObject(data);

        String statusStr = json.getString("status");
        statusStr = statusStr.toUpperCase();

        cacheLock.lock();
        if (statusCache == null) {
            statusCache = new HashMap<>();
        }

        DownloadEntry entry = statusCache.get(eventId);
        AvailabilityStatus status = AvailabilityStatus.valueOf(statusStr);
        if (entry == null) {
            entry = new DownloadEntry(eventId, status, enabled);
            statusCache.put(eventId, entry);
        } else {
            entry.setEnabled(enabled);
            entry.setType(status);
        }
        cacheLock.unlock();

        // setId receives the current uptime, the same kind of stamp the full refresh gives every
        // entry it creates.
        long time = SystemClock.uptimeMillis();
        entry.setId(time);
        callback.onSuccess(data);
    }

    /**
     * A null _callback is allowed and checked at every use. Returns null, without calling the
     * callback, when the refresh is skipped or no URL is configured.
     */
    public static AsyncTask<String, Void, Object> refreshStatuses(Context context, final ResultCallback _callback, final boolean force, boolean showProgress) {

        String url = buildUrl("status");
        if (TextUtils.isEmpty(url))
            return null;

        AppLogger.info("update Reservation status start");

        final long time = SystemClock.uptimeMillis();

        long diff = time - lastUpdate;
        // Example: with lastUpdate at 1,000,000 ms and now at 1,200,000 ms, diff is 200,000, which
        // is under 300,000, so a non-forced call with a non-empty cache returns null. A null or
        // empty cache always triggers a request.
        if (!force && statusCache != null && !statusCache.isEmpty() && diff < cacheDuration) {
            AppLogger.info("time since last update not enough diff " + diff);
            return null;
        }

        Uri.Builder uBuilder = Uri.parse(url).buildUpon();
        uBuilder.appendQueryParameter("device_token", deviceId(context));
        url = uBuilder.build().toString();

        ResultCallback cb = new ResultCallback() {
            @Override
            public void onSuccess(final String data) {

                try {
                    cacheLock.lock();

                    // Expects a JSON array of objects with event_id, status and optional
                    // registered. The map is cleared before the loop, so a bad element leaves only
                    // the entries parsed before it, and onError then clears those too.
                    JSONArray jArray = new JSONArray(data);
                    if (statusCache == null) {
                        statusCache = new HashMap<>(jArray.length());
                    } else {
                        statusCache.clear();
                    }

                    final long time = SystemClock.uptimeMillis();

                    for (int i = 0; i < jArray.length(); ++i) {
                        JSONObject jObj = jArray.getJSONObject(i);

                        String eventId = jObj.getString("event_id");
                        String statusStr = jObj.getString("status");
                        statusStr = statusStr.toUpperCase();

                        // optBoolean reads a missing "registered" as false.
                        boolean enabled = jObj.optBoolean("registered");

                        AvailabilityStatus status = AvailabilityStatus.valueOf(statusStr);
                        DownloadEntry entry = new DownloadEntry(eventId, status, enabled);
                        entry.setId(time);
                        statusCache.put(eventId, entry);
                    }

                    // Set only after every element has parsed, so the throttle counts from the
                    // last complete refresh.
                    lastUpdate = time;

                    if (_callback != null) {
                        // The caller's callback runs while cacheLock is still held. If it throws,
                        // the catch treats that as a failure and the freshly built map is cleared.
                        _callback.onSuccess(data);
                    }
                } catch (Exception e) {
                    // onError runs while this thread still holds cacheLock. ReentrantLock lets it
                    // lock again, and the finally block releases the outer hold.
                    onError(e);
                } finally {
                    cacheLock.unlock();
                }
            }

            @Override
            public void onError(Exception e) {
                AppLogger.logNetworkError(EventRegistration.class, e);
                // Any failure empties the cache instead of keeping old entries, so getStatus
                // returns null until the next successful refresh.
                cacheLock.lock();
                if (statusCache != null)
                    statusCache.clear();
                cacheLock.unlock();

                if (_callback != null) {
                    _callback.onError(e);
                }
            }

            @Override
            public void onStatus(int code, String message) {
                cacheLock.lock();
                if (statusCache != null)
                    statusCache.clear();
                cacheLock.unlock();

                if (_callback != null) {
                    _callback.onStatus(code, message);
                }
            }
        };

        Request req =
                new Request.Builder()
                        .url(url)
                        .get()
                        .build();

        AppLogger.info("update Reservation status end");

        HttpRequestTask task = new HttpRequestTask(context, showProgress, req, cb);
        return task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Passes force=false with no callback and no progress display, so this call is throttled like
     * any other refresh.
     */
    public static AsyncTask<String, Void, Object> refreshStatusesNow(Context context) {
        return refreshStatusesWith(context, null);
    }

    /**
     * Not forced and without progress display; callback may be null.
     */
    public static AsyncTask<String, Void, Object> refreshStatusesWith(Context context, ResultCallback callback) {
        return refreshStatuses(context, callback, false, false);
    }
}
