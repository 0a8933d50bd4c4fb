/*
 * extract checks that there is a body and parses it as JSON. A non-200 status becomes an OAuth
 * error, and a 200 becomes an OAuth2AccessToken that also holds the raw body. The shared INSTANCE
 * has no state, so one object serves all callers.
 */
package extractor;

import java.io.IOException;
import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

import app.error.AuthCodeException;
import oauth.OAuth2AccessToken;
import oauth.OAuthResponseException;
import oauth.Response;

/**
 * Reads the standard OAuth 2 JSON token response; an error response throws OAuthResponseException.
 */
public class TokenExtractors implements TokenExtractor<OAuth2AccessToken> {
    private static final TokenExtractors INSTANCE = new TokenExtractors();

    public static TokenExtractors getInstance() {
        return INSTANCE;
    }

    @Override
    public OAuth2AccessToken extract(Response response) throws IOException {
        String body = response.getBody();
        if (body == null || body.isEmpty()) {
            throw new AuthCodeException("Response body is incorrect. Can't extract a token from an empty string");
        }
        try {
            // Parsing happens before the status check, so a non-JSON error page also ends in the
            // AuthCodeException below.
            JSONObject json = new JSONObject(body);
            if (response.getCode() != 200) {
                OAuthResponseException.ErrorCode code;
                try {
                    // valueOf needs the exact constant name. A missing error field gives an empty
                    // string, which matches no constant and throws.
                    code = OAuthResponseException.ErrorCode.valueOf(json.optString("error"));
                } catch (IllegalArgumentException e) {
                    throw new AuthCodeException(body);
                }
                String uri = json.optString("error_uri", null);
                throw new OAuthResponseException(code, json.optString("error_description", null),
                        uri == null ? null : URI.create(uri), body);
            }
            // expires_in stays null when absent. access_token is required, and if it is missing
            // getString throws JSONException, which becomes an AuthCodeException.
            Integer expiresIn = json.has("expires_in") ? json.getInt("expires_in") : null;
            return new OAuth2AccessToken(json.getString("access_token"), json.optString("token_type", null),
                    expiresIn, json.optString("refresh_token", null), json.optString("scope", null), body);
        } catch (JSONException e) {
            throw new AuthCodeException("Response body is incorrect. Can't extract a token from this: '" + body + "'", e);
        }
    }
}
