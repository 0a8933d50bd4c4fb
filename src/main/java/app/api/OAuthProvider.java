/*
 * Supplies the app's OAuth settings to the OAuthApi base class, reading the authorisation and
 * client values from the URL configuration. The login and sync request configs and the single
 * provider instance are held in a nested holder class. The JVM initialises that class once, on
 * first access to any of its fields, so all callers share the same objects.
 */
package app.api;

import android.net.Uri;

import app.settings.AppLogger;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import oauth.OAuthConfig;
import oauth2.OAuthApi;

public class OAuthProvider extends OAuthApi {

	@Override
	protected String getResponseType() {

		// Returns the configured authorisation URL with its query string removed.
		Uri uri = Uri.parse(SymeVexCFApp.getInstance().getUrlConfig().getValue("oauth_auth_url"));
		Uri.Builder builder = uri.buildUpon();
		builder.clearQuery();
		String authUrl = builder.toString();

		return authUrl;
	}


	@Override
	public String buildAuthorizationUrl(OAuthConfig config, Map<String, String> params) {

		// getLanguage must not return null, because URLEncoder.encode throws NullPointerException
		// on null input.
		String language = StorageManager.INSTANCE.getLanguage();

		String authUrl = SymeVexCFApp.getInstance().getUrlConfig().getValue("oauth_auth_url");
		String encodedUrl=authUrl;

		// Each $(...) marker in the configured URL is replaced by a URL-encoded value. If UTF-8
		// were unsupported, the error is logged and the URL is returned with whatever replacements
		// were already made.
		try {
			encodedUrl = encodedUrl.replace("$(CLIENT_ID)", URLEncoder.encode("", "utf-8"));
			encodedUrl = encodedUrl.replace("$(CLIENT_ID)", URLEncoder.encode("", "utf-8"));
			encodedUrl = encodedUrl.replace("$(LANGUAGE)", URLEncoder.encode(language, "utf-8"));
			encodedUrl = encodedUrl.replace("$(REDIRECT_URI)", URLEncoder.encode("", "utf-8"));
		} catch (UnsupportedEncodingException e) {
			AppLogger.error(e);
		}

		return encodedUrl;
	}

	public static OAuthConfig getLoginRequest(){
		return OAuthProvider.OAuthRequestHolder.loginRequest;
	}

	public static OAuthConfig getSyncRequest(){
		return OAuthProvider.OAuthRequestHolder.syncRequest;
	}

	public static String getKwebtoursUrl(){
		return SymeVexCFApp.getInstance().getUrlConfig().getValue("kwebtours_url");
	}

	public static OAuthProvider getInstance(){
		return OAuthProvider.OAuthRequestHolder.instance;
	}

	private static class OAuthRequestHolder {
		private static final OAuthProvider instance = new OAuthProvider();
		private static final OAuthConfig loginRequest = new OAuthConfig("","","","",null,"login","code",
				null,null,null);
		private static final OAuthConfig syncRequest = new OAuthConfig("","","","",null,"sync","code",
				null,null,null);
	}

	@Override
	public String getClientId() {
		// Reads the value stored under the key oauth_code_url.
		return SymeVexCFApp.getInstance().getUrlConfig().getValue("oauth_code_url");
	}

}
