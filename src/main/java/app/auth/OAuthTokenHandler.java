package app.auth;

import app.http.HttpClient;
import oauth.ApiRequest;
import oauth.OAuth2AccessToken;
import oauth.OAuthConfig;
import oauth2.OAuthApi;

public class OAuthTokenHandler extends HttpClient {

    public OAuthTokenHandler(final OAuthApi api, final OAuthConfig config) {
        super(api, config);
    }

    @Override
    public void addAccessToken(final OAuth2AccessToken token, final ApiRequest request) {
        request.addParameter("oauth2_access_token", token.getAccessToken());
    }

}
