package oauth2;

import oauth.OAuthConfig;
import oauthservice.ApiService;

/**
 * @param <T> type of returned api service
 */
public interface AuthorizationRequestFactory<T extends ApiService<?>> {

    /**
     * Builds the api service for one config; implementers fix the returned type.
     */
    T createRequest(OAuthConfig config);
}
