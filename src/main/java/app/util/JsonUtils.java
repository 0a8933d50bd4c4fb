/*
 * Helpers for reading JSON: date parsing, null-aware string lookup, choosing a value by language
 * from a localized map, and finding typed entries in an included array.
 */
package app.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.settings.AppLogger;
import de.teldatix.android.eyeguidecf.content.ContentSyncManager;

public class JsonUtils {

    /**
     * Expects seconds followed directly by a numeric zone offset such as +0100, so fractional
     * seconds fail. Any failure, including a null input, is logged and returns null.
     */
    public static Date parseDate(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ", Locale.ROOT);
        Date parsed = null;
        try {
            parsed = sdf.parse(date);
        } catch (Exception ex) {
            AppLogger.error(ex);
        }
        return parsed;
    }

    public static String optStringOrNull(JSONObject json, String key) {
        // Tells an explicit JSON null apart from a present value, which optString alone would
        // return as the text "null" on Android.
        return json.has(key) && !json.isNull(key) ? json.optString(key) : null;
    }

    /**
     * The first key starting with the app language wins at once. Otherwise the value under an
     * English key is used, the last one met if there are several, and failing that a German one.
     * Example: app language fr with keys de and en returns the en value. Returns null with no
     * localized object or no match; getJSONObject throws if a language entry is not an object.
     */
    public static String getLocalizedString(JSONObject jsonObject, String itemName) throws JSONException {

        String appLanguage = ContentSyncManager.getAppLanguage();

        String fallBackResultLanguage = null;

        String deFallBackResultLanguage = null;

        JSONObject localizedJson = jsonObject.optJSONObject("localized");

        if (localizedJson != null) {
            Iterator<?> keys = localizedJson.keys();
            String key;

            while (keys.hasNext() && (key = (String) keys.next()) != null) {
                JSONObject languageJsonObject = localizedJson.getJSONObject(key);
                if (key.startsWith(appLanguage)) {
                    return languageJsonObject.optString(itemName);
                } else {
                    if (key.startsWith("en")) {
                        fallBackResultLanguage = languageJsonObject.optString(itemName);
                    } else if (key.startsWith("de") && fallBackResultLanguage == null && deFallBackResultLanguage == null) {
                        deFallBackResultLanguage = languageJsonObject.optString(itemName);
                    }
                }
            }
            if (fallBackResultLanguage != null) {
                return fallBackResultLanguage;
            }
            if (deFallBackResultLanguage != null) {
                return deFallBackResultLanguage;
            }
        }

        return null;
    }

    /**
     * Linear scan for the first included entry with matching type and id, or null if none matches;
     * a missing included array, or an entry without type or id, makes getString or getJSONArray
     * throw JSONException.
     */
    public static JSONObject findIncluded(JSONObject obj, String type, String id) throws JSONException {
        JSONArray included = obj.getJSONArray("included");

        for (int i = 0; i < included.length(); i++) {
            JSONObject item = included.getJSONObject(i);
            String objType = item.getString("type");
            if (objType != null && objType.equals(type)) {
                String objId = item.getString("id");
                if (objId != null && objId.equals(id)) {
                    return item;
                }
            }
        }

        return null;
    }

}
