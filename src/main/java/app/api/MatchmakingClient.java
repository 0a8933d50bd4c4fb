package app.api;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.lookup.RequestFactory;
import app.model4.ChoiceStore;
import app.settings.AppLogger;
import app.topics.Topic;
import de.teldatix.android.eyeguidecf.StorageManager;

/**
 * Singleton client for the survey group-answer endpoints. It also supplies the authorize and token
 * URLs through the f() and c() overrides below.
 */
public class MatchmakingClient extends r4.b_2 {
    /**
     * checkScopes rejects a token unless every one of these scopes appears in the token's "scopes"
     * array.
     */
    public static final String[] REQUIRED_SCOPES = {
            "user.me:email:read",
            "user.me:name:read",
            "user.me:name:write",
            "user.me:company:read",
            "user.me:company:write",
            "survey.me.group.answers:read",
            "survey.me.group.answers:write"
    };
    /**
     * Index-aligned with MATCHMAKING_KEYS: fetchAll requests each type here and passes the key at
     * the same index to parseOptions.
     */
    public static final String[] MATCHMAKING_TYPES = {
            "MATCHMAKING_LOOKING_FOR",
            "MATCHMAKING_OFFER",
            "DAYS",
            "EXTENDED_USER"
    };
    public static final String[] MATCHMAKING_KEYS = {
            "search",
            "offer",
            "",
            ""
    };

    /**
     * Holder idiom: the instance and config are built on first use of either getter, and JVM class
     * initialisation makes that thread-safe.
     */
    private static class ClientHolder {
        private static final MatchmakingClient instance = new MatchmakingClient();
        private static final w4.c_2 config =
                new w4.c_2("", "",
                        "",
                        "*", null,
                        "egcf-state", "code", null, null, null);
    }

    public static w4.c_2 getConfig() {
        return ClientHolder.config;
    }

    public static MatchmakingClient getInstance() {
        return ClientHolder.instance;
    }

    private static w4.d_2 newGroupRequest(w4.i_2 method, x4.a_2 client, w4.a_2 token, String typeConst) {
        w4.d_2 request =
                new w4.d_2(method, groupAnswersUrl(typeConst));
        request.a("Accept", "application/json");
        client.z(token, request);
        return request;
    }

    /**
     * Any code below 400 returns the body unchanged. 400–403 also pass through when the body looks
     * like a JSON object ("{...}"). 404 becomes "{}", and every other code from 400 up throws.
     */
    public static String fetchBody(x4.a_2 client, w4.d_2 request) throws IOException {

        w4.g_2 response = client.a(request);

        String body = response.a();
        if (response.b() < 404 && body != null
                && body.startsWith("{") && body.endsWith("}")) {
            // ok
        } else if (response.b() < 400) {
            // ok
        } else if (response.b() == 404) {
            // "{}" has no "data" member, so parseOptions throws on it, logs, and leaves the map
            // untouched.
            body = "{}";
        } else {
            throw new RuntimeException("Unexpected response code " + response.b() + " for request: " + request.f());
        }
        return body;
    }

    /**
     * Any theme other than "search" or "offer", null included, maps to "DAYS".
     */
    private static String matchmakingType(String theme) {
        if ("search".equals(theme))
            return "MATCHMAKING_LOOKING_FOR";
        else if ("offer".equals(theme))
            return "MATCHMAKING_OFFER";
        else
            return "DAYS";
    }

    /**
     * Returns null rather than an empty map when no type yields a selection. An IOException from
     * any request aborts the whole fetch.
     */
    public static HashMap<String, ChoiceStore> fetchAll(x4.a_2 client, w4.a_2 token) throws IOException {

        HashMap<String, ChoiceStore> map = new HashMap<>();
        for (int i = 0; i < MATCHMAKING_TYPES.length; ++i) {
            String key = MATCHMAKING_KEYS[i];

            String body = fetchBody(client, get(client, token, MATCHMAKING_TYPES[i]));
            parseOptions(body, key, map);
        }

        return map.isEmpty() ? null : map;
    }

    public static HashMap<String, ChoiceStore> fetchOne(x4.a_2 client, w4.a_2 token, String theme, String topicId) throws IOException {

        HashMap<String, ChoiceStore> map = new HashMap<>();

        String body = fetchBody(client, get(client, token, matchmakingType(theme)));
        parseOptions(body, theme, map);

        return map.isEmpty() ? null : map;
    }

