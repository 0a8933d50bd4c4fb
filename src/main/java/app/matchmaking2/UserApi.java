/*
 * Builds and sends the matchmaking user requests: match listing, profile lookup and registration,
 * contact messages, deletion, recommendation exclusion and OAuth sign-in. Each request is
 * assembled with an auth header and run on a background task that reports to a ResultCallback.
 * Filter selections and stored theme choices are turned into nested JSON by buildFilterJson and
 * themesToJson before being posted. The static currentUser profile is shared state:
 * cacheUserProfile sets it and persists a JSON copy, hasContact reads its favourites, and
 * excludeRecommendation removes from them once the server accepts the exclusion.
 */
package app.matchmaking2;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import app.model2.BaseItem;
import app.model2.LoadMode;
import app.model4.ChoiceStore;
import app.model4.UserProfile;
import app.search.FilterSet;
import app.search2.ResultCache;
import app.settings.AppLogger;
import app.settings.AppSettings;
import app.themefilter.ThemeItem;
import app.topics.Topic;
import app.topics.TopicQuery;
import app.util.MatchmakingUtils;
import app.util.PushHelper;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;

import ezvcard.VCard;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import network.CachedRequestTask;
import network.HttpRequestTask;
import network.ResultCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserApi extends ApiBase {

    /**
     * MMSortDefault has no mapping in fetchMatches, so no "sort" key is sent and the server's own
     * ordering applies.
     */
    public enum SortOrder {
        MMSortDefault, MMSortMatch, MMSortAlpha, MMSortActivity
    }

    /**
     * Starts from buildFilterJson's output, so when applyThemeFilters is true the "themes" object
     * it built is replaced by the user's stored themes. Returns the running task so the caller can
     * track or cancel it.
     */
    public static AsyncTask<String, Void, Object> fetchMatches(Context ctx, ResultCallback cb, UserProfile user, FilterSet filters, boolean applyThemeFilters, String search, boolean unread, int page, SortOrder sort) {

        JSONObject filterJson = buildFilterJson(filters);

        try {
            filterJson.put("lang", StorageManager.INSTANCE.getLanguage());

            if (applyThemeFilters) {
                JSONObject themeJson = themesToJson(user.themes);
                filterJson.put("themes", themeJson);
            }

            // Blank or whitespace-only search text is left out entirely; when kept, the untrimmed
            // text is sent.
            if (search != null && !search.trim().isEmpty()) {
                filterJson.put("search", search);
            }

            // The flag is written only when true, so false and an absent key mean the same to the
            // server.
            if (unread) {
                filterJson.put("unread", unread);
            }

            filterJson.put("page", page);

            String sortMode = null;
            // Only three of the four constants map to a server field; MMSortDefault leaves
            // sortMode null.
            switch (sort) {
                case MMSortAlpha:
                    sortMode = "lastName";
                    break;
                case MMSortActivity:
                    sortMode = "updated_at";
                    break;
                case MMSortMatch:
                    sortMode = "pc";
                    break;
            }
            if (sortMode != null) {
                filterJson.put("sort", sortMode);
            }

        } catch (JSONException e) {
            // A JSON failure is only logged; the request still goes out with whatever keys were
            // added before the failure.
            AppLogger.error(e);
        }

        RequestBody rb = RequestBody.create(MediaType.parse("application/json"), filterJson.toString());
        AppLogger.info(filterJson.toString());
        Request req = new RequestBuilder()
                .withAuthHeader(ctx)
                .url(buildRequestUrl(ctx, "matches", user.getId()))
                .method("POST", rb)
                .build();

        CachedRequestTask request = new CachedRequestTask(ctx, false, req, cb, false);
        return request.execute();
    }

    /**
     * Always returns an object holding a "themes" object, which stays empty when filters is null.
     * For each topic with selected themes, the ids go under the topic id, either as a plain array
     * or wrapped as {mode: [ids]} when a filter mode applies. Checked flag filters other than
     * "onlySuitable" become top-level true values.
     */
    private static JSONObject buildFilterJson(FilterSet filters) {

        JSONObject result = new JSONObject();

        JSONObject themeJson = new JSONObject();
        try {
            result.put("themes", themeJson);

            if (filters != null) {

                String[] themeKeys = AppSettings.getMatchmakingThemes();
                String[] specialThemeKeys = AppSettings.getMatchmakingFilterThemes();
                // The mode array is read in parallel with the filter theme keys: the mode at index
                // i belongs to the key at index i.
                String[] specialThemeModes = AppSettings.getMatchmakingFilterTypes();

                List<Topic> topics;
                String radioChoice = null;
                // Only the first column filter's value is used as the radio choice.
                if (filters.getColFilters() != null && filters.getColFilters().size() > 0) {
                    radioChoice = filters.getColFilters().get(0).getValue().getValue();
                }
                // When filter themes are configured they replace the regular themes both as the
                // topic list and as the key array searched below, so the indexes line up with
                // specialThemeModes.
                if (specialThemeKeys != null && specialThemeKeys.length > 0) {
                    themeKeys = specialThemeKeys;
                    topics = new TopicQuery(Arrays.asList(specialThemeKeys)).load(LoadMode.LIST);
                } else {
                    topics = new TopicQuery(Arrays.asList(themeKeys)).load(LoadMode.LIST);
                }

                for (int i = 0; i < topics.size(); i++) {
                    Topic topic = topics.get(i);
                    // The match ignores case; -1 when the topic id is not among the keys, which
                    // leaves mode null.
                    int x = indexOfIgnoreCase(themeKeys, topic.getId());

                    String mode = null;

                    // The length check covers a mode array shorter than the key array.
                    if (specialThemeModes != null && x >= 0 && specialThemeModes.length > x) {
                        mode = specialThemeModes[x];
                    }
                    // A topic that has a configured mode gets the inverted radio choice instead
                    // whenever a radio choice exists, so the radio selection overrides the
                    // configured mode for every such topic.
                    if (!TextUtils.isEmpty(mode) && radioChoice != null) {
                        mode = ChoiceStore.invertChoice(radioChoice);
                    }

                    // Topics with no selected themes get no key at all.
                    Collection<String> themes = filters.getThemeIds(topic.getTitle());
                    if (themes != null && themes.size() > 0) {

                        JSONArray themeArray = new JSONArray();
                        for (String theme : themes) {
                            themeArray.put(theme);
                        }
                        // Example: topic "t1" with ids a and b and no mode gives "t1": ["a","b"];
                        // with mode "m" it gives "t1": {"m": ["a","b"]}.
                        if (TextUtils.isEmpty(mode)) {
                            themeJson.put(topic.getId(), themeArray);
                        } else {
                            JSONObject modeJson = new JSONObject();
                            modeJson.put(mode, themeArray);
                            themeJson.put(topic.getId(), modeJson);
                        }
                    }
                }

                List<ThemeItem> flagFilters = filters.getFlagFilters();
                for (ThemeItem item : flagFilters) {
                    if (item.isChecked2() && !"onlySuitable".equalsIgnoreCase(item.getKey())) {
                        result.put(item.getKey(), true);
                    }
                }
            }
        } catch (JSONException e) {
            AppLogger.error(e);
        }

        return result;
    }

    /**
     * Linear scan returning the first case-insensitive match or -1; value must be non-null because
     * equalsIgnoreCase is called on it.
     */
    private static int indexOfIgnoreCase(String[] arr, String value) {
        for (int i = 0; i < arr.length; i++) {
            if (value.equalsIgnoreCase(arr[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Linear search of the cached profile's favourites by id; returns false when no profile is
     * cached or it has no favourites.
     */
    public static boolean hasContact(String id) {
        if (currentUser != null && currentUser.favourites != null) {
            for (int i = 0; i < currentUser.favourites.size(); i++) {
                if (id.equals(currentUser.favourites.get(i).getId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The lastChanged timestamp is appended with "&" to the built URL, the same way the other
     * calls here add query parameters.
     */
    public static void fetchUserSince(Context ctx, ResultCallback cb, String id, long ts) {
        Request request = new RequestBuilder().withAuthHeader(ctx)
                .url(buildRequestUrl(ctx, "user", id) + "&lastChanged=" + ts)
                .get()
                .build();
        HttpRequestTask task = new HttpRequestTask(ctx, true, request, cb);
        task.execute();
    }

    /**
     * The message text goes in the form body, while the recipient travels as the "contact" query
     * parameter.
     */
    public static void sendMessage(Context context, ResultCallback cb, String user, String to, String message) {


        FormBody body = new FormBody.Builder()
                .add("message", message)
                .build();


        Request request = new RequestBuilder().withAuthHeader(context)
                .url(buildRequestUrl(context, "contact", user) + "&contact=" + to)
                .post(body)
                .build();

        HttpRequestTask task = new HttpRequestTask(context, true, request, cb);
        task.execute();
    }

    /**
     * The "all" flag takes precedence over "last"; with both false, no flag is added. On success
     * the response body is parsed as an integer. The session is cleared when the result is 0 or
     * this was not a last-only deletion, and only then is resultCb told the result. Example:
     * last=true with result 1 keeps the session; last=false always clears it.
     */
    public static void deleteUser(Context ctx, String id, boolean all, boolean last, ResultListener resultCb) {

        String url = buildRequestUrl(ctx, "user/delete", id);
        if (all) {
            url += "&all=1";
        } else if (last) {
            url += "&last=1";
        }

        Request request = new RequestBuilder().withAuthHeader(ctx)
                .url(url)
                .get()
                .build();

        HttpRequestTask task = new HttpRequestTask(ctx, true, request, new ResultCallback() {
            @Override
            public void onSuccess(String data) {
                int result = Integer.parseInt(data);
                if (result == 0 || !last) {
                    clearSession();
                }
                resultCb.onResult(result, last);
            }

            @Override
            public void onStatus(int code, String data) {
                // 403 is Forbidden and triggers the confirmation reset; any other status shows a
                // network error. resultCb is not called on status or error paths.
                if (code == 403) {
                    MatchmakingUtils.resetAndNotifyConfirmationLost();
                } else {
                    MatchmakingUtils.showNetworkError(ctx);
                }
            }

            @Override
            public void onError(Exception e) {
                MatchmakingUtils.showNetworkError(ctx);
            }
        });
        task.execute();
    }

    /**
     * Sends an empty POST. On success the first favourite with a matching id is removed. The list
     * is set to null once it becomes empty, which hasContact's null check covers. ResultCache is
     * cleared so cached results are fetched again. Errors and statuses are forwarded unchanged.
     */
    public static void excludeRecommendation(Context ctx, ResultCallback cb, String userId, String user) {
        Request request = new RequestBuilder().withAuthHeader(ctx)
                .url(buildRequestUrl(ctx, "user/exclude-recommendation", userId) + "&user_id=" + user)
                .post(RequestBody.create(null, new byte[]{}))
                .build();

        HttpRequestTask task = new HttpRequestTask(ctx, true, request, new ResultCallback() {
            @Override
            public void onSuccess(String data) {
                if (currentUser != null && currentUser.favourites != null) {
                    for (int i = 0; i < currentUser.favourites.size(); i++) {
                        BaseItem c = currentUser.favourites.get(i);
                        if (user.equals(c.getId())) {
                            currentUser.favourites.remove(i);
                            if (currentUser.favourites.size() == 0) {
                                currentUser.favourites = null;
                            }
                            ResultCache.getInstance().clear();
                            break;
                        }
                    }
                }

                cb.onSuccess(data);
            }

            @Override
            public void onError(Exception exception) {
                cb.onError(exception);
            }

            @Override
            public void onStatus(int code, String data) {
                cb.onStatus(code, data);
            }
        });
        task.execute();
    }

    /**
     * lastId is sent as the "type" field and key/value as one caller-chosen field. The device
     * field is the Android ID.
     */
    public static void sendOauthRequest(Context ctx, String lastId, String key, String value, ResultCallback cb) {
        String deviceId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);

        MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
        multipart.addFormDataPart("type", lastId);
        multipart.addFormDataPart(key, value);
        multipart.addFormDataPart("device", deviceId);
        multipart.addFormDataPart("platform", "android");
        multipart.addFormDataPart("lang", StorageManager.INSTANCE.getLanguage());

        String registration_id = PushHelper.getRegistrationId();
        // The push token is added only when a registration id exists.
        if (registration_id != null && !registration_id.isEmpty()) {
            multipart.addFormDataPart("deviceToken", registration_id);
        }

        RequestBody body = multipart.build();

        try {
            // Content-Type and Content-Length are copied from the built multipart body. Reading
            // contentLength can throw IOException, which is why the request build sits in the try.
            Request request = new RequestBuilder()
                    .withAuthHeader(ctx)
                    .url(makeUrl("oauth"))
                    .header("Content-Type", body.contentType().toString())
                    .header("Content-Length", Long.toString(body.contentLength()))
                    .post(body)
                    .build();

            HttpRequestTask task = new HttpRequestTask(ctx, false, request, cb);
            task.execute();

        } catch (IOException e) {
            // On failure no task runs; the error is logged and reported straight to the callback.
            AppLogger.logNetworkError(ApiBase.class, e);
            cb.onError(e);
        }
    }

    /**
     * With a null user an empty theme map is sent. An empty token falls back to the push
     * registration id, and a token that is still null is sent as "". The vCard is attached as a
     * file part named "me.vcf" with type text/vcard.
     */
    public static void submitUserProfileWithToken(Context ctx, boolean showProgress, UserProfile user, ResultCallback cb, VCard card, String token, boolean autoConfirm) {

        HashMap<String, ChoiceStore> themes = (user != null) ? user.themes : new HashMap<String, ChoiceStore>();
        String deviceId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);

        RequestBody rbVcard = RequestBody.create(MediaType.parse("text/vcard"), card.write());
        if (TextUtils.isEmpty(token)) {
            token = PushHelper.getRegistrationId();
        }

        MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (user != null && !TextUtils.isEmpty(user.getId())) {
            multipart.addFormDataPart("me", user.getId());
        }
        // The "me" field is added only for a user with an id, so a first registration omits it.
        multipart.addFormDataPart("lang", StorageManager.INSTANCE.getLanguage())
                .addFormDataPart("device", "" + deviceId)
                .addFormDataPart("deviceToken", "" + (token == null ? "" : token))
                .addFormDataPart("platform", "android")
                .addFormDataPart("video_chat_supported", AppSettings.isNeverEnabled() ? "1" : "0")
                .addFormDataPart("themes", themesToJson(themes).toString())
                .addFormDataPart("vcf", "me.vcf", rbVcard);

        // video_chat_allowed is sent only when the Boolean has been set, so null means the server
        // receives no value.
        if (user.videoChatEnabled != null) {
            multipart.addFormDataPart("video_chat_allowed", user.videoChatEnabled ? "1" : "0");
        }

        // registration_completed is sent only when matchmaking questions are configured.
        Map<String, String> questions = AppSettings.getMatchmakingQuestions();
        if (questions != null && !questions.isEmpty()) {
            multipart.addFormDataPart("registration_completed", user.registrationCompleted ? "1" : "0");
        }

        if (autoConfirm) {
            multipart.addFormDataPart("autoConfirm", "1");
        }

        // fixed to an empty string, so the "register" endpoint is always used
        boolean useMbf = !TextUtils.isEmpty("");
        if (useMbf) {
            String token2 = AppSettings.getAccessToken();
            if (token2 != null) {
                multipart.addFormDataPart("access_token", token2);
            }
        }

        RequestBody body = multipart.build();

        // The same IOException handling as the OAuth request: build failures are logged and passed
        // to cb.onError without running a task.
        try {
            Request request = new RequestBuilder()
                    .withAuthHeader(ctx)
                    .url(makeUrl(useMbf ? "mbf/saveUserData" : "register"))
                    .header("Content-Type", body.contentType().toString())
                    .header("Content-Length", "" + body.contentLength())
                    .post(body)
                    .build();

            HttpRequestTask task = new HttpRequestTask(ctx, showProgress, request, cb);
            task.execute();

        } catch (IOException e) {
            AppLogger.logNetworkError(ApiBase.class, e);
            cb.onError(e);
        }
    }

    /**
     * Sends an empty POST; the user id is carried in the URL built for "resend".
     */
    public static void resendConfirmation(Context ctx, ResultCallback cb, String user) {
        Request request = new RequestBuilder().withAuthHeader(ctx)
                .url(buildRequestUrl(ctx, "resend", user))
                .post(RequestBody.create(null, new byte[]{}))
                .build();
        HttpRequestTask task = new HttpRequestTask(ctx, true, request, cb);
        task.execute();
    }

    /**
     * Runs on THREAD_POOL_EXECUTOR instead of plain execute, so it can run alongside other
     * AsyncTasks rather than waiting in the default serial queue.
     */
    public static void connectUser(Context ctx, boolean progress, ResultCallback cb, String user, String contact) {
        Request request = new RequestBuilder().withAuthHeader(ctx)
                .url(buildRequestUrl(ctx, "user", user) + "&user=" + contact)
                .get()
                .build();
        HttpRequestTask task = new HttpRequestTask(ctx, progress, request, cb);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * For each theme key, every ChoiceStore mode with a non-null list is written. A mode with an
     * empty name puts a plain array directly under the key, while named modes collect into one
     * per-key object. Example: key "k" with mode "x" holding [1] and mode "y" holding [2] yields
     * "k": {"x":[1],"y":[2]}. If both an empty mode and named modes have lists, whichever is
     * written last replaces the other. Keys whose lists are all null are absent. The themes map
     * must be non-null.
     */
    private static JSONObject themesToJson(HashMap<String, ChoiceStore> themes) {
        JSONObject themeJson = new JSONObject();
        try {
            for (String key : themes.keySet()) {
                JSONObject modeJson = new JSONObject();
                for (String mode : ChoiceStore.keys()) {
                    List<String> ids = themes.get(key).getList(mode);
                    if (ids != null) {
                        JSONArray arr = new JSONArray();
                        for (String id : ids) {
                            arr.put(id);
                        }
                        if (TextUtils.isEmpty(mode)) {
                            themeJson.put(key, arr);
                        } else {
                            modeJson.put(mode, arr);
                            themeJson.put(key, modeJson);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            AppLogger.error(e);
        }
        return themeJson;
    }

    public static void cacheUserProfile(UserProfile profile) {

        // The in-memory profile is replaced before serialisation, so it updates even if building
        // the JSON fails.
        currentUser = profile;

        Context ctx = SymeVexCFApp.getInstance();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);

        JSONObject json = new JSONObject();
        try {
            json.put("id", profile.getId());
            json.put("title", profile.getAcademicTitle());
            json.put("firstName", profile.getFirstName());
            json.put("lastName", profile.getLastName());
            json.put("fullName", profile.getDisplayName());
            json.put("email", profile.getEmail());
            json.put("organization", profile.getCompany());
            json.put("tel", profile.getPhone());
            json.put("web", profile.getWeb());
            json.put("linkedin", profile.getLinkedin());
            json.put("twitter", profile.getTwitter());
            json.put("instagram", profile.getInstagram());
            json.put("facebook", profile.getFacebook());
            json.put("position", profile.getPosition());
            json.put("headline", profile.getHeadline());
            json.put("confirmed", profile.hasVideoChat);
            json.put("registration_completed", profile.registrationCompleted);
            json.put("lastChanged", profile.lastChanged);
            json.put("photo", profile.getPicture());

            // Themes are stored in the same nested shape the server receives.
            JSONObject themes = themesToJson(profile.themes);
            json.put("themes", themes);

            // The key is written only when the Boolean is set, mirroring the registration form.
            if (profile.videoChatEnabled != null) {
                json.put("video_chat_enabled", profile.videoChatEnabled);
            }

            // apply() writes the preferences asynchronously; the JSON is stored as a single string
            // under ApiBase's preference key.
            pref.edit().putString(ApiBase.getPreferenceKey(), json.toString()).apply();

        } catch (JSONException e) {
            AppLogger.error(e);
        }
    }

    /**
     * Passes a null token, so submitUserProfileWithToken falls back to the push registration id.
     */
    public static void submitUserProfile(Context ctx, boolean showProgress, UserProfile user, ResultCallback cb, VCard card, boolean autoConfirm) {
        submitUserProfileWithToken(ctx, showProgress, user, cb, card, null, autoConfirm);
    }
}
