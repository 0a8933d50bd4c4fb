/*
 * Shared base for the matchmaking HTTP calls. It builds endpoint URLs from a configured base URL,
 * adds a device-based Authorization header to each request, and runs GET requests on
 * CachedRequestTask either serially or on the thread pool. The signed-in profile is held in the
 * static currentUser. It is loaded lazily from default shared preferences under a key that
 * includes the configured matchmaking version, and clearSession removes that entry, drops the
 * cached object and resets MatchmakingManager. Subclasses reuse buildRequestUrl, executeRequest
 * and getCurrentUser, so getCurrentUser must yield a profile before they read its id.
 */
package app.matchmaking2;

import okhttp3.Request;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.matchmaking.MatchmakingManager;
import app.model4.ChoiceStore;
import app.model4.UserProfile;
import app.settings.AppLogger;

import network.CachedRequestTask;
import network.ResultCallback;

public class ApiBase {
    /**
     * Selects the send path in MessageRequests.sendMessage: GROUP goes to the group endpoint, and
     * PRIVATE or any other value goes to the peer endpoint.
     */
    public enum ChatType {
        PRIVATE, GROUP
    }

    public interface ResultListener {
        public void onResult(int statusCode, boolean notOnline);
    }

    /**
     * Request.Builder whose withAuthHeader returns this subtype so a chain can start with it; the
     * OkHttp calls after it return the base builder type.
     */
    protected static class RequestBuilder extends Request.Builder {

        // Adds the device-based Authorization header
        public RequestBuilder withAuthHeader(Context context) {
            // The header value is the literal prefix Device followed by the ANDROID_ID from secure
            // settings, so every request from one device carries the same credential.
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            addHeader("Authorization", "Device " + androidId);
            return this;
        }

        public RequestBuilder() {}
    }

    /**
     * Process-wide cache of the signed-in profile, where null means not yet loaded or signed out;
     * getCurrentUser, isUserConfirmed, isNotLoggedIn and clearSession all share it.
     */
    protected static UserProfile currentUser;

    public static void clearSession() {
        // Uses the application instance rather than a caller Context so it can be called without
        // one; apply writes the removal asynchronously, while the in-memory field is cleared at
        // once.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SymeVexCFApp.getInstance());
        preferences.edit().remove(getPreferenceKey()).apply();
        currentUser = null;
        MatchmakingManager.getInstance().reset();
    }

    public static String getMatchmakingUrl() {
        // A missing matchmaking_url yields an empty string, leaving only the endpoint path; the
        // $(APP_NAME_BASE) placeholder is replaced by appNameBase, e.g. base/$(APP_NAME_BASE)/
        // with appNameBase demo gives base/demo/.
        final String url = SymeVexCFApp.getInstance().getUrlConfig().getString("matchmaking_url", "");
        return url.replace("$(APP_NAME_BASE)", SymeVexCFApp.getInstance().appNameBase);
    }