    /**
     * Merges selections into map, keyed "MM.<group key>". Any parse failure is logged with the
     * body and swallowed, so groups already merged before it stay in the map.
     */
    private static void parseOptions(String body, String theme, HashMap<String, ChoiceStore> map) {
        try {

            JSONObject jObj = new JSONObject(body);
            JSONObject sub1 = jObj.getJSONObject("data");
            if (sub1 != null && sub1.length() > 0) {
                Iterator<String> iterator = sub1.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();

                    String fullThemeId = "MM." + key;
                    JSONObject sub = sub1.getJSONObject(key);
                    sub = sub.getJSONObject("options");
                    JSONObject selected = sub.getJSONObject("selected");

                    List<String> ids = new ArrayList<String>();

                    Iterator<String> sIt = selected.keys();
                    while (sIt.hasNext()) {
                        String sId = sIt.next();
                        if (selected.getBoolean(sId)) {
                            // Example: group key "X" and option "7" give "MM.X.7". Only ids that
                            // RequestFactory resolves are kept.
                            String topicId = "MM." + key + "." + sId;
                            if (RequestFactory.fetchThemeDetail(topicId) != null) {
                                ids.add(topicId);
                            } else {
                                AppLogger.info("unknown option " + sId);
                            }
                        }
                    }

                    // a summary topic counts as selected when all of its sub-topics are
                    List<Topic> sm = RequestFactory.fetchThemeList(fullThemeId);
                    for (Topic topic : sm) {
                        if (topic.hasFlag(512)) {
                            // Starts true, so a flagged topic without sub-topics always counts as
                            // selected.
                            boolean containsAll = true;
                            List<Topic> subTopics = RequestFactory.fetchThemeList(topic.getId());
                            for (Topic st : subTopics) {
                                if (!ids.contains(st.getId())) {
                                    containsAll = false;
                                    break;
                                }
                            }
                            if (containsAll) {
                                ids.add(topic.getId());
                            }
                        }
                    }

                    // Groups with nothing selected create no store, which is how both fetch
                    // methods can end up returning null.
                    if (!ids.isEmpty()) {

                        // One store per group. The theme argument separates lists written into the
                        // same store by different fetches.
                        ChoiceStore store = map.get(fullThemeId);
                        if (store == null) {
                            store = new ChoiceStore();
                            map.put(fullThemeId, store);
                        }

                        store.setList(theme, ids);
                    }
                }
            }

        } catch (Exception e) {
            AppLogger.info(body);
            AppLogger.error(e);
        }
    }

    /**
     * Always sends popup=false and hide_login_link=true. A null map is replaced, and a caller's
     * map is modified in place.
     */
    @Override
    public String g(w4.c_2 config, Map<String, String> parameterMap) {
        if (parameterMap == null) {
            parameterMap = new HashMap<>();
        }
        parameterMap.put("popup", "false");
        parameterMap.put("hide_login_link", "true");
        return super.g(config, parameterMap);
    }

    @Override
    protected String f() {
        // The authorize page is only built for "de" or "en"; any other app language falls back to
        // "en".
        String response_type = StorageManager.INSTANCE.getLanguage2();
        if (!"de".equals(response_type) && !"en".equals(response_type))
            response_type = "en";

        return "https://services.tradeshow-host.example/lang/" + response_type + "/oauth2/authorize";
    }

    @Override
    public String c() {
        return "https://oauth2.services.tradeshow-host.example/api/oauth/token";
    }

    /**
     * Throws JSONException when the token's JSON can't be parsed. Throws RuntimeException naming
     * the first required scope that isn't granted.
     */
    public void checkScopes(w4.a_2 token) throws JSONException {

        String jsonResponse = token.a();
        JSONObject jsonObject = new JSONObject(jsonResponse);
        JSONArray scopes = jsonObject.optJSONArray("scopes");

        for (String required : REQUIRED_SCOPES) {
            boolean ok = false;
            for (int i = 0; i < scopes.length(); ++i) {
                if (required.equals(scopes.getString(i))) {
                    ok = true;
                    break;
                }
            }
            if (!ok)
                throw new RuntimeException("Required scope " + required + " not granted!");
        }
    }

    /**
     * Every group request is a GET with Accept: application/json, handed to client.z with the
     * token before it is returned.
     */
    private static w4.d_2 get(x4.a_2 dataSource, w4.a_2 accessToken, String typeConst) {
        return newGroupRequest(w4.i_2.GET, dataSource, accessToken, typeConst);
    }

    private static String groupAnswersUrl(String typeConst) {
        final String url = "https://survey.services.tradeshow-host.example/api/v1/me/groups/" + typeConst + "/answers";
        return url;
    }
}
