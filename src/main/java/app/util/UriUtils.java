/*
 * Builds and inspects the app's internal navigation URIs, plus a few file, web and social-link
 * helpers. Most builders pass a host from the SymeVexCFApp singleton and parameter/value arrays
 * down through appQueryUri or pathQueryUri to buildUri, which adds the app scheme and skips empty
 * pairs. Multi-value parameters such as "types", "stand_list" and "map_hints" are joined with the
 * U+2028 line separator, while the "ids" parameter uses commas. addTypeValue and removeTypeValue
 * rewrite the "types" list through addToList or removeFromList and then withQueryParam, which in
 * turn calls removeQueryParam. Availability checks ask the PackageManager of the app instance.
 */
package app.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import app.api.RouteMapManager;
import app.exhibitor.Company;
import app.jobs.Job;
import app.lecture.Talk;
import app.license.License;
import app.model.brand.Brand;
import app.model2.Item;
import app.model3.SocialLink;
import app.model4.Appointment;
import app.model4.Person;
import app.vehicles.NoteItem;
import app.poi.PoiItem;
import app.pressinfo.PressInfo;
import app.query.ProductItem;
import app.settings.AppLogger;
import app.settings.AppSettings;
import app.topics.Topic;
import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.bauma16.R;
import model.TitledEntity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Static helpers with no fields of their own; scheme and host strings are read from
 * SymeVexCFApp.getInstance() at each call, so they reflect its current values.
 */
public final class UriUtils {
    public static String[] splitList(String str) {
        return splitValues(str, ",");
    }

    public static String joinParts(PoiItem... items) {
        if (items == null || items.length <= 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < items.length) {
            sb.append(items[i].getTypeId());
            if (i < items.length - 1) {
                sb.append("\u2028");
            }
            i++;
        }
        return sb.toString();
    }

    /**
     * Rebuilds the parsed URL with an empty query. Scheme, authority, path and fragment are
     * carried over by buildUpon.
     */
    public static String stripQuery(String url) {
        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
        uriBuilder.query("");
        return uriBuilder.build().toString();
    }

    // Values are separated by U+2028 when present, otherwise by the given delimiter.
    public static String[] splitValues(String str, String delimiter) {
        // Null in gives null out, so callers such as addToList must handle a null array.
        if (str == null) {
            return null;
        }
        return str.contains("\u2028") ? str.split("\u2028") : str.split(delimiter);
    }

    /**
     * Maps a model object to its detail URI by an instanceof chain in which the first matching
     * branch wins. A subclass that matches an earlier type takes that earlier route. A null item
     * or an unmatched type returns null.
     */
    public static Uri uriForItem(Item item) {
        Uri uri = null;
        if (item instanceof Topic) {
            // Topics open a themed list on the talks-themes host, with the topic title shown as
            // the page title.
            uri = openMapUri(item.getId(), ((Topic) item).getTitleText());
        } else if (item instanceof Company) {
            uri = spaceUri(item.getId());
        } else if (item instanceof app.lecture.Appointment) {
            uri = lectureUri(item.getId());
        } else if (item instanceof Appointment) {
            uri = appointmentUri(item.getId());
        } else if (item instanceof Talk) {
            uri = productUri(item.getId());
        } else if (item instanceof NoteItem) {
            uri = eventUri(item.getId());
        } else if (item instanceof ProductItem) {
            uri = offerUri(item.getId());
        } else if (item instanceof Brand) {
            uri = profileUri(item.getId());
        } else if (item instanceof TitledEntity) {
            // TitledEntity carries its own link in the entity id, so the id is used as a URI
            // rather than a key.
            uri = linkItemUri((TitledEntity) item);
        } else if (item instanceof Person) {
            uri = guideUri(item.getId());
        } else if (item instanceof PressInfo) {
            uri = pressInfoUri(item.getId());
        } else if (item instanceof app.lecture.Appointment) {
            uri = exhibitUri(item.getId());
        } else if (item instanceof Job) {
            uri = speakerUri(item.getId());
        } else if (item instanceof License) {
            uri = titledItemUri((License) item);
        } else if (item instanceof PoiItem) {
            PoiItem poiItem = (PoiItem) item;
            // The hall id comes from the route map's root node, and this single PoiItem becomes
            // the "types" filter with its name as the title.
            uri = typedItemsUri(RouteMapManager.getInstance().getRootNode().getId(), poiItem.getName(), poiItem);
        }
        return uri;
    }

    /**
     * An entity id that parses with no scheme, such as "about.html", is treated as a page under
     * the webview host via appFileUri. An id with a scheme, such as an https link, is returned as
     * parsed.
     */
    public static Uri linkItemUri(TitledEntity entity) {
        Uri entityUri = Uri.parse(entity.getEntityId());
        if (entityUri.getScheme() == null) {
            return appFileUri(entity.getEntityId());
        }
        return entityUri;
    }

    public static String withHttp(String url) {
        if (isHttpUrl(url)) {
            return url;
        }
        return "http://" + url;
    }

    /**
     * Adds typeId to the U+2028 list in the "types" parameter and writes the list back. addToList
     * returns null only when both typeId and the old list are null, and then the URI is returned
     * unchanged.
     */
    public static Uri addTypeValue(Uri uri, String typeId) {
        if (uri != null) {
            String types = uri.getQueryParameter("types");
            String newTypes = addToList(types, typeId);
            if (newTypes != null) {
                return withQueryParam(uri, "types", newTypes);
            }
        }
        return uri;
    }

