/*
 * Looks up a book by ISBN through a book-data HTTP API and builds a Book from the first match plus
 * its cover image. lookupProduct gets an HttpClient from VmpAuthProvider using this class's
 * config, POSTs {"content":[{"isbn":...}]} to the products endpoint, then GETs the cover when a
 * match comes back. Both endpoints are built on apiUrl, which reads the configured base.
 */
package app.api;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Verb;

import oauth.OAuth2AccessToken;
import oauth.OAuthConfig;
import oauth.Response;
import oauth2.OAuthApi;
import oauthservice.HttpClient;

import app.model.book.Book;
import app.settings.AppLogger;
import app.util.AppUtils;
import de.teldatix.android.eyeguidecf.SymeVexCFApp;

public class VlbClient extends OAuthApi {

    private static final OAuthConfig lookupConfig =
            new OAuthConfig("", "",
                    null,
                    null, null,
                    null, "token", null, null, null);

    /**
     * Returns null when the service reports no match. A body that is not JSON throws JSONException
     * to the caller.
     */
    public static Book lookupProduct(String isbn) throws IOException, JSONException {

        VmpAuthProvider authProvider = VmpAuthProvider.getInstance();
        OAuthConfig lookupConfig = getConfig();

        HttpClient httpClient = authProvider.createRequest(lookupConfig);

        OAuthRequest request =
                new OAuthRequest(Verb.POST, productsUrl());
        httpClient.signRequest(new OAuth2AccessToken(""), request);
        final String JsonShort = "application/json-short";

        request.addHeader("Accept", JsonShort);
        request.addHeader("Content-Type", "application/json");

        JSONObject jObj = new JSONObject();
        JSONObject content = new JSONObject();
        content.put("isbn", isbn);
        JSONArray array = new JSONArray();
        array.put(content);
        jObj.put("content", array);

        String payload = jObj.toString();
        request.setPayload(payload.getBytes(Charset.forName("UTF-8")));

        Response response = httpClient.execute(request);
        String body = response.getBody();

        jObj = new JSONObject(body);

        String error = AppUtils.optStringOrNull(jObj, "error");
        // A "not_found" error is treated as no match and the method goes on to return null. Any
        // other error logs the URL and body and throws.
        if (error != null && !error.equals("not_found")) {
            AppLogger.info(request.getCompleteUrl());
            AppLogger.info(body);
            throw new RuntimeException("error received from VLB service");
        }

        JSONArray mainContent = jObj.optJSONArray("content");

        Book book = null;
        // Only the first element of content is used.
        if (mainContent != null && mainContent.length() > 0) {
            JSONObject bObj = mainContent.getJSONObject(0);

            String title = AppUtils.optStringOrNull(bObj, "title");
            String author = AppUtils.optStringOrNull(bObj, "author");
            String publisher = AppUtils.optStringOrNull(bObj, "publisher");
            String _isbn = AppUtils.optStringOrNull(bObj, "isbn");

            byte[] coverData = null;

            {
                request = new OAuthRequest(Verb.GET, coverUrl(isbn));
                httpClient.signRequest(new OAuth2AccessToken(""), request);

                response = httpClient.execute(request);
                String contentType = response.getHeaders().get("Content-Type");

                // The cover is kept only when Content-Type starts with "image/"; otherwise
                // coverData stays null and the book is still returned without a cover.
                if (contentType != null && contentType.startsWith("image/")) {
                    InputStream stream = response.getStream();
                    coverData = AppUtils.readAllBytes(stream);
                }
            }
            // Passes both the ISBN that was asked for and the one the service reports, which can
            // differ in form.
            book = new Book(isbn, title, author, publisher, _isbn, coverData);
        }

        return book;
    }

    public static OAuthConfig getConfig() {
        return lookupConfig;
    }

    public static String coverUrl(String isbn) {
        // Example: base ".../v2/" and ISBN 123 give ".../v2/cover/123/m". Because of the plain
        // concatenation, the base must end with a slash.
        return apiUrl() + "cover/" + isbn + "/m";
    }

    @Override
    protected String getResponseType() {
        return null;
    }

    public static String productsUrl() {
        return apiUrl() + "products";
    }

    /** urlconfig vlb_api_url, where the content sets it, points the book-data service elsewhere. */
    private static String apiUrl() {
        return SymeVexCFApp.getInstance().getUrlConfig().getString("vlb_api_url", "https://api.vlb.de/api/v2/");
    }

    @Override
    public String getClientId() {
        return null;
    }
}
