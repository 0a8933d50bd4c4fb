/*
 * Asks the content server which content types have newer versions and downloads their files.
 * fetchItems builds the check URL from the application singleton's settings and the stored version
 * of each content type. It then fetches the JSON list and hands it to parseItems, which keeps only
 * newer items that carry files. downloadItem then fetches one file of such an item into a local
 * file. The class keeps no state of its own, so URLs and stored versions are read again on every
 * call.
 */
package app.feed;

import android.net.Uri;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.content.ContentSyncManager;

import app.util.HttpClient;
import app.util.HttpResponse;
import app.util.OperationCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the content update server.
 * <p>
 * Content list: GET on the check URL (urlconfig kcheck_url, or the test override) with the query parameters
 * {@code name} (alias name), {@code lang}, {@code platform=android} and the stored versions {@code data},
 * {@code pics}, {@code web}. The answer is JSON:
 * <pre>
 * {"message": "optional update text, $(SIZE) = total size",
 *  "items": [{"type": "data", "version": "3", "files": [{"name": "data_3.zip", "size": 12345}]}]}
 * </pre>
 * Only items of a known type whose version is newer than the stored one are returned.
 * <p>
 * Files: GET on the download URL (urlconfig kdownload_url) with {@code $(FILE)} replaced by the file name, or the
 * file name appended.
 */
public final class ContentDownloader {
    private static ContentDownloader instance;

    public static synchronized ContentDownloader getInstance() {
        if (instance == null) {
            instance = new ContentDownloader();
        }
        return instance;
    }

    private ContentDownloader() {
    }

    public List<ContentItem> fetchItems() throws IOException, JSONException {
        SymeVexCFApp app = SymeVexCFApp.getInstance();
        // Without a check URL there is nothing to query, and callers see this as an IOException,
        // like a network failure.
        if (app.checkUrl == null || app.checkUrl.isEmpty()) {
            throw new IOException("no content check URL");
        }
        String language = ContentSyncManager.getAppLanguage();
        // The $(APP_NAME) and $(LANGUAGE) placeholders are filled before parsing, and then the
        // fixed query parameters are appended.
        Uri.Builder builder = Uri.parse(app.checkUrl.replace("$(APP_NAME)", String.valueOf(app.appNameBase))
                .replace("$(LANGUAGE)", language)).buildUpon()
                .appendQueryParameter("name", String.valueOf(app.aliasName))
                .appendQueryParameter("lang", language)
                .appendQueryParameter("platform", "android");
        // One parameter per content type, named by its type key, carries the stored version.
        // UNDEFINED is left out.
        for (CacheTarget type : CacheTarget.values()) {
            if (type != CacheTarget.UNDEFINED) {
                builder.appendQueryParameter(ContentSyncManager.getTypeKey(type, false),
                        Long.toString(ContentSyncManager.getStoredVersion(type)));
            }
        }

        StringBuffer body = new StringBuffer();
        HttpResponse response = HttpClient.fetchToBuffer(builder.build().toString(), body, true);
        // Only 200 counts as success. Any other status, including other 2xx codes, throws before
        // the body is parsed.
        if (response.getStatusCode() != 200) {
            throw new IOException("content list request failed: HTTP " + response.getStatusCode());
        }
        return parseItems(body.toString());
    }

    /**
     * A blank body, or one without an items array, gives an empty list. Malformed JSON, or an
     * entry without type, version or files, throws JSONException.
     */
    static List<ContentItem> parseItems(String json) throws JSONException {
        List<ContentItem> result = new ArrayList<>();
        if (json.trim().isEmpty()) {
            return result;
        }
        JSONObject root = new JSONObject(json);
        // The one message becomes the group key of every item in this answer.
        String message = root.optString("message", "");
        JSONArray items = root.optJSONArray("items");
        if (items == null) {
            return result;
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject entry = items.getJSONObject(i);
            String typeKey = entry.getString("type");
            CacheTarget type = ContentSyncManager.typeFromKey(typeKey);
            // The version must be a plain number, or Long.parseLong throws NumberFormatException.
            // Example: with stored data version 2, an item with version "3" is kept and "2" is
            // skipped.
            String version = entry.getString("version").trim();
            if (type == CacheTarget.UNDEFINED
                    || Long.parseLong(version) <= ContentSyncManager.getStoredVersion(type)) {
                continue;
            }
            ContentItem item = new ContentItem(typeKey, version, message);
            JSONArray files = entry.getJSONArray("files");
            for (int f = 0; f < files.length(); f++) {
                JSONObject file = files.getJSONObject(f);
                item.addFile(file.getString("name"), file.optLong("size", 0));
            }
            // An item without files is dropped, so every returned item has at least file index 0.
            if (item.getFileCount() > 0) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Downloads file {@code index} of the item into {@code target}; progress goes to the callback as
     * (tag, bytes so far, content length). A failed request deletes the partial file and throws.
     */
    public void downloadItem(ContentItem item, int index, File target, OperationCallback<Integer> progress)
            throws IOException {
        String base = SymeVexCFApp.getInstance().downloadUrl;
        if (base == null || base.isEmpty()) {
            throw new IOException("no content download URL");
        }
        // The name is URL-encoded first. Example: base files/?f=$(FILE) with data_3.zip gives
        // files/?f=data_3.zip, and base files gives files/data_3.zip, with the slash added only
        // when missing.
        String name = Uri.encode(item.getFileName(index));
        String url = base.contains("$(FILE)") ? base.replace("$(FILE)", name)
                : base + (base.endsWith("/") ? "" : "/") + name;

        File dir = target.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        HttpResponse response;
        // Opening the stream truncates any earlier file at target. The stream is closed before the
        // status is checked, so the deletes act on a closed file.
        try (OutputStream out = new FileOutputStream(target)) {
            response = HttpClient.fetch(url, out, progress, true);
        } catch (IOException e) {
            // Removes the partial file before rethrowing.
            target.delete();
            throw e;
        }
        if (response.getStatusCode() != 200) {
            target.delete();
            throw new IOException("download of " + item.getFileName(index) + " failed: HTTP "
                    + response.getStatusCode());
        }
    }
}
