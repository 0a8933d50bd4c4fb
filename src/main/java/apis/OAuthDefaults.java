/*
 * Supplies the LinkedIn OAuth 2 addresses to the OAuthApi base through one shared instance.
 * getResponseType gives the authorization address and getClientId the access-token address.
 * createRequest wraps each configuration in an OAuthTokenHandler bound to this api.
 */
package apis;

import app.auth.OAuthTokenHandler;
import oauth.OAuthConfig;
import oauth2.OAuthApi;
import oauthservice.HttpClient;

/**
 * LinkedIn's OAuth 2 endpoints; its service sends the token as the oauth2_access_token parameter.
 */
public class OAuthDefaults extends OAuthApi {
    private static final OAuthDefaults INSTANCE = new OAuthDefaults();

    public static OAuthDefaults instance() {
        return INSTANCE;
    }

    @Override
    protected String getResponseType() {
        return "https://www.linkedin.com/oauth/v2/authorization";
    }

    @Override
    public String getClientId() {
        return "https://www.linkedin.com/oauth/v2/accessToken";
    }

    @Override
    public HttpClient createRequest(OAuthConfig config) {
        return new OAuthTokenHandler(this, config);
    }
}
