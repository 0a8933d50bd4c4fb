/*
 * Reads a user's matchmaking answers from a survey service with OAuth-signed GET requests and
 * turns them into ChoiceStore objects keyed by "MM." plus the group key. fetchAll makes one
 * request per entry of MATCHMAKING_TYPES; fetchOne maps a theme to a single type. Both build the
 * request through get and newGroupRequest, check the reply in fetchBody, and fill the map in
 * parseOptions. parseOptions keeps only option ids that RequestFactory knows, then adds flagged
 * summary topics whose sub-topics are all selected. A holder class creates the singleton and its
 * config on first access.
 */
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

import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Verb;

import oauth.OAuth2AccessToken;
import oauth.OAuthConfig;
import oauth.Response;
import oauth2.OAuthApi;
import oauthservice.HttpClient;

import app.lookup.RequestFactory;
import app.model4.ChoiceStore;
import app.settings.AppLogger;
import app.topics.Topic;
import de.teldatix.android.eyeguidecf.StorageManager;

public class MatchmakingClient extends OAuthApi {
    /**
     * checkScopes throws unless every entry here appears in the token's scopes array.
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
     * Entry i pairs with entry i of MATCHMAKING_KEYS, which fetchAll passes as the list name to
     * ChoiceStore.setList. Both arrays must keep the same length and order.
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
     * The JVM loads this holder, creating both fields, on the first call to getInstance or
     * getConfig; class initialization makes that thread-safe without explicit locking.
     */
    private static class ClientHolder {
        private static final MatchmakingClient instance = new MatchmakingClient();
        private static final OAuthConfig config =
                new OAuthConfig("", "",
                        "",
                        "*", null,
                        "egcf-state", "code", null, null, null);
    }

    public static OAuthConfig getConfig() {
        return ClientHolder.config;
    }

    public static MatchmakingClient getInstance() {
        return ClientHolder.instance;
    }

    private static OAuthRequest newGroupRequest(Verb method, HttpClient client, OAuth2AccessToken token, String typeConst) {
        OAuthRequest request =
                new OAuthRequest(method, groupAnswersUrl(typeConst));
        request.addHeader("Accept", "application/json");
        client.signRequest(token, request);
        return request;
    }

    /**
     * Codes below 400 always return the body, which may be null. Codes 400 to 403 return it only
     * when it starts with "{" and ends with "}". A 404 becomes "{}", for which parseOptions finds
     * no "data" and adds nothing. Any other code throws RuntimeException with the request URL.
     */
    public static String fetchBody(HttpClient client, OAuthRequest request) throws IOException {

        Response response = client.execute(request);

        String body = response.getBody();
        if (response.getCode() < 404 && body != null
                && body.startsWith("{") && body.endsWith("}")) {
            // ok
        } else if (response.getCode() < 400) {
            // ok
        } else if (response.getCode() == 404) {
            body = "{}";
        } else {
            throw new RuntimeException("Unexpected response code " + response.getCode() + " for request: " + request.getCompleteUrl());
        }
        return body;
    }

    /**
     * Anything other than "search" or "offer", including null, maps to "DAYS"; "EXTENDED_USER" is
     * never chosen here.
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
     * Runs the requests one after another; an exception from any of them aborts the whole fetch.
     * Returns null rather than an empty map when no group had a selection.
     */
    public static HashMap<String, ChoiceStore> fetchAll(HttpClient client, OAuth2AccessToken token) throws IOException {

        HashMap<String, ChoiceStore> map = new HashMap<>();
        for (int i = 0; i < MATCHMAKING_TYPES.length; ++i) {
            String key = MATCHMAKING_KEYS[i];

            String body = fetchBody(client, get(client, token, MATCHMAKING_TYPES[i]));
            parseOptions(body, key, map);
        }

        return map.isEmpty() ? null : map;
    }

