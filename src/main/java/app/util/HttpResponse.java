/*
 * Holds one fetch outcome, set once in the constructor. isError judges it from the status code and
 * from the hosts of the two URLs.
 */
package app.util;

import java.net.URL;

/**
 * Outcome of an HttpClient fetch: the status code, the URL asked for and the URL the connection
 * ended on after redirects.
 */
public class HttpResponse {

    private final int statusCode;
    private final URL requestedUrl;
    private final URL finalUrl;

    public HttpResponse(int statusCode, URL requestedUrl, URL finalUrl) {
        this.statusCode = statusCode;
        this.requestedUrl = requestedUrl;
        this.finalUrl = finalUrl;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * An error status, or an answer that came from another host than the one asked (e.g. a
     * captive portal's login page answering with 200).
     */
    public boolean isError() {
        if (statusCode >= 400) {
            return true;
        }
        // Only hosts are compared, ignoring case, so a change of scheme, port or path on the same
        // host passes. A null URL on either side skips this check.
        return requestedUrl != null && finalUrl != null
                && !requestedUrl.getHost().equalsIgnoreCase(finalUrl.getHost());
    }
}
