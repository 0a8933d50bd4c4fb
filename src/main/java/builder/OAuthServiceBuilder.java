/*
 * The fluent setters store four client values; defaults() passes them to the factory, with the
 * other config fields fixed, and the factory builds the service.
 */
package builder;

import oauth.OAuthConfig;
import oauth2.AuthorizationRequestFactory;
import oauthservice.ApiService;

/**
 * Collects the client settings and builds the provider's service from them.
 */
public class OAuthServiceBuilder {
    private String apiKey;
    private String apiSecret;
    private String callback;
    private String scope;

    public OAuthServiceBuilder apiKey(String apiKey) {
        this.apiKey = apiKey;
        return this;
    }

    public OAuthServiceBuilder apiSecret(String apiSecret) {
        this.apiSecret = apiSecret;
        return this;
    }

    public OAuthServiceBuilder callbackUrl(String callback) {
        this.callback = callback;
        return this;
    }

    public OAuthServiceBuilder scope(String scope) {
        this.scope = scope;
        return this;
    }

    /**
     * Setters that were never called leave their field null in the config. The builder can be
     * reused, since each call builds a new OAuthConfig from the current values.
     */
    public <S extends ApiService<?>> S defaults(AuthorizationRequestFactory<S> api) {
        return api.createRequest(new OAuthConfig(apiKey, apiSecret, callback, scope, null, null, "code", null, null, null));
    }
}
