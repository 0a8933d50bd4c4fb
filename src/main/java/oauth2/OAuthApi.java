package oauth2;

import java.util.Map;

import oauth.ParameterList;
import com.github.scribejava.core.model.Verb;
import oauth.OAuth2AccessToken;
import oauth.OAuthConfig;
import oauthservice.HttpClient;
import extractor.TokenExtractor;
import extractor.TokenExtractors;

/**
 * Base for OAuth 2 providers; each one creates an HttpClient bound to itself and the given config.
 */
public abstract class OAuthApi implements AuthorizationRequestFactory<HttpClient> {

    @Override
    public HttpClient createRequest(OAuthConfig config) {
        return new HttpClient(this, config);
    }

    /**
     * @param config              config
     * @param additionalParams    any additional parameters to be added to the url
     * @return the complete url where the user has to go in order to grant authorization rights
     */
    public String buildAuthorizationUrl(OAuthConfig config, Map<String, String> additionalParams) {
        // Additional parameters go in first, so the standard ones below are added after them.
        ParameterList params = new ParameterList(additionalParams);
        params.add("response_type", config.getResponseType());
        params.add("client_id", config.getApiKey());

        String callback = config.getCallback();
        if (callback != null) {
            params.add("redirect_uri", callback);
        }

        String scope = config.getScope();
        if (scope != null) {
            params.add("scope", scope);
        }

        // The state is left out when it is null.
        String state = config.getState();
        if (state != null) {
            params.add("state", state);
        }
        // The parameters are appended to the string returned by getResponseType().
        return params.appendTo(getResponseType());
    }

    protected abstract String getResponseType();

    public abstract String getClientId();

    /**
     * Defaults are a bearer token in the Authorization header, the shared extractor and POST;
     * subclasses may override each.
     */
    public BearerTokenPlacement getTokenPlacement() {
        return BearerTokenPlacement.BEARER_AUTHORIZATION_REQUEST_HEADER_FIELD;
    }

    public TokenExtractor<OAuth2AccessToken> getAccessTokenExtractor() {
        return TokenExtractors.getInstance();
    }

    public Verb getHttpVerb() {
        return Verb.POST;
    }

}
