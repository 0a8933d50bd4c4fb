/*
 * Chooses where an OAuth 2 access token goes on a request: each constant overrides addAccessToken
 * to place it either in an Authorization header or in a query parameter.
 */
package oauth2;

import com.github.scribejava.core.model.OAuthRequest;
import oauth.OAuth2AccessToken;

public enum BearerTokenPlacement {


    BEARER_AUTHORIZATION_REQUEST_HEADER_FIELD() {
        @Override
        public void addAccessToken(OAuth2AccessToken token, OAuthRequest request) {
            // A token abc gives the header value "Bearer abc".
            request.addHeader("Authorization", "Bearer " + token.getAccessToken());
        }
    },

    BEARER_URI_QUERY_PARAMETER() {
        @Override
        public void addAccessToken(OAuth2AccessToken token, OAuthRequest request) {
            request.addQuerystringParameter("access_token", token.getAccessToken());
        }
    },

    ;

    public abstract void addAccessToken(OAuth2AccessToken token, OAuthRequest request);

}