    /**
     * When removal leaves nothing, the parameter is dropped instead of being kept empty. A null
     * typeId leaves the list as it is, but the URI is still rebuilt through withQueryParam.
     */
    public static Uri removeTypeValue(Uri uri, String typeId) {
        if (uri != null) {
            String types = uri.getQueryParameter("types");
            String newTypes = removeFromList(types, typeId);
            if (newTypes == null || newTypes.isEmpty()) {
                return removeQueryParam(uri, "types");
            }
            return withQueryParam(uri, "types", newTypes);
        }
        return uri;
    }

    /**
     * Merges value into the list through a HashSet, so duplicates collapse and the original order
     * is lost. The output is always U+2028-separated, even when the input used commas. For
     * example, "a,b" plus "c" gives a, b and c in hash order, and "a" plus "a" gives "a". A null
     * value returns oldList as passed.
     */
    public static String addToList(String oldList, String value) {
        if (value != null) {
            StringBuilder sb = new StringBuilder();
            // No list yet means no entries (splitting "" would give one empty entry).
            String[] oldParts = TextUtils.isEmpty(oldList) ? new String[0] : splitList(oldList);
            Set<String> valueSet = new HashSet(Arrays.asList(oldParts));
            valueSet.add(value);
            boolean appended = false;
            for (String v : valueSet) {
                if (appended) {
                    sb.append("\u2028");
                }
                appended = true;
                sb.append(v);
            }
            return sb.toString();
        }
        return oldList;
    }

    public static String removeFromList(String oldList, String value) {
        if (oldList != null && value != null && oldList.contains(value)) {
            StringBuilder sb = new StringBuilder();
            String[] oldParts = splitList(oldList);
            // A single-entry list that holds just this value yields null, and removeTypeValue then
            // drops the "types" parameter entirely.
            if (oldParts.length == 1 && oldParts[0].equals(value)) {
                return null;
            }
            // Duplicate entries collapse here. For ["a","a"] with value "a", the set becomes empty
            // and the method returns "", which removeTypeValue treats like null.
            Set<String> valueSet = new HashSet(Arrays.asList(oldParts));
            valueSet.remove(value);
            boolean appended = false;
            for (String v : valueSet) {
                if (appended) {
                    sb.append("\u2028");
                }
                appended = true;
                sb.append(v);
            }
            return sb.toString();
        }
        return oldList;
    }

    /**
     * Clears the query and re-adds every other key. getQueryParameter returns only the first value
     * of a key, so repeated keys are reduced to one entry. The key match uses compareTo and is
     * exact and case-sensitive. A null uri or param returns the uri unchanged.
     */
    public static Uri removeQueryParam(Uri uri, String param) {
        if (!(uri == null || param == null)) {
            Uri.Builder builder = uri.buildUpon().clearQuery();
            if (uri.getQueryParameterNames() != null) {
                for (String key : uri.getQueryParameterNames()) {
                    if (param.compareTo(key) != 0) {
                        builder.appendQueryParameter(key, uri.getQueryParameter(key));
                    }
                }
            }
            return builder.build().buildUpon().build();
        }
        return uri;
    }

    /**
     * Initials take the first character of each space-separated word, and runs of spaces produce
     * empty words that are skipped: "Ada  Lovelace" gives "AL". A null name fails at split. A null
     * imageUrl or group becomes "", which buildUri then leaves out of the query.
     */
    public static Uri chatUri(String userId, String name, String imageUrl, String group) {
        String initials = "";
        for (String word : name.split(" ")) {
            if (word.length() > 0) {
                initials = initials + word.substring(0, 1);
            }
        }
        return appUri("chat.html", new String[]{"receiver", "avatar", "initials", "title", "group"}, new String[]{userId, imageUrl == null ? "" : imageUrl, initials, name, group == null ? "" : group});
    }

    public static Uri resolveEgcfLink(Uri uri) {
        String uriScheme = uri.getScheme();
        if (!isEgcfScheme(uriScheme)) {
            return uri;
        }
        return Uri.parse(SymeVexCFApp.getInstance().uriSchema + uri.toString().substring(uriScheme.length()));
    }

    public static Uri toAppUri(Uri uri) {
        if (!(uri == null || !isFileScheme(uri.getScheme()))) {
            String webPath = StorageManager.INSTANCE.getWebDirectory().getAbsolutePath();
            if (uri.getPath().startsWith(webPath)) {
                Uri.Builder builder = uri.buildUpon();
                builder.scheme(SymeVexCFApp.getInstance().uriSchema);
                builder.authority(SymeVexCFApp.getInstance().uriHostWebview);
                builder.path(uri.getPath().substring(webPath.length()));
                return builder.build();
            }
        }
        return uri;
    }

    /**
     * Theme ids are joined with commas, not U+2028, which matches getIds splitting "ids" on
     * commas. The host is the literal "recommendations".
     */
    public static Uri recommendationsUri(List<String> themeIds, String title) {
        return appQueryUri("recommendations", new String[]{"ids", "title"}, new String[]{TextUtils.join(",", themeIds), title});
    }

    public static Uri indexUri() {
        return pathQueryUri(SymeVexCFApp.getInstance().uriHostRssReader, "index", "0");
    }

    /**
     * True for http or https in any letter case; null ids and strings with no scheme give false.
     */
    public static boolean isHttpUri(String itemId) {
        return itemId != null ? isHttpScheme(Uri.parse(itemId).getScheme()) : false;
    }