    static String buildRequestUrl(Context context, String endpoint, String user) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Appends the me parameter unencoded, and callers then add more parameters with & or
        // Uri.Builder, relying on the ? already being present; e.g. endpoint chatusersV2 and user
        // 42 give the matchmaking URL followed by chatusersV2?me=42.
        return makeUrl(endpoint) + "?me=" + user;
    }

    public static UserProfile getCurrentUser(Context context) {
        // Returns the cached profile without rereading preferences; only clearSession resets it.
        if(currentUser != null)
            return currentUser;

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final String profileString = preferences.getString(getPreferenceKey(), null);

        // With no stored profile the method returns null and the field stays null, so the next
        // call reads preferences again.
        if(profileString != null) {
            try {
                final JSONObject object = new JSONObject(profileString);
                // Fields read with getString or getLong or getBoolean are required and throw
                // JSONException when absent; fields read with optString or optBoolean fall back to
                // an empty string or false.
                currentUser = new UserProfile();
                currentUser.setId(object.getString("id"));
                currentUser.setDisplayName(object.getString("fullName"));
                currentUser.setAcademicTitle(object.optString("title"));
                currentUser.setFirstName(object.getString("firstName"));
                currentUser.setLastName(object.getString("lastName"));
                currentUser.setEmail(object.getString("email"));
                currentUser.setCompany(object.getString("organization"));
                currentUser.setPhone(object.getString("tel"));
                currentUser.setWeb(object.getString("web"));
                currentUser.setLinkedin(object.optString("linkedin"));
                currentUser.setTwitter(object.optString("twitter"));
                currentUser.setInstagram(object.optString("instagram"));
                currentUser.setFacebook(object.optString("facebook"));
                currentUser.setPosition(object.getString("position"));
                currentUser.setPicture(object.optString("photo"));
                currentUser.setHeadline(object.optString("headline"));
                currentUser.lastChanged = object.getLong("lastChanged");
                // The stored confirmed flag becomes hasVideoChat, which isUserConfirmed reads.
                currentUser.hasVideoChat = object.getBoolean("confirmed");
                currentUser.registrationCompleted = object.optBoolean("registration_completed", false);

                final JSONObject themes = object.getJSONObject("themes");
                currentUser.themes = parseThemes(themes);

                // videoChatEnabled is only assigned when the key exists, otherwise it keeps the
                // UserProfile default.
                if(object.has("video_chat_enabled"))
                    currentUser.videoChatEnabled = object.optBoolean("video_chat_enabled");
            } catch (JSONException e) {
                AppLogger.error(e);
            }
            return currentUser;
        }
        else
            return null;
    }

    /**
     * Each theme key maps to a ChoiceStore. An object value is read once per ChoiceStore.keys()
     * entry, and each array present is copied as a string list. An array value becomes the default
     * list, and any other value type still yields an empty ChoiceStore. E.g. {"a":["x","y"]} gives
     * a mapped to a store whose default is [x, y].
     */
    public static HashMap<String, ChoiceStore> parseThemes(JSONObject themes) throws JSONException {
        final Iterator<String> iterator = themes.keys();
        HashMap<String, ChoiceStore> map = new HashMap<>();
        while(iterator.hasNext()) {
            final String key = iterator.next();
            final ChoiceStore theme = new ChoiceStore();
            final Object genericValue = themes.get(key);
            if(genericValue instanceof JSONObject) {
                final JSONObject value = (JSONObject)genericValue;
                for(String item : ChoiceStore.keys()) {
                    final JSONArray array = value.optJSONArray(item);
                    if(array != null) {
                        final List<String> list = new ArrayList<>();
                        for(int i = 0; i < array.length(); ++i) {
                            final String li = array.getString(i);
                            list.add(li);
                        }
                        theme.setList(item, list);
                    }
                }
            }
            else if(genericValue instanceof JSONArray) {
                final JSONArray array = (JSONArray)genericValue;
                List<String> list = new ArrayList<>();
                for(int i = 0; i < array.length(); ++i) {
                    final String li = array.getString(i);
                    list.add(li);
                }
                theme.setDefault(list);
            }
            map.put(key, theme);
        }

        return map;
    }

    protected static AsyncTask<String, Void, Object> executeRequest(
        Context context,
        final String url,
        final boolean showProgress,
        final ResultCallback resultListener,
        final boolean useCache,
        final boolean parallel
    ) {
        // Always a GET carrying the auth header; parallel selects the thread pool executor so it
        // can run alongside other tasks, otherwise execute() queues it on AsyncTask's serial
        // executor behind earlier tasks.
        final Request request =
            new RequestBuilder()
                .withAuthHeader(context)
                .url(url).get().build();
        final AsyncTask<String, Void, Object> task;
        if(parallel)
            task = new CachedRequestTask(context, showProgress, request, resultListener, useCache).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);
        else
            task = new CachedRequestTask(context, showProgress, request, resultListener, useCache).execute();

        // The started task is returned so callers can keep a handle to it.
        return task;
    }

    static String makeUrl(String endpoint) {
        return getMatchmakingUrl() + endpoint;
    }

    static String getPreferenceKey() {
        // The key is MMD followed by the configured matchMakingVersion, so changing that version
        // makes a profile stored under the old key unreachable.
        return "MMD" + SymeVexCFApp.getInstance().getConfig().getString("matchMakingVersion", "");
    };

    public static boolean isUserConfirmed() {
        return currentUser != null && currentUser.hasVideoChat;
    }

    public static boolean isNotLoggedIn() {
        // Treats a loaded profile with an empty id as signed out; it reads only the field and
        // never loads from preferences, so it reports not logged in until getCurrentUser has
        // populated it.
        return currentUser == null || TextUtils.isEmpty(currentUser.getId());
    }
}