    public static HashMap<String, ChoiceStore> fetchOne(HttpClient client, OAuth2AccessToken token, String theme, String topicId) throws IOException {

        HashMap<String, ChoiceStore> map = new HashMap<>();

        String body = fetchBody(client, get(client, token, matchmakingType(theme)));
        // The theme string itself becomes the list name given to ChoiceStore.setList.
        parseOptions(body, theme, map);

        return map.isEmpty() ? null : map;
    }

    /**
     * Expects {"data":{group:{"options":{"selected":{optionId:boolean}}}}}. Any mismatch is logged
     * together with the body and swallowed, and groups already added to map stay there.
     */
    private static void parseOptions(String body, String theme, HashMap<String, ChoiceStore> map) {
        try {

            JSONObject jObj = new JSONObject(body);
            JSONObject data = jObj.getJSONObject("data");
            if (data != null && data.length() > 0) {
                Iterator<String> iterator = data.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();

                    // Example: group "interests" with selected option "books" gives topic id
                    // "MM.interests.books", stored in the ChoiceStore under "MM.interests".
                    String fullThemeId = "MM." + key;
                    JSONObject sub = data.getJSONObject(key);
                    sub = sub.getJSONObject("options");
                    JSONObject selected = sub.getJSONObject("selected");

                    List<String> ids = new ArrayList<String>();

                    Iterator<String> sIt = selected.keys();
                    while (sIt.hasNext()) {
                        String sId = sIt.next();
                        // Only options whose value is true count. getBoolean throws on a
                        // non-boolean value, which ends parsing of every later group.
                        if (selected.getBoolean(sId)) {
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
                        // A flagged topic with no sub-topics always counts as selected, because
                        // containsAll stays true. Because ids grows inside this loop, a flagged
                        // topic later in the list can count an earlier summary id as selected.
                        if (topic.hasFlag(512)) {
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

                    // Groups with nothing selected create no entry, which is how the fetch methods
                    // end up returning null.
                    if (!ids.isEmpty()) {

                        ChoiceStore store = map.get(fullThemeId);
                        if (store == null) {
                            store = new ChoiceStore();
                            map.put(fullThemeId, store);
                        }

                        // The store is reused across types, so different themes add separate named
                        // lists to the same group's ChoiceStore.
                        store.setList(theme, ids);
                    }
                }
            }

        } catch (Exception e) {
            AppLogger.info(body);
            AppLogger.error(e);
        }
    }

    @Override
    public String buildAuthorizationUrl(OAuthConfig config, Map<String, String> parameterMap) {
        if (parameterMap == null) {
            parameterMap = new HashMap<>();
        }
        // The caller's map is changed in place; a null map is replaced by a new one first.
        parameterMap.put("popup", "false");
        parameterMap.put("hide_login_link", "true");
        return super.buildAuthorizationUrl(config, parameterMap);
    }

    @Override
    protected String getResponseType() {
        // Only "de" and "en" are kept; any other stored language falls back to "en" in the
        // returned path.
        String response_type = StorageManager.INSTANCE.getLanguage();
        if (!"de".equals(response_type) && !"en".equals(response_type))
            response_type = "en";

        return "https://services.tradeshow-host.example/lang/" + response_type + "/oauth2/authorize";
    }

    @Override
    public String getClientId() {
        return "https://oauth2.services.tradeshow-host.example/api/oauth/token";
    }

    public void checkScopes(OAuth2AccessToken token) throws JSONException {

        // Throws a RuntimeException naming the first required scope, in REQUIRED_SCOPES order,
        // that is missing from the token's raw response.
        String jsonResponse = token.getRawResponse();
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
     * Every group request is a GET with Accept: application/json, handed to client.signRequest with the
     * token before it is returned.
     */
    private static OAuthRequest get(HttpClient dataSource, OAuth2AccessToken accessToken, String typeConst) {
        return newGroupRequest(Verb.GET, dataSource, accessToken, typeConst);
    }

    private static String groupAnswersUrl(String typeConst) {
        // typeConst is appended as a path segment without encoding; every value passed in is a
        // plain uppercase constant.
        return "https://survey.services.tradeshow-host.example/api/v1/me/groups/" + typeConst + "/answers";
    }
}
