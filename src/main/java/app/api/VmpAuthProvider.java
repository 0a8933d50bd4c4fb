/*
 * Supplies OAuth configuration and URLs for the app's sign-in flows, taking its endpoints from the
 * app's URL config. getSyncConfig and getAttendeeProfileConfig read an authorization URL, take its
 * scope query parameter and wrap it with a state label in an OAuthConfig via buildAuthConfig.
 * parseAuthFragment turns the token fragment of a redirect URL into an OAuth2AccessToken.
 * getResponseType fills the placeholders in oauth_auth_url and removes its query. A holder class
 * creates the singleton on first access.
 */
package app.api;

import android.net.Uri;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import app.settings.AppLogger;
import oauth.OAuth2AccessToken;
import oauth.OAuthConfig;
import oauth2.OAuthApi;

public class VmpAuthProvider extends OAuthApi {

    private static class ConfigHolder {
        private static final VmpAuthProvider instance = new VmpAuthProvider();
        private static final OAuthConfig SYNC_CONFIG
                = new OAuthConfig("", "",
                null,
                "tradeshowplanner", null,
                "sync", "token", null, null, null);

        private static final OAuthConfig ATTENDEE_CONFIG
                = new OAuthConfig("", "",
                null,
                "attendee-profile", null,
                "networking", "token", null, null, null);
    }

    /**
     * Example: "...#access_token=abc&expires_in=3600&token_type=bearer" gives token "abc",
     * expiresIn 3600 and tokenType "bearer", with the other fields null and the whole fragment
     * kept as the raw response. Without a '#', indexOf returns -1 and the whole URL is parsed.
     * Values are not URL-decoded.
     */
    public static OAuth2AccessToken parseAuthFragment(String url) {

        String fragment = url.substring(url.indexOf('#') + 1, url.length());
        String[] args = fragment.split("&");
        String token = null;
        Integer expiresIn = null;
        String refreshToken = null;
        String tokenType = null;
        String scope = null;

        for (String arg : args) {
            String[] keyValue = arg.split("=");

            // A pair that splits into other than two parts, such as one without '=' or with an '='
            // inside the value, is skipped.
            if (keyValue.length == 2) {
                switch (keyValue[0]) {
                    case "access_token":
                        token = keyValue[1];
                        break;
                    case "refresh_token":
                        refreshToken = keyValue[1];
                        break;
                    case "expires_in":
                        // A non-numeric expires_in throws NumberFormatException out of the method.
                        expiresIn = Integer.parseInt(keyValue[1]);
                        break;
                    case "token_type":
                        tokenType = keyValue[1];
                        break;
                    case "scope":
                        scope = keyValue[1];
                        break;
                }
            }
        }
        // Returns null when the fragment has no access_token, even if other fields were found.
        if (token != null) {
            return new OAuth2AccessToken(token, tokenType, expiresIn, refreshToken, scope, fragment);
        } else {
            return null;
        }
    }

    private static OAuthConfig buildAuthConfig(String url, String state) {
        Uri uri = Uri.parse(url);
        // getQueryParameter decodes the value and returns null when the URL has no scope
        // parameter.
        String scope = uri.getQueryParameter("scope");

        return new OAuthConfig("", "", null,
                null, scope, null,
                state, "token", null, null, null);
    }

    private String localize(String url) {
        String response_type = StorageManager.INSTANCE.getLanguage();
        // The language must be one of five codes; any other stored value falls back to "en" before
        // replacing $(LANGUAGE).
        if (!"de".equals(response_type) && !"en".equals(response_type) &&
                !"fr".equals(response_type) && !"es".equals(response_type) && !"fa".equals(response_type))
            response_type = "en";
        return url.replace("$(LANGUAGE)", response_type);
    }

    @Override
    protected String getResponseType() {
        String url = SymeVexCFApp.getInstance().getUrlConfig().getString("oauth_auth_url");

        try {
            String encoded = URLEncoder.encode("", "utf-8");
            url = url.replace("$(CLIENT_ID)", encoded);
        } catch (UnsupportedEncodingException e) {
            AppLogger.error(e);
        }

        url = localize(url);

        Uri.Builder builder = Uri.parse(url).buildUpon();
        // The query is dropped from the returned URL; getSyncConfig reads the scope parameter from
        // the same configured URL separately.
        builder.clearQuery();
        return builder.toString();
    }

    @Override
    public String getClientId() {
        return null;
    }

    public static VmpAuthProvider getInstance() {
        return ConfigHolder.instance;
    }

    public static String getAppointmentUrl() {
        return SymeVexCFApp.getInstance().getUrlConfig().getString("vmp_appointment_url");
    }

    public static OAuthConfig getAttendeeProfileConfig() {
        String url = SymeVexCFApp.getInstance().getUrlConfig().getString("vmp_attendee_profile_auth_url");
        // The state label "networking" distinguishes this flow from the "sync" flow built by
        // getSyncConfig.
        return buildAuthConfig(url, "networking");
    }

    public static String getAttendeeProfileUrl() {
        return SymeVexCFApp.getInstance().getUrlConfig().getString("vmp_attendee_profile_url");
    }

    public static OAuthConfig getSyncConfig() {
        String url = SymeVexCFApp.getInstance().getUrlConfig().getString("oauth_auth_url");
        return buildAuthConfig(url, "sync");
    }

    public static String getSyncUrl() {
        return SymeVexCFApp.getInstance().getUrlConfig().getString("vmp_sync_url");
    }
}