    /**
     * Uses form encoding, so a space becomes "+". An UnsupportedEncodingException is logged and
     * gives null, and callers passing the result on must allow for that.
     */
    public static String encodeUtf8(String param) {
        try {
            return URLEncoder.encode(param, "utf-8");
        } catch (UnsupportedEncodingException e) {
            AppLogger.error(e);
            return null;
        }
    }

    /**
     * True when the "types" parameter is present at all, even with an empty value.
     */
    public static boolean hasTypes(Uri uri) {
        return uri != null && uri.getQueryParameter("types") != null;
    }

    /**
     * Reports true only when the host exactly matches one of the listed hosts and the matching app
     * can be launched, so a link can then be handed to that app. Other hosts, such as a mobile
     * subdomain, and a null host give false. A null uri fails at getHost.
     */
    public static boolean isSocialNetworkUri(Uri uri) {
        String host = uri.getHost();
        if ("www.youtube.com".equalsIgnoreCase(host)) {
            return isPlatformInstalled(SocialLink.SocialType.YOUTUBE);
        }
        if ("www.twitter.com".equalsIgnoreCase(host) || "twitter.com".equalsIgnoreCase(host)) {
            return isPlatformInstalled(SocialLink.SocialType.TWITTER);
        }
        if ("www.linkedin.com".equalsIgnoreCase(host)) {
            return isPlatformInstalled(SocialLink.SocialType.LINKEDIN);
        }
        return false;
    }

    /**
     * Maps each supported platform to its package name and checks whether it can be launched; enum
     * values without a case give false.
     */
    public static boolean isPlatformInstalled(SocialLink.SocialType type) {
        switch (type) {
            case TWITTER:
                return isAppInstalledPackage("com.twitter.android");
            case GOOGLEPLUS:
                return isAppInstalledPackage("com.google.android.apps.plus");
            case YOUTUBE:
                return isAppInstalledPackage("com.google.android.youtube");
            case LINKEDIN:
                return isAppInstalledPackage("com.linkedin.android");
            default:
                return false;
        }
    }

    /**
     * True when both are null or both are non-null and equal. With one null, the left part is true
     * but the XOR is also true, so the result is false.
     */
    public static boolean sameUri(Uri uri1, Uri uri2) {
        return (uri1 == null || uri2 == null || uri1.equals(uri2)) && !((uri1 != null) ^ (uri2 != null));
    }

    public static boolean isWebViewFeature() {
        return SymeVexCFApp.getInstance().getPackageManager().hasSystemFeature("android.software.webview");
    }

