/*
 * Thin view of an OkHttp response, created only inside package http. The body is OkHttp's one-shot
 * stream, which the caller reads once and closes.
 */
package http;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The status code and body of one response.
 */
public class HttpResponse {
    private final Response response;

    HttpResponse(Response response) {
        this.response = response;
    }

    public int getCode() {
        return response.code();
    }

    public ResponseBody getBody() {
        return response.body();
    }
}
