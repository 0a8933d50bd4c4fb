/*
 * Signs outgoing OAuth requests by overriding signRequest so that each request carries the access
 * token in a parameter named oauth2_access_token. The constructor only forwards the API and config
 * to the inherited client.
 */
package app.auth;

import com.github.scribejava.core.model.OAuthRequest;

import oauthservice.HttpClient;
import oauth.OAuth2AccessToken;
import oauth.OAuthConfig;
import oauth2.OAuthApi;

public class OAuthTokenHandler extends HttpClient {

    public OAuthTokenHandler(final OAuthApi api, final OAuthConfig config) {
        super(api, config);
    }

    @Override
    public void signRequest(final OAuth2AccessToken token, final OAuthRequest request) {
        request.addParameter("oauth2_access_token", token.getAccessToken());
    }

}
