/*
 * Runs an OAuth request through the given HttpClient and returns the response body. A status of
 * 400 or above becomes a RuntimeException naming the code and URL, and an IOException from execute
 * passes through.
 */
package app.util;

import java.io.IOException;

import com.github.scribejava.core.model.OAuthRequest;

import oauth.Response;
import oauthservice.HttpClient;

public class ResponseReader {
    public static String fetchBody(HttpClient http, OAuthRequest request) throws IOException {
        final Response response = http.execute(request);
        if (response.getCode() >= 400) {
            throw new RuntimeException("Unexpected response code " + response.getCode() + " for request: " + request.getUrl());
        }
        return response.getBody();
    }
}
