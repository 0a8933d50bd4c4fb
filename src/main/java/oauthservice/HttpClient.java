package oauthservice;

import com.github.scribejava.core.model.OAuthRequest;

import java.io.IOException;

import oauth.OAuth2AccessToken;
import oauth.OAuthConfig;
import oauth2.OAuthApi;

/**
 * OAuth 2 service of one provider and config: authorization URL, code-for-token exchange and
 * request signing.
 */
public class HttpClient extends ApiService<OAuth2AccessToken> {
    private final OAuthApi api;

    public HttpClient(OAuthApi api, OAuthConfig config) {
        super(config);
        this.api = api;
    }

    /**
     * Exchanges an authorization code at the provider's token endpoint (authorization_code grant).
     */
    public OAuth2AccessToken requestAccessToken(String code) throws IOException {
        OAuthConfig config = getConfig();
        OAuthRequest request = new OAuthRequest(api.getHttpVerb(), api.getClientId());
        request.addParameter("client_id", config.getApiKey());
        request.addParameter("client_secret", config.getApiSecret());
        request.addParameter("code", code);
        if (config.getCallback() != null) {
            request.addParameter("redirect_uri", config.getCallback());
        }
        if (config.getScope() != null) {
            request.addParameter("scope", config.getScope());
        }
        request.addParameter("grant_type", "authorization_code");
        return api.getAccessTokenExtractor().extract(execute(request));
    }

    public void signRequest(OAuth2AccessToken token, OAuthRequest request) {
        api.getTokenPlacement().addAccessToken(token, request);
    }

    /**
     * The URL where the user grants access.
     */
    public String getUrl() {
        return api.buildAuthorizationUrl(getConfig(), null);
    }
}