    /**
     * Looks up the WebView package directly. A missing package throws NameNotFoundException and
     * gives false, and a found package has its versionName logged before true is returned.
     */
    public static boolean isWebViewInstalled() {
        boolean z = false;
        try {
            PackageInfo pi = SymeVexCFApp.getInstance().getPackageManager().getPackageInfo("com.google.android.webview", 0);
            if (pi != null) {
                AppLogger.info("webview version " + pi.versionName);
            }
            if (pi != null) {
                z = true;
            }
            return z;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Uses the launch intent as the test, so an installed package without a launchable activity
     * counts as absent.
     */
    public static boolean isAppInstalledPackage(String pckg) {
        return SymeVexCFApp.getInstance().getPackageManager().getLaunchIntentForPackage(pckg) != null;
    }

    /**
     * Removes every existing occurrence of param and then appends it once at the end, so setting
     * the same value twice gives one entry. A null or empty value only removes the parameter. A
     * null uri or param returns uri untouched.
     */
    public static Uri withQueryParam(Uri uri, String param, String value) {
        if (!(uri == null || param == null)) {
            Uri result = removeQueryParam(uri, param);
            if (result != null) {
                Uri.Builder builder = result.buildUpon();
                if (!(value == null || value.isEmpty())) {
                    builder.appendQueryParameter(param, value);
                }
                result = builder.build();
            }
            return result;
        }
        return uri;
    }

    /**
     * Returns null when both arrays are given with different lengths; for example, 2 params with 3
     * values gives null. A null array on either side skips the query entirely. A pair whose name
     * or value is empty or null is left out. The path is appended as a single encoded segment, and
     * an empty path adds none.
     */
    public static Uri buildUri(String schema, String authority, String path, String[] params, String[] values) {
        if (params == null || values == null || params.length == values.length) {
            Uri.Builder builder = new Uri.Builder();
            builder.scheme(schema);
            builder.authority(authority);
            if (!TextUtils.isEmpty(path)) {
                builder.appendPath(path);
            }
            if (!(params == null || values == null)) {
                for (int i = 0; i < params.length; i++) {
                    if (!TextUtils.isEmpty(params[i]) && !TextUtils.isEmpty(values[i])) {
                        builder.appendQueryParameter(params[i], values[i]);
                    }
                }
            }
            return builder.build();
        }
        return null;
    }

    public static boolean isAppScheme(String schema) {
        // Accepts the configured app scheme and the egcf-link alias; both comparisons are
        // case-sensitive.
        return schema != null && (schema.equals(SymeVexCFApp.getInstance().uriSchema) || isEgcfScheme(schema));
    }

    public static boolean isEgcfScheme(String schema) {
        return schema != null && schema.equals("egcf-link");
    }

    /**
     * Accepts "true" in any case or exactly "1"; anything else, including "yes", "0" or null,
     * gives false.
     */
    public static boolean isTrueValue(String param) {
        boolean z = false;
        if (TextUtils.isEmpty(param)) {
            return false;
        }
        if (param.equalsIgnoreCase("true") || param.equals("1")) {
            z = true;
        }
        return z;
    }

    public static boolean isSessionUri(Uri uri) {
        // Requires an app or egcf-link scheme, the hall host compared without case, and a "types"
        // parameter. Only such URIs count as session links for applyDeepLink.
        return uri != null && isAppScheme(uri.getScheme()) && uri.getHost() != null && uri.getHost().equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostHall) && hasTypes(uri);
    }

    /**
     * The only effect is flagging the route map for recalculation. Any exception, including one
     * from RouteMapManager, is logged and swallowed so that link handling goes on.
     */
    public static void applyDeepLink(Uri uri) {
        try {
            if (isSessionUri(uri)) {
                RouteMapManager.getInstance().setRecalculating(true);
            }
        } catch (Exception ex) {
            AppLogger.error(ex);
        }
    }

    public static String getThemeId(Uri uri) {
        // A null uri fails here, unlike getTypes and getMapHints, which check for null.
        return uri.getQueryParameter("themeId");
    }

    /**
     * Returns a fixed-size list backed by the split array, so callers cannot add to it. A missing
     * or empty parameter gives null, not an empty list.
     */
    public static List<String> getTypes(Uri uri) {
        if (uri != null) {
            String types = uri.getQueryParameter("types");
            if (types != null && !types.isEmpty()) {
                return Arrays.asList(splitList(types));
            }
        }
        return null;
    }

    /**
     * A non-empty "map_hint" wins and is returned as a one-element list. Otherwise "map_hints" is
     * split on U+2028 only, so a comma-separated value stays one hint. Null when neither is
     * present.
     */
    public static List<String> getMapHints(Uri uri) {
        List<String> mapHints = null;
        if (uri != null) {
            String mapHint = uri.getQueryParameter("map_hint");
            if (TextUtils.isEmpty(mapHint)) {
                String mapHintsArg = uri.getQueryParameter("map_hints");
                if (!TextUtils.isEmpty(mapHintsArg)) {
                    mapHints = Arrays.asList(mapHintsArg.split("\u2028"));
                }
            } else {
                mapHints = Collections.singletonList(mapHint);
            }
        }
        return mapHints;
    }

    /**
     * Strips a single leading slash: "/a/b" gives "a/b", and "//a" gives "/a". A null path is
     * returned as null.
     */
    public static String trimmedPath(Uri uri) {
        String path = uri.getPath();
        if (path == null || !path.startsWith("/")) {
            return path;
        }
        return path.substring("/".length());
    }

    /**
     * A non-empty "stand_id" wins. Otherwise "stand_list" is split on U+2028. Because only null is
     * checked, an empty "stand_list" yields a list holding one "" entry.
     */
    public static List<String> getStandIds(Uri uri) {
        List<String> ids = null;
        if (uri != null) {
            String singleId = uri.getQueryParameter("stand_id");
            if (TextUtils.isEmpty(singleId)) {
                String idsArg = uri.getQueryParameter("stand_list");
                if (idsArg != null) {
                    ids = Arrays.asList(idsArg.split("\u2028"));
                }
            } else {
                ids = Collections.singletonList(singleId);
            }
        }
        return ids;
    }

    /**
     * Anything that is not a ProductItem, null included, counts as available; products defer to
     * isAccessible.
     */
    public static boolean isAvailable(Object item) {
        return !(item instanceof ProductItem) || ((ProductItem) item).isAccessible();
    }

    /**
     * Puts page as a path segment on the webview host, with the given query pairs.
     */
    public static Uri appUri(String page, String[] params, String[] values) {
        return appPathUri(SymeVexCFApp.getInstance().uriHostWebview, page, params, values);
    }

    /**
     * Built by parsing text rather than through the builder, so page may carry extra segments or
     * its own query: "a/b.html?x=1" stays intact.
     */
    public static Uri appFileUri(String page) {
        return appSchemeUri(SymeVexCFApp.getInstance().uriHostWebview + "/" + page);
    }

    public static Uri settingsUri() {
        // The title is the localized settings string, resolved when the URI is built.
        return pathQueryUri(SymeVexCFApp.getInstance().uriHostSettings, "title", SymeVexCFApp.getInstance().getString(R.string.settings_text));
    }

    public static Uri settingsPageUri(String page) {
        return appQueryUri(SymeVexCFApp.getInstance().uriHostSettings, new String[]{"title", "settingsPage"}, new String[]{SymeVexCFApp.getInstance().getString(R.string.settings_text), page});
    }

    public static Uri standMapHintUri(String standId, String mapHint) {
        // Both values go through buildUri, so an empty mapHint is left out and only stand_id
        // remains.
        return appQueryUri(SymeVexCFApp.getInstance().uriHostHall, new String[]{"stand_id", "map_hint"}, new String[]{standId, mapHint});
    }

    public static Uri stringDataUri(String content, String title, String baseUrl) {
        // The whole content travels as a query value and is percent-encoded by the builder. Pairs
        // with empty values are dropped.
        return appQueryUri(SymeVexCFApp.getInstance().uriHostWebview, new String[]{"stringdata", "title", "q"}, new String[]{content, title, baseUrl});
    }

    public static Uri stringDataWithBaseUri(String content, String title, URL baseURL) {
        // Same as stringDataUri but keyed "baseUrl"; a null baseURL fails at toString.
        return appQueryUri(SymeVexCFApp.getInstance().uriHostWebview, new String[]{"stringdata", "title", "baseUrl"}, new String[]{content, title, baseURL.toString()});
    }

    public static Uri privacyUri() {
        return appUri("datenschutz.html", null, null);
    }

    public static Uri calendarUri() {
        return pathQueryUri(SymeVexCFApp.getInstance().uriHostFavCalendar, "title", SymeVexCFApp.getInstance().getString(R.string.calendar_text));
    }

    /**
     * The two branches differ only in the arrays; a null title would be dropped by buildUri
     * anyway, so both give the same URI shape.
     */
    public static Uri externalLinkUri(String url, String title) {
        String[] params;
        String[] values;
        if (title != null) {
            params = new String[]{"url", "title"};
            values = new String[]{url, title};
        } else {
            params = new String[]{"url"};
            values = new String[]{url};
        }
        // The host is the VmpSyncAuth host of the app instance.
        return appQueryUri(SymeVexCFApp.getInstance().uriHostVmpSyncAuth, params, values);
    }

    public static Uri linkUri(String url, String title) {
        String[] params;
        String[] values;
        if (title != null) {
            params = new String[]{"url", "title"};
            values = new String[]{url, title};
        } else {
            params = new String[]{"url"};
            values = new String[]{url};
        }
        // The host string here is syncAuthKey of the app instance.
        return appQueryUri(SymeVexCFApp.getInstance().syncAuthKey, params, values);
    }

    public static Uri urlViewerUri(String url) {
        return pathQueryUri(SymeVexCFApp.getInstance().uriHostBrowser, "url", url);
    }

    public static Uri zoomedUri(String page) {
        // zoomEnabled is always "1", so the page opens with zoom on.
        return appUri(page, new String[]{"zoomEnabled"}, new String[]{"1"});
    }

    public static Uri votingUri(String url) {
        return appQueryUri("voting", new String[]{"url"}, new String[]{url});
    }

    public static Uri favoritesUri() {
        return appSchemeUri(SymeVexCFApp.getInstance().uriHostDbscan);
    }

    public static Uri modeUri(String name) {
        return pathQueryUri(SymeVexCFApp.getInstance().uriHostDbscan, "mode", name);
    }

    public static Uri urlOnlyTrackUri(String urlParam, String title) {
        // Passes a null trackUrl, which buildUri leaves out.
        return urlWithTrackUri(urlParam, null, title);
    }

    public static boolean isHttpUrl(String trimmedUrl) {
        // Case-sensitive prefix test; a null argument throws.
        return trimmedUrl.startsWith("http://") || trimmedUrl.startsWith("https://");
    }

    public static Uri localFileUri(String path) {
        // Plain concatenation onto a base ending in "/", so a path with its own leading slash
        // gives a double slash.
        return Uri.parse(localBaseUrl() + path);
    }

    public static String eccPackUri(String query) {
        // urlconfig eccpack_url, where the content sets it, points the app's own update server elsewhere
        PlistParser urlConfig = SymeVexCFApp.getInstance().getUrlConfig();
        String base = urlConfig == null ? null : urlConfig.getStringOrDefault("eccpack_url", null);
        // The configured base is used as is, and query is appended with no separator added.
        if (!TextUtils.isEmpty(base)) {
            return base + query;
        }
        // Without a configured base, the user and password fields of the app instance form the
        // userinfo of a fixed https URL, followed by the query.
        return "https://" + SymeVexCFApp.getInstance().eccPackUser + ":" + SymeVexCFApp.getInstance().eccPackPassword + "@files.example/eccpack/" + query;
    }

    private static String localBaseUrl() {
        // The trailing slash lets relativePath and localPathUri cut the prefix and leave a path
        // with no leading slash.
        return "file://" + StorageManager.INSTANCE.getWebDir(true).getAbsolutePath() + "/";
    }

    /**
     * Same joining as joinParts, but over plain strings: an empty array gives "" and a null array
     * throws.
     */
    public static String joinStrings(String[] ids) {
        StringBuilder builder = new StringBuilder();
        int i = 0;
        while (i < ids.length) {
            builder.append(ids[i]);
            if (i != ids.length - 1) {
                builder.append("\u2028");
            }
            i++;
        }
        return builder.toString();
    }

    public static String joinValues(Collection<String> values) {
        // Collection form of the U+2028 join, used for lists like "types".
        return StringUtils.join("\u2028", values);
    }

    /**
     * Only file: URLs give a name, the last element of their path: file:/x/y/z.png gives "z.png".
     * Other protocols and null give null, and any exception is logged and gives null.
     */
    public static String fileName(URL itemId) {
        try {
            if (itemId == null || !isFileScheme(itemId.getProtocol())) {
                return null;
            }
            return new File(itemId.getFile()).getName();
        } catch (Exception e) {
            AppLogger.error(e);
            return null;
        }
    }

    public static String localPathUri(String url) {
        String localBase = localBaseUrl();
        return (url == null || !url.startsWith(localBase)) ? url : appFileUri(url.substring(localBase.length())).toString();
    }

    public static boolean isFileScheme(String scheme) {
        // Case-insensitive; a null scheme gives false.
        return "file".equalsIgnoreCase(scheme);
    }

    public static boolean isHttpScheme(String scheme) {
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    public static Uri companiesUri() {
        // Uses the favourites host with type=companies.
        return pathQueryUri(SymeVexCFApp.getInstance().uriHostFavorites, "type", "companies");
    }

    public static Uri exhibitorUri(Person exhibitor) {
        // Opens a chat with the person, using the display photo as avatar and no group.
        return chatUri(exhibitor.getId(), exhibitor.getName(), exhibitor.getDisplayPhoto(), null);
    }

    public static Uri identityUri(Uri uri) {
        return uri;
    }

    public static Uri speakerUri(String id) {
        // Both speaker helpers give an id query on the jobs host.
        return idUri(SymeVexCFApp.getInstance().uriHostJobs, id);
    }

    public static Uri speakerDetailUri(String id) {
        return idUri(SymeVexCFApp.getInstance().uriHostJobs, id);
    }

    public static Uri atStandsUri(String[] ids, String title) {
        // Stand ids are joined with U+2028 under "atStand". A null array fails in joinStrings.
        return appQueryUri(SymeVexCFApp.getInstance().uriHostCompanies, new String[]{"atStand", "title"}, new String[]{joinStrings(ids), title});
    }

    public static Uri atStandsForEventUri(String[] ids, String title) {
        return appQueryUri(SymeVexCFApp.getInstance().uriHostTalks, new String[]{"atStand", "title"}, new String[]{joinStrings(ids), title});
    }

    public static Uri spaceDetailUri(String id, String source, String title) {
        // The source argument is sent as "mainId" next to the item's own id.
        return appQueryUri(SymeVexCFApp.getInstance().uriHostCompanies, new String[]{"id", "mainId", "title"}, new String[]{id, source, title});
    }

    public static Uri spaceUri(String id) {
        return idUri(SymeVexCFApp.getInstance().uriHostCompanies, id);
    }

    public static Uri lectureUri(String id) {
        return idUri(SymeVexCFApp.getInstance().uriHostCompanyAppointment, id);
    }

    public static Uri groupUri(String id, String name) {
        return appQueryUri(SymeVexCFApp.getInstance().uriHostThemesTalks, new String[]{"id", "title"}, new String[]{id, name});
    }

    public static Uri offerUri(String id) {
        return idUri(SymeVexCFApp.getInstance().uriHostProducts, id);
    }

    public static Uri eventUri(String id) {
        return idUri(SymeVexCFApp.getInstance().uriHostVehicles, id);
    }

    public static Uri productUri(String id) {
        return idUri(SymeVexCFApp.getInstance().uriHostTalks, id);
    }

    public static Uri searchUri(String searchStr) {
        return pathQueryUri(SymeVexCFApp.getInstance().uriHostDbsearch, "searchStr", searchStr);
    }

    public static Uri searchWithTitleUri(String short1, String titleFull) {
        return appQueryUri(SymeVexCFApp.getInstance().uriHostDbsearch, new String[]{"searchStr", "title"}, new String[]{short1, titleFull});
    }

    public static Uri exhibitUri(String id) {
        return idUri(SymeVexCFApp.getInstance().uriHostCompanyAppointment, id);
    }

    public static Uri appointmentUri(String id) {
        return pathIdUri(SymeVexCFApp.getInstance().uriHostMatchmaking, "appointments", id);
    }

    public static Uri appointmentRequestUri(String id) {
        return pathIdUri(SymeVexCFApp.getInstance().uriHostMatchmaking, "appointment_request", id);
    }

    public static Uri guideUri(String id) {
        return idUri(SymeVexCFApp.getInstance().uriHostMatchmaking, id);
    }

    public static String[] getIds(Uri uri) {
        // Comma-split counterpart of recommendationsUri; a missing or empty parameter gives null.
        String idsParam = uri.getQueryParameter("ids");
        return !TextUtils.isEmpty(idsParam) ? idsParam.split(",") : null;
    }

    public static Uri exhibitorsUri() {
        return appSchemeUri(SymeVexCFApp.getInstance().uriHostCatStart);
    }

    public static Uri listUri() {
        return editOrListUri(SymeVexCFApp.getInstance().uriHostMatchmaking, "list");
    }

    public static Uri editUri(String loginType) {
        Uri uri = editOrListUri(SymeVexCFApp.getInstance().uriHostMatchmaking, "edit");
        // loginType is added only when non-empty, on top of the plain "/edit" path.
        return !TextUtils.isEmpty(loginType) ? uri.buildUpon().appendQueryParameter("loginType", loginType).build() : uri;
    }

    public static Uri calendarWithHeaderUri(String calId, boolean noTitle) {
        // noTitle maps to "1" or "0" under "noHeader"; "0" is a non-empty value, so it is still
        // sent.
        return appQueryUri(SymeVexCFApp.getInstance().uriHostCalendar, new String[]{"title", "id", "noHeader"}, new String[]{SymeVexCFApp.getInstance().getString(R.string.calendar_text), calId, noTitle ? "1" : "0"});
    }

    public static Uri openExhibitorUri(String id, String title) {
        return appQueryUri(SymeVexCFApp.getInstance().uriHostThemesJobs, new String[]{"title", "id"}, new String[]{title, id});
    }

    public static Uri openMapUri(String id, String title) {
        return appQueryUri(SymeVexCFApp.getInstance().uriHostThemesTalks, new String[]{"title", "id"}, new String[]{title, id});
    }

    public static Uri openEventUri(String id, String title) {
        return appQueryUri(SymeVexCFApp.getInstance().uriHostThemesVehicles, new String[]{"title", "id"}, new String[]{title, id});
    }

    public static Uri openLocationUri(String id, String title) {
        return appQueryUri(SymeVexCFApp.getInstance().uriHostThemesProducts, new String[]{"title", "id"}, new String[]{title, id});
    }

    public static Uri pressInfoUri(String id) {
        return idUri(SymeVexCFApp.getInstance().uriHostInfo, id);
    }

    public static Uri standUri(String id) {
        return pathQueryUri(SymeVexCFApp.getInstance().uriHostHall, "stand_id", id);
    }

    public static Uri standReminderUri(String id) {
        return appQueryUri(SymeVexCFApp.getInstance().uriHostTalks, new String[]{"id", "reminder"}, new String[]{id, "1"});
    }

    public static Uri profileUri(String id) {
        return idUri(SymeVexCFApp.getInstance().uriHostBrand, id);
    }

    public static Uri titledItemUri(License licenseInfo) {
        return appQueryUri(SymeVexCFApp.getInstance().uriHostLicenses, new String[]{"id", "title"}, new String[]{licenseInfo.getId(), licenseInfo.getTitle()});
    }

    public static Uri typedItemsUri(String id, String title, PoiItem... items) {
        // With no items joinParts returns null, and the "" put in its place is dropped by
        // buildUri, so the URI then has no "types" parameter.
        String types = joinParts(items);
        return appQueryUri(SymeVexCFApp.getInstance().uriHostHall, new String[]{"id", "title", "types"}, new String[]{id, title, types == null ? "" : types});
    }

    public static Uri urlWithTrackUri(String urlParam, String trackUrl, String title) {
        return appQueryUri(SymeVexCFApp.getInstance().uriHostWebview, new String[]{"title", "url", "trackUrl"}, new String[]{title, urlParam, trackUrl});
    }

    public static Uri pathUri(String artUrl, String s) {
        // Strips the pictures-directory prefix and then one leading slash: picturesDir +
        // "/a/b.jpg" gives "a/b.jpg". That relative path also feeds the trackUrl through
        // appFileUri.
        String picturesPath = StorageManager.INSTANCE.getPicturesDir().getAbsolutePath();
        if (artUrl.startsWith(picturesPath)) {
            artUrl = artUrl.substring(picturesPath.length());
        }
        if (artUrl.startsWith("/")) {
            artUrl = artUrl.substring(1);
        }
        return appQueryUri(SymeVexCFApp.getInstance().uriHostPics, new String[]{"path", "title", "zoomEnabled", "trackUrl"}, new String[]{artUrl, s, "1", appFileUri(artUrl).toString()});
    }

    public static Uri openSpaceUri(String id, String title) {
        return appQueryUri(SymeVexCFApp.getInstance().uriHostThemes, new String[]{"title", "id"}, new String[]{title, id});
    }

    public static Uri zoomTitleUri(String urlParam, String title) {
        // Same as zoomUrlUri with no trackUrl, so only title, url and zoomEnabled are sent.
        return zoomUrlUri(urlParam, null, title);
    }

    public static Uri zoomUrlUri(String urlParam, String trackUrl, String title) {
        return appQueryUri(SymeVexCFApp.getInstance().uriHostWebview, new String[]{"title", "url", "trackUrl", "zoomEnabled"}, new String[]{title, urlParam, trackUrl, "1"});
    }

    public static Uri appSchemeUri(String host) {
        return schemeUri(SymeVexCFApp.getInstance().uriSchema, host);
    }

    public static Uri pathQueryUri(String host, String param, String value) {
        return singleParamUri(SymeVexCFApp.getInstance().uriSchema, host, param, value);
    }

    public static Uri idUri(String host, String id) {
        return pathQueryUri(host, "id", id);
    }

    public static Uri idTypeUri(String id, String type) {
        // Id and type pair on the notes host.
        return appQueryUri(SymeVexCFApp.getInstance().uriHostNotes, new String[]{"id", "type"}, new String[]{id, type});
    }

    public static Uri bookmarkUri(String id, String title) {
        return appQueryUri(SymeVexCFApp.getInstance().uriHostHall, new String[]{"id", "title"}, new String[]{id, title});
    }

    public static Uri cfinderUri(String id, String title) {
        // Same hall URI as bookmarkUri plus showcfinder=1.
        return appQueryUri(SymeVexCFApp.getInstance().uriHostHall, new String[]{"id", "title", "showcfinder"}, new String[]{id, title, "1"});
    }

    public static Uri themedUri(String id, String title, String theme) {
        return appQueryUri(SymeVexCFApp.getInstance().uriHostHall, new String[]{"id", "title", "themeId"}, new String[]{id, title, theme});
    }

    public static Uri favoritesOnlyUri(String id) {
        return appQueryUri(SymeVexCFApp.getInstance().uriHostHall, new String[]{"id", "highFavs"}, new String[]{id, "1"});
    }

    public static Uri favoritesTitleUri(String id, String title) {
        return appQueryUri(SymeVexCFApp.getInstance().uriHostHall, new String[]{"id", "title", "highFavs"}, new String[]{id, title, "1"});
    }

    public static Uri innovationHallUri(String innHall) {
        String[] strArr = new String[2];
        strArr[0] = "innovationHall";
        strArr[1] = "title";
        String[] strArr2 = new String[2];
        strArr2[0] = innHall;
        // "*" stands for the general innovations title; any other hall value is formatted into the
        // per-hall title string.
        strArr2[1] = "*".equals(innHall) ? SymeVexCFApp.getInstance().getApplicationContext().getString(R.string.innovations_text) : SymeVexCFApp.getInstance().getApplicationContext().getString(R.string.ig_innovations_title_hall, new Object[]{innHall});
        return appQueryUri(SymeVexCFApp.getInstance().uriHostProducts, strArr, strArr2);
    }

    public static Uri innovationGuideUri() {
        return appUri("innovation_guide.html", new String[]{"title"}, new String[]{SymeVexCFApp.getInstance().getApplicationContext().getString(R.string.innovations_text)});
    }

    public static Uri appQueryUri(String host, String[] params, String[] values) {
        // Query-only variant on the app scheme, with no path segment.
        return buildQueryUri(SymeVexCFApp.getInstance().uriSchema, host, params, values);
    }

    public static Uri buildQueryUri(String schema, String host, String[] params, String[] values) {
        return buildUri(schema, host, null, params, values);
    }

    public static Uri singleParamUri(String schema, String host, String param, String value) {
        return buildQueryUri(schema, host, new String[]{param}, new String[]{value});
    }

    public static Uri singleParamPathUri(String schema, String host, String path, String param, String value) {
        return buildUri(schema, host, path, new String[]{param}, new String[]{value});
    }

    public static Uri pathOnlyUri(String scheme, String host, String path) {
        return buildUri(scheme, host, path, null, null);
    }

    public static Uri editOrListUri(String host, String path) {
        return pathOnlyUri(SymeVexCFApp.getInstance().uriSchema, host, path);
    }

    public static Uri mainIdUri(String host, String path, String idParam, String idValue) {
        return singleParamPathUri(SymeVexCFApp.getInstance().uriSchema, host, path, idParam, idValue);
    }

    public static Uri pathIdUri(String host, String path, String id) {
        return mainIdUri(host, path, "id", id);
    }

    public static Uri appPathUri(String host, String path, String[] params, String[] values) {
        return buildUri(SymeVexCFApp.getInstance().uriSchema, host, path, params, values);
    }

    public static Uri schemeUri(String schema, String host) {
        // Parsed rather than built, so host text may itself hold a path or query.
        return Uri.parse(schema + "://" + host);
    }

    private static Uri urlReturnUri(String host, String url, String returnUrl) {
        // The third argument is sent as "return".
        return appQueryUri(host, new String[]{"url", "return"}, new String[]{url, returnUrl});
    }

    private static Uri urlTitleReturnUri(String host, String url, String title, String returnUrl) {
        return appQueryUri(host, new String[]{"url", "title", "return"}, new String[]{url, title, returnUrl});
    }

    public static Uri feedbackUri(String urlParam, String title, String returnUrl) {
        return urlTitleReturnUri(SymeVexCFApp.getInstance().uriHostB2cAuth, urlParam, title, returnUrl);
    }

    public static Uri contactUri(String urlParam, String title, String returnUrl) {
        return urlTitleReturnUri(SymeVexCFApp.getInstance().uriHostVmpAttendeeProfileAuth, urlParam, title, returnUrl);
    }

    public static Uri helpUri(String urlParam, String title) {
        return urlReturnUri(SymeVexCFApp.getInstance().uriHostMybookfairAuth, urlParam, title);
    }

    public static Uri notifyUri(String urlParam, String title) {
        return urlReturnUri(SymeVexCFApp.getInstance().uriHostLinkedinAuth, urlParam, title);
    }

    public static Uri buildPlainChatUri(String roomId, String channel, String title, String imageUrl, String avatar) {
        // Passes null for both optional values, so no "call" or "accept" parameters are added.
        return buildChatUri(roomId, channel, title, imageUrl, avatar, null, null);
    }

    public static Uri buildChatUri(String roomId, String channel, String title, String imageUrl, String avatar, String initials, String call) {
        // The base comes from the "chat_url" key of the url config, defaulting to "", in which
        // case the result is a relative URI holding only the query.
        Uri.Builder builder = Uri.parse(SymeVexCFApp.getInstance().getUrlConfig().getString("chat_url", "")).buildUpon();
        builder.appendQueryParameter("name", title);
        builder.appendQueryParameter("initials", imageUrl);
        if (!TextUtils.isEmpty(avatar)) {
            builder.appendQueryParameter("avatar", avatar);
        }
        builder.appendQueryParameter("me", roomId);
        builder.appendQueryParameter("peer", channel);
        builder.appendQueryParameter("appname", SymeVexCFApp.getInstance().appNameBase);
        // "accept" is only appended inside this branch, so it never appears without "call".
        if (!TextUtils.isEmpty(initials)) {
            builder.appendQueryParameter("call", initials);
            if (!TextUtils.isEmpty(call)) {
                builder.appendQueryParameter("accept", call);
            }
        }
        return builder.build();
    }

    public static Uri currentIndexUri() {
        // The stored intro text is parsed as a URI; its path becomes the page and its parameters
        // are copied after isIndex=1.
        Uri uri = Uri.parse(AppSettings.getIntroText());
        Set<String> paramNames = uri.getQueryParameterNames();
        List<String> paramsList = new ArrayList();
        List<String> valuesList = new ArrayList();
        paramsList.add("isIndex");
        valuesList.add("1");
        if (paramNames != null) {
            // Each name is copied with its first value only, so repeated keys collapse to one
            // entry.
            for (String name : paramNames) {
                String value = uri.getQueryParameter(name);
                if (value != null) {
                    paramsList.add(name);
                    valuesList.add(value);
                }
            }
        }
        return appUri(uri.getPath(), paramsList.toArray(new String[paramsList.size()]), valuesList.toArray(new String[valuesList.size()]));
    }

    public static String relativePath(URL url) {
        // Cuts the local base prefix when present: base + "img/a.png" gives "img/a.png". Any other
        // URL is returned in full.
        String baseUrl = localBaseUrl();
        String urlParam = url.toString();
        if (urlParam.startsWith(baseUrl)) {
            return urlParam.substring(baseUrl.length());
        }
        return url.toString();
    }
}
