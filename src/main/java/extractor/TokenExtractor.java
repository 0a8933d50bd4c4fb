/*
 * Implemented by TokenExtractors for OAuth 2, whose extract throws IOException when the response
 * holds no usable token.
 */
package extractor;

import java.io.IOException;

import oauth.Response;
import oauth.Token;

/**
 * Reads a token from a token endpoint's response.
 */
public interface TokenExtractor<T extends Token> {
    T extract(Response response) throws IOException;
}
