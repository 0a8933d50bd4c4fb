package app.api;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.book.Book;
import app.settings.AppLogger;
import app.util.AppUtils;

/**
 * Looks up a single book by ISBN and fetches its cover.
 */
public class VlbClient extends r4.b_2 {

    private static final w4.c_2 lookupConfig =
            new w4.c_2("", "",
                    null,
                    null, null,
                    null, "token", null, null, null);

    /**
     * Returns null when the response has no "content" entries. Any "error" other than "not_found"
     * is logged with the request and body, then throws.
     */
    public static Book lookupProduct(String isbn) throws IOException, JSONException {

        VmpAuthProvider authProvider = VmpAuthProvider.getInstance();
        w4.c_2 lookupConfig = getConfig();

        x4.a_2 httpClient = authProvider.a(lookupConfig);

        w4.d_2 request =
                new w4.d_2(w4.i_2.POST, productsUrl());
        httpClient.z(new w4.a_2(""), request);
        final String JsonShort = "application/json-short";

        request.a("Accept", JsonShort);
        request.a("Content-Type", "application/json");

        JSONObject jObj = new JSONObject();
        JSONObject content = new JSONObject();
        // Payload shape: {"content":[{"isbn":"<isbn>"}]}.
        content.put("isbn", isbn);
        JSONArray array = new JSONArray();
        array.put(content);
        jObj.put("content", array);

        String payload = jObj.toString();
        request.m(payload.getBytes(Charset.forName("UTF-8")));

        w4.g_2 response = httpClient.a(request);
        String body = response.a();

        jObj = new JSONObject(body);

        String error = AppUtils.optStringOrNull(jObj, "error");
        if (error != null && !error.equals("not_found")) {
            AppLogger.info(request.i());
            AppLogger.info(body);
            throw new RuntimeException("error received from VLB service");
        }

        JSONArray mainContent = jObj.optJSONArray("content");

        Book book = null;
        if (mainContent != null && mainContent.length() > 0) {
            JSONObject bObj = mainContent.getJSONObject(0);

            String title = AppUtils.optStringOrNull(bObj, "title");
            String author = AppUtils.optStringOrNull(bObj, "author");
            String publisher = AppUtils.optStringOrNull(bObj, "publisher");
            String _isbn = AppUtils.optStringOrNull(bObj, "isbn");

            byte[] coverData = null;

            {
                // The cover uses the queried ISBN, not the returned one. It is read only when
                // Content-Type starts with "image/"; otherwise coverData stays null.
                request = new w4.d_2(w4.i_2.GET, coverUrl(isbn));
                httpClient.z(new w4.a_2(""), request);

                response = httpClient.a(request);
                String contentType = response.d().get("Content-Type");

                if (contentType != null && contentType.startsWith("image/")) {
                    InputStream stream = response.e();
                    coverData = AppUtils.readAllBytes(stream);
                }
            }
            book = new Book(isbn, title, author, publisher, _isbn, coverData);
        }

        return book;
    }

    public static w4.c_2 getConfig() {
        return lookupConfig;
    }

    public static String coverUrl(String isbn) {
        return "https://api.vlb.de/api/v2/cover/" + isbn + "/m";
    }

    @Override
    protected String f() {
        return null;
    }

    public static String productsUrl() {
        return "https://api.vlb.de/api/v2/products";
    }

    @Override
    public String c() {
        return null;
    }
}
