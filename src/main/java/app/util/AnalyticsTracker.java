/*
 * Routes app usage events to Google Analytics, Matomo and the local EventLogger through one
 * singleton. Public track methods build a category from a fixed prefix or from the item's type,
 * such as "company_view" or "product_photo_add", and pass it to dispatchEvent with an action, a
 * label and an optional value. dispatchEvent sends at once when tracking is enabled or the event
 * is unqueued, and otherwise keeps up to twenty events in a queue that is flushed before the next
 * enabled send. The backend trackers are built on the first send from preferences and app config.
 * init should set the Context before that first send, because initTrackers passes appContext to
 * both SDKs and to EventLogger.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;

import app.api.RouteMapManager;
import app.model2.BaseItem;
import app.model2.FlaggedItem;
import app.model2.Item;
import app.model3.Exhibitable;
import app.model3.Identifiable;
import app.model3.Product;
import app.model3.Vehicle;
import app.exhibitor.Company;
import app.model4.Person;
import app.model.brand.Brand;
import app.pressinfo.PressInfo;
import app.query.ProductItem;
import app.vehicles.NoteItem;
import app.lecture.Appointment;
import app.lecture.Talk;
import app.topics.Topic;
import app.jobs.Job;
import app.license.License;
import app.poi.PoiItem;
import app.review.ReviewTarget;
import app.data.Stand;
import model.TitledEntity;
import app.lookup.RequestFactory;
import app.settings.AppLogger;
import app.database2.EventLogger;
import org.matomo.sdk.Matomo;
import org.matomo.sdk.TrackMe;
import org.matomo.sdk.TrackerBuilder;
import org.matomo.sdk.extra.CustomVariables;
import org.matomo.sdk.extra.TrackHelper;

import java.util.Collection;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

/**
 * This is a wrapper for Google Analytics and Matomo calls.
 */
public final class AnalyticsTracker {

    /**
     * Shared singleton. init replaces it and getInstance creates it on demand, and both methods
     * are synchronized on the class.
     */
    private static AnalyticsTracker instance = null;
    /**
     * Set only by init, and read by initTrackers when it builds the SDK trackers and the
     * EventLogger.
     */
    private static Context appContext = null;
    /**
     * Matomo session timeout in milliseconds: 30 seconds becomes 30000, which initTrackers casts
     * to int.
     */
    private static long sessionTimeout = TimeUnit.SECONDS.toMillis(30);

    private GoogleAnalytics googleAnalytics;
    /**
     * Stays null unless a Google tracking id exists, and sendEvent skips Google while it is null.
     */
    private Tracker gaTracker;
    /**
     * Null unless Matomo has both a URL and a site id. When it is set, customVariables is set with
     * it, and sendEvent relies on that.
     */
    private org.matomo.sdk.Tracker matomoTracker;
    private CustomVariables customVariables;

    /**
     * Upper bound on queued events. When the queue is full the oldest event is dropped to admit
     * the new one, so the twenty-first disabled event evicts the first.
     */
    private final int maxPending = 20;
    /**
     * Events recorded while tracking is disabled, oldest first, which dispatchEvent replays in the
     * same order.
     */
    private LinkedList<PendingEvent> pendingEvents = new LinkedList<>();

    private AnalyticsTracker() {
        // The constructor only logs; the trackers themselves are created later, on the first send.
        if (isEnabled()) {
            AppLogger.info("GA Tracker is enabled");
        }
    }

    // While tracking is disabled, events are queued unless alwaysSend is set.
    private void dispatchEvent(String category, String action, String label, Long value,
                               boolean alwaysSend) {
        // A null action is stored and sent as "-", both for queued and for immediate events. Label
        // and value are replaced by "-" only in the log line.
        String actionString = action != null ? action : "-";
        AppLogger.info("GATracker track: " + category
                + " action: " + actionString
                + " label: " + (label != null ? label : "-")
                + " value: " + (value != null ? value.toString() : "-"));

        boolean enabled = isEnabled();
        if (enabled || alwaysSend) {
            // The queue is replayed only when tracking is enabled. An unqueued event sent while
            // tracking is disabled goes out alone and leaves the queued events waiting. Replaying
            // them before the new event keeps the original order.
            if (enabled && pendingEvents.size() > 0) {
                for (int i = 0; i < pendingEvents.size(); ++i) {
                    PendingEvent event = pendingEvents.get(i);
                    sendEvent(event.getCategory(), event.getAction(), event.getLabel(),
                            event.getValue());
                }
                // Cleared after the loop so the replayed events are not sent again on the next
                // call.
                pendingEvents.clear();
            }

            sendEvent(category, actionString, label, value);
        } else {
            // Dropping the oldest event before adding keeps the queue at no more than maxPending
            // entries.
            if (pendingEvents.size() >= maxPending) {
                // remove oldest...
                pendingEvents.removeFirst();
            }
            pendingEvents.add(new PendingEvent(category, actionString, label, value));
        }
    }

    /**
     * Builds names such as "company_fav_add" from the category that categoryOf derives from the
     * item's type.
     */
    private void trackFavoriteAddedFlagged(FlaggedItem item) {
        trackEvent(joinNameParts(categoryOf(item), "fav") + "_add",
                item.getKey(), item.getTitle(), null);
    }

    private void trackFavoriteAddedExhibitable(Exhibitable item) {
        // An Exhibitable that is not Identifiable is not tracked at all, since no category can be
        // derived for it.
        if (item instanceof Identifiable) {
            trackEvent(joinNameParts(categoryOf((Identifiable) item),
                    "fav") + "_add", item.getKey(), item.getTitle(), null);
        }
    }

    private void trackFavoriteCompletedFlagged(FlaggedItem item) {
        trackEvent(joinNameParts(categoryOf(item), "fav") + "_complete",
                item.getKey(), item.getTitle(), null);
    }

    private void trackFavoriteCompletedExhibitable(Exhibitable item) {
        if (item instanceof Identifiable) {
            trackEvent(joinNameParts(categoryOf((Identifiable) item),
                    "fav") + "_complete", item.getKey(), item.getTitle(), null);
        }
    }

    /**
     * Deletion uses the suffix "_del", for example "product_fav_del".
     */
    private void trackFavoriteDeletedFlagged(FlaggedItem item) {
        trackEvent(joinNameParts(categoryOf(item), "fav") + "_del",
                item.getKey(), item.getTitle(), null);
    }

    private void trackFavoriteDeletedExhibitable(Exhibitable item) {
        if (item instanceof Identifiable) {
            trackEvent(joinNameParts(categoryOf((Identifiable) item), "fav") + "_del",
                    item.getKey(), item.getTitle(), null);
        }
    }

    /**
     * Maps the item's runtime type to a category by instanceof; the first match wins and unmatched
     * types give null. A Product with flag 1 set is reported as "innovation" instead of "product".
     */
    private String categoryOf(Identifiable item) {
        String category;
        if (item instanceof app.model3.Company) {
            category = "company";
        } else if (item instanceof Vehicle) {
            category = "vehicle";
        } else if (item instanceof Product) {
            if (((Product) item).hasFlag(1)) {
                category = "innovation";
            } else {
                category = "product";
            }
        } else if (item instanceof app.model3.Brand) {
            category = "brand";
        } else if (item instanceof app.model3.PressInfo) {
            category = "pressinfo";
        } else {
            category = null;
        }
        return category;
    }

    /**
     * Same mapping for Item types, with more cases. Because instanceof also matches subclasses,
     * the order of the checks decides the result for a type that fits several branches.
     */
    private String categoryOf(Item item) {
        String category;
        if (item instanceof Company) {
            category = "company";
        } else if (item instanceof NoteItem) {
            category = "vehicle";
        } else if (item instanceof ProductItem) {
            if (((ProductItem) item).hasFlag(1)) {
                category = "innovation";
            } else {
                category = "product";
            }
        } else if (item instanceof Appointment) {
            category = "appointment";
        } else if (item instanceof Talk) {
            category = "lecture";
        } else if (item instanceof Person) {
            category = "networker";
        } else if (item instanceof symevex.person.Person) {
            category = "person";
        } else if (item instanceof Brand) {
            category = "brand";
        } else if (item instanceof PressInfo) {
            category = "pressinfo";
        } else if (item instanceof TitledEntity) {
            category = "website";
        } else if (item instanceof Topic) {
            category = "theme";
        } else if (item instanceof Job) {
            category = "job";
        } else if (item instanceof License) {
            category = "license";
        } else if (item instanceof PoiItem) {
            category = "poi";
        } else {
            category = null;
        }
        return category;
    }

    /**
     * Matches the exact class with equals, so a subclass of a listed type gives null. With no
     * instance to inspect, ProductItem always maps to "product" here; the two-argument overload
     * adds the innovation check.
     */
    private String categoryOf(Class itemClass) {
        String category;
        if (itemClass.equals(Company.class)) {
            category = "company";
        } else if (itemClass.equals(NoteItem.class)) {
            category = "vehicle";
        } else if (itemClass.equals(ProductItem.class)) {
            category = "product";
        } else if (itemClass.equals(Talk.class)) {
            category = "lecture";
        } else if (itemClass.equals(Person.class)) {
            category = "networker";
        } else if (itemClass.equals(symevex.person.Person.class)) {
            category = "person";
        } else if (itemClass.equals(Brand.class)) {
            category = "brand";
        } else if (itemClass.equals(PressInfo.class)) {
            category = "pressinfo";
        } else if (itemClass.equals(TitledEntity.class)) {
            category = "website";
        } else if (itemClass.equals(Topic.class)) {
            category = "theme";
        } else if (itemClass.equals(Job.class)) {
            category = "job";
        } else if (itemClass.equals(License.class)) {
            category = "license";
        } else if (itemClass.equals(PoiItem.class)) {
            category = "poi";
        } else if (itemClass.equals(Stand.class)) {
            category = "stand";
        } else if (itemClass.equals(Appointment.class)) {
            category = "appointment";
        } else {
            category = null;
        }
        return category;
    }

    /**
     * For ProductItem, looks the product up by key and returns "innovation" when it has flag 1. A
     * missing product, or any other class, falls back to the class-only mapping; for example Talk
     * gives "lecture".
     */
    private String categoryOf(Class<?> itemClass, String key) {
        if (itemClass.equals(ProductItem.class)) {
            FlaggedItem product = RequestFactory.fetchProduct(key);
            if (product != null && product.hasFlag(1)) {
                return "innovation";
            }
        }
        return categoryOf(itemClass);
    }

    private void initTrackers() {
        if (isMatomoConfigured()) {
            // Matomo is set up only when both a URL and a site id are known.
            matomoTracker = TrackerBuilder.createDefault(getMatomoUrl(), getMatomoSiteId())
                    .build(Matomo.getInstance(appContext));
            matomoTracker.setSessionTimeout((int) sessionTimeout);
            matomoTracker.setDryRunTarget(null);
            // The visitor id is kept in preferences so the same id is reused across launches. The
            // first run stores the SDK's id and later runs restore it.
            String visitorId = SymeVexCFApp.getInstance().getStringPrefs("matomoVisitorId");
            if (visitorId == null) {
                visitorId = matomoTracker.getVisitorId();
                SymeVexCFApp.getInstance().putStringPref("matomoVisitorId", visitorId);
            } else {
                matomoTracker.setVisitorId(visitorId);
            }

            // Custom variable slot 1 carries the app's version name. If the package lookup fails,
            // the variables stay empty but still exist, so sendEvent can still inject them.
            customVariables = new CustomVariables();
            try {
                String pkg = SymeVexCFApp.getInstance().getPackageName();
                PackageInfo pi = SymeVexCFApp
                        .getInstance().getPackageManager().getPackageInfo(pkg, 0);
                customVariables.put(1, "App version", pi.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                // ignore
            }
        }

        // Google's tracker is created independently of Matomo, so either one, both or neither may
        // be active.
        if (hasTrackingId()) {
            googleAnalytics = GoogleAnalytics.getInstance(appContext);
            gaTracker = googleAnalytics.newTracker(getGoogleTrackingId());
        }

        // EventLogger is initialised together with the trackers, before sendEvent logs to it.
        EventLogger.init(appContext);
    }

    private String getGoogleTrackingId() {
        // A preference value overrides the configured id. The config default is an empty string,
        // which hasTrackingId treats as no Google tracking.
        String id = SymeVexCFApp.getInstance().getStringPrefs("customTrackingId");
        if (!TextUtils.isEmpty(id)) {
            return id;
        }

        return SymeVexCFApp.getInstance().getConfig().getString("kgoogleanalytics_id", "");
    }

    /**
     * Gives an empty string when the point or its place is missing, so joined routing labels still
     * form.
     */
    private String locationId(RouteMapManager.NavPoint navPoint) {
        return navPoint != null && navPoint.getPlace() != null ? navPoint.getPlace().getId() : "";
    }

    /**
     * Prefers the place's title, then the point's own title, then an empty string.
     */
    private String locationName(RouteMapManager.NavPoint navPoint) {
        if (navPoint != null) {
            if (navPoint.getPlace() != null) {
                return navPoint.getPlace().getTitle();
            } else if (navPoint.getTitle() != null) {
                return navPoint.getTitle();
            }
        }
        return "";
    }

    private int getMatomoSiteId() {
        // Reads the same preference as getGoogleTrackingId, but uses it only if it parses as an
        // integer; for example "12" gives site id 12. Otherwise the configured matomo_id is used,
        // with -1 as its default.
        String id = SymeVexCFApp.getInstance().getStringPrefs("customTrackingId");
        if (!TextUtils.isEmpty(id)) {
            try {
                return Integer.parseInt(id);
            } catch (Exception ex) {
                // ignore, will fall back to config
            }
        }

        return SymeVexCFApp.getInstance().getConfig().getInt("matomo_id", -1);
    }

    private String getMatomoUrl() {
        String baseUrl = SymeVexCFApp.getInstance().getConfig().getString("matomo_url", "");

        // A base URL ending in "/" gets the tracking endpoint appended, so "base/" becomes
        // "base/piwik.php". Any other value is used as given.
        return baseUrl.endsWith("/") ? baseUrl + "piwik.php" : baseUrl;
    }

    /**
     * Keeps the text after the last slash, minus any query and fragment, so
     * "a/b/page.html?x=1#top" gives "page.html". String.split drops trailing empty parts, so
     * "a/b/" yields "b". Null or empty input gives an empty string.
     */
    private static String lastPathSegment(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }

        String[] components = url.split("/");
        String lastSegment = components[components.length - 1];
        lastSegment = lastSegment.split("\\?")[0];
        return lastSegment.split("\\#")[0];
    }

    /**
     * Call getInstance() to receive an object of this class.
     *
     * @return the tracker, or null if it could not be created
     */

    public static synchronized AnalyticsTracker getInstance() {
        // Creates the singleton lazily. If construction throws, the error is logged and null is
        // returned, so callers must handle null.
        if (instance == null) {
            try {
                instance = new AnalyticsTracker();
            } catch (Exception e) {
                AppLogger.error("GATracker", e);
            }
        }
        return instance;
    }

    public static synchronized void init(Context c) {
        // Drops the old instance's Google tracker before replacing the instance. The new instance
        // starts with no trackers and an empty queue, so events queued in the old one are not
        // carried over.
        if (instance != null && instance.googleAnalytics != null && instance.gaTracker != null) {
            instance.gaTracker = null;
        }
        appContext = c;
        instance = new AnalyticsTracker();
    }

    /**
     * This method will assemble the arguments and will send it to Google Analytics and Matomo.
     *
     * @param category Category
     * @param action   Action thou wishes to attach to this
     * @param label    Some more details
     * @param val      Optional number attached to the event
     */
    private void sendEvent(String category, String action, String label, Long val) {
        // The trackers are built on the first send after construction. While neither backend is
        // configured, this check runs initTrackers again on every send.
        if (gaTracker == null && matomoTracker == null) {
            initTrackers();
        }
        if (gaTracker != null) {
            // Google receives the action as given, and the label and value are added only when
            // present.
            HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder(category, action);
            if (label != null) {
                builder.setLabel(label);
            }
            if (val != null) {
                builder.setValue(val);
            }
            gaTracker.send(builder.build());
        }
        if (matomoTracker != null) {
            // Matomo receives the label as the event name and the value as a float.
            // customVariables is non-null here because it is created together with matomoTracker.
            TrackHelper.EventBuilder builder = TrackHelper.track().event(category, action);
            if (label != null) {
                builder.name(label);
            }
            if (val != null) {
                builder.value(val.floatValue());
            }
            TrackMe event = builder.build();
            customVariables.injectVariables(event);
            matomoTracker.track(event);
        }

        // Each sent event is also logged locally, whether or not any backend tracker exists.
        EventLogger.logEvent(category, action, label, val);
    }

    public void trackView(BaseItem item) {
        // For example, a Talk with key K is tracked as category "lecture_view", with K as the
        // action and its title as the label.
        trackEvent(joinNameParts(categoryOf(item), "view"), item.getKey(), item.getTitle(), null);
    }

    @Deprecated
    public void trackView(Identifiable item) {
        trackEvent(joinNameParts(categoryOf(item),
                "view"), item.getKey(), item.getTitle(), null);
    }

    public void trackUrlView(String url, String title) {
        // The URL to report is chosen in this order: the trackUrl query parameter, then the url
        // parameter, then the full URL itself. For "page?url=X", X is reported.
        final Uri uri = Uri.parse(url);
        final String customTrackId = uri.getQueryParameter("trackUrl");
        if (TextUtils.isEmpty(customTrackId)) {
            String fallbackUrl = uri.getQueryParameter("url");

            if (!TextUtils.isEmpty(fallbackUrl)) {
                url = fallbackUrl;
            }
        } else {
            url = customTrackId;
        }
        trackEvent(joinNameParts("url", "view"), url, title, null);
    }

    public void trackWifiConnect(String ssid, boolean connected) {
        // The SSID is the action and the connection state becomes value 1 or 0.
        trackEvent(joinNameParts("wifi", "connect"), ssid, null, (long) (connected ? 1 : 0));
    }

    public void trackExport(FlaggedItem item) {
        trackEvent(joinNameParts(categoryOf(item),
                "export"), item.getKey(), item.getTitle(), null);
    }

    @Deprecated
    public void trackExport(Identifiable item) {
        trackEvent(joinNameParts(categoryOf(item),
                "export"), item.getKey(), item.getTitle(), null);
    }

    public void trackFavoriteChange(FlaggedItem item, Integer flag) {
        // The bits are checked in the order 2, 4, 8 and only the first one set is tracked, so flag
        // 6 records a deletion only. A flag with none of these bits tracks nothing. The Integer is
        // unboxed, so it must not be null.
        if ((flag & 2) != 0) {
            trackFavoriteDeletedFlagged(item);
        } else {
            if ((flag & 4) != 0) {
                trackFavoriteAddedFlagged(item);
            } else {
                if ((flag & 8) != 0) {
                    trackFavoriteCompletedFlagged(item);
                }
            }
        }
    }

    public void trackFavoriteChange(Exhibitable item, Integer flag) {
        // Uses the same bit priority as the FlaggedItem overload.
        if ((flag & 2) != 0) {
            trackFavoriteDeletedExhibitable(item);
        } else {
            if ((flag & 4) != 0) {
                trackFavoriteAddedExhibitable(item);
            } else {
                if ((flag & 8) != 0) {
                    trackFavoriteCompletedExhibitable(item);
                }
            }
        }
    }

    public void trackFound(Item item, String furtherDetails) {
        // A TitledEntity is reported as "website_found" using the last path segment of its entity
        // id. Other items report their key followed by the details in parentheses, for example
        // "K(details)".
        if (item instanceof TitledEntity) {
            TitledEntity webPage = (TitledEntity) item;
            trackWebsiteFound(webPage.getEntityId(), webPage.getTitle(), furtherDetails);
        } else {
            trackEvent(joinNameParts(categoryOf(item),
                    "found"), item.getKey() + "(" + furtherDetails + ")", item.getTitle(), null);
        }
    }

    public void trackQrShare(long serverSetId, String serverReferenceSetName) {
        trackEvent(joinNameParts("qrcode",
                "share"), String.valueOf(serverSetId), serverReferenceSetName, null);
    }

    public void trackQrShareEdit(long serverSetId, String serverReferenceSetName) {
        // The nested joins produce the category "qrcode_share_edit".
        trackEvent(joinNameParts("qrcode",
                        joinNameParts("share", "edit")), String.valueOf(serverSetId),
                serverReferenceSetName, null);
    }

    public void trackInnovationUnlock(String key, String name, long timeThreshold) {
        trackEvent(joinNameParts("innovation", "unlock"), key, name, timeThreshold);
    }

    public void trackInterests(Collection<String> selectedInterests) {
        // One event with no action marks the selection itself. It is followed by one event per
        // selected interest, with that interest id as the action. A null collection sends only the
        // first event.
        trackEvent("interests", null, null, null);
        if (selectedInterests != null) {
            for (String interestId : selectedInterests) {
                trackEvent("interests", interestId, null, null);
            }
        }
    }

    public void trackScan(BaseItem item) {
        // Uses the item id, not the key, as the action.
        trackEvent(joinNameParts(categoryOf(item),
                "scan"), item.getId(), item.getTitle(), null);
    }

    public boolean isEnabled() {
        // Tracking needs the user preference, which defaults to false, plus at least one backend
        // with an id.
        boolean trackingEnabled = SymeVexCFApp.getInstance().getPrefs()
                .getBoolean("googleAnalyticsEnabled", false);
        boolean hasId = hasTrackingId();
        boolean matomo = isMatomoConfigured();
        return trackingEnabled && (hasId || matomo);
    }

    public void trackComment(BaseItem item, String comment) {
        // Sent even when tracking is disabled, bypassing the queue, with the comment text as the
        // label.
        trackEventUnqueued(joinNameParts(categoryOf(item),
                "comment"), item.getId(), comment, null);
    }

    public void trackReview(ReviewTarget target, BaseItem item, long score) {
        // The action joins the item and target ids, for example "5_9", and the score becomes the
        // numeric value. This event is also sent while tracking is disabled.
        trackEventUnqueued(joinNameParts(categoryOf(item),
                "review"), item.getId() + "_" + target.getId(), item.getId(), score);
    }

    private void trackEvent(String category, String action, String label, Long val) {
        dispatchEvent(category, action, label, val, false);
    }

    private void trackEventUnqueued(String category, String action, String label, Long val) {
        dispatchEvent(category, action, label, val, true);
    }

    private String joinNameParts(String prefix, String name) {
        return prefix + "_" + name;
    }

    // TICKET
    public void trackTicketScan(String ticketId, String ticketType) {
        trackEvent(joinNameParts("ticket",
                "scan"), ticketId, ticketType, null);
    }

    // WEBSITE
    public void trackWebsiteView(String url, String title) {
        // Only the last path segment is reported, so pages on different hosts with the same file
        // name share one action.
        trackEvent(joinNameParts("website", "view"), lastPathSegment(url), title, null);
    }

    // NOTE
    public void trackNoteEdit(Class<?> itemClass, String key, String title) {
        // The category is resolved from the class and the key, so a flagged product gives
        // "innovation_note_edit".
        trackEvent(joinNameParts(categoryOf(itemClass, key),
                "note") + "_edit", key, title, null);
    }

    // PHOTO
    public void trackPhotoAdd(Class<?> itemClass, String key, String title) {
        trackEvent(joinNameParts(categoryOf(itemClass, key),
                "photo") + "_add", key, title, null);
    }

    public void trackPhotoDelete(Class<?> itemClass, String key, String title) {
        trackEvent(joinNameParts(categoryOf(itemClass, key),
                "photo") + "_del", key, title, null);
    }

    public void trackSearchFailed(String query) {
        // The category becomes "app_search_failed", with the query as the action.
        trackEvent(joinNameParts(joinNameParts("app", "search"),
                "failed"), query, null, null);
    }

    public void trackTakeover(int previousFavoriteCount, int companyCount) {
        // The label shows the count over the total, so 3 of 10 gives "3/10", while the value
        // carries the 3 alone.
        trackEvent(joinNameParts(joinNameParts("company", "fav"),
                "takeover"), null, Integer.toString(previousFavoriteCount)
                + "/" + Integer.toString(companyCount), (long) previousFavoriteCount);
    }

    public void trackWebsiteFound(String url, String title, String furtherDetails) {
        trackEvent(joinNameParts("website", "found"), lastPathSegment(url)
                + "(" + furtherDetails + ")", title, null);
    }

    public void trackGeofencingClick(String id, String title) {
        trackEvent(joinNameParts("geofencing", "click"), id, title, null);
    }

    public void trackGeofencingView(String id) {
        trackEvent(joinNameParts("geofencing", "view"), id, null, null);
    }

    public void trackInterstitialClick(String url) {
        trackEvent(joinNameParts("interstitial", "click"), url, null, null);
    }

    public void trackInterstitialView(String url) {
        trackEvent(joinNameParts("interstitial", "view"), url, null, null);
    }

    public void trackList(Class<?> itemClass) {
        // Uses the exact-class mapping; for example Job.class gives "job_list".
        trackEvent(joinNameParts(categoryOf(itemClass), "list"), null, null, null);
    }

    public void trackPushLocalClick(String message, String uri) {
        trackEvent(joinNameParts("push_local", "click"), message, uri, null);
    }

    public void trackPushLocalView(String message) {
        trackEvent(joinNameParts("push_local", "view"), message, null, null);
    }

    public void trackMapLocation(RouteMapManager.NavPoint item) {
        // The action is the location's name and the label is its id.
        trackEvent(joinNameParts("map", "location"), locationName(item), locationId(item), null);
    }

    public void trackMapView(String url) {
        trackEvent(joinNameParts("map", "view"), url, null, null);
    }

    public void trackMatchmakingLogin(String userId) {
        trackEvent(joinNameParts("matchmaking", "login"), userId, null, null);
    }

    public void trackOverlayView(String url) {
        trackEvent(joinNameParts("overlay", "view"), url, null, null);
    }

    public void trackPushPermission(boolean granted) {
        trackEvent(joinNameParts("push", "permission"), null, null, granted ? 1L : 0L);
    }

    public void trackQrScan(String url, String id) {
        trackEvent(joinNameParts("qrcode", "scan"), url, id, null);
    }

    public boolean hasTrackingId() {
        // True when either the preference or the config supplies a non-empty id.
        return getGoogleTrackingId().length() != 0;
    }

    public void trackQuicklinkClick(String message) {
        trackEvent(joinNameParts("quicklink", "click"), message, "", null);
    }

    public boolean isMatomoConfigured() {
        // Needs both a URL and a non-negative site id; the -1 default means no site id.
        return !TextUtils.isEmpty(getMatomoUrl()) && getMatomoSiteId() >= 0;
    }

    public void trackReminderView(Talk talk) {
        trackEvent(joinNameParts("reminder", "view"), talk.getId(), talk.getTitle(), null);
    }

    public void trackPushRemoteClick(String url, String title) {
        trackEvent(joinNameParts("push_remote", "click"), url, title, null);
    }

    public void trackPushRemoteView(String url) {
        trackEvent(joinNameParts("push_remote", "view"), url, null, null);
    }

    public void trackRoundtrip(int plannerIndex, String queryAddr, long dist) {
        // The action is the planner index as text and the value is the distance.
        trackEvent(joinNameParts("map", "roundtrip"),
                Integer.toString(plannerIndex), queryAddr, dist);
    }

    public void trackRouting(RouteMapManager.NavPoint lastLocation,
                             RouteMapManager.NavPoint navPoint) {
        // The names and ids of start and destination are joined with "|", so a missing start gives
        // "|B".
        String action = locationName(lastLocation) + "|" + locationName(navPoint);
        String label = locationId(lastLocation) + "|" + locationId(navPoint);

        trackEvent(joinNameParts("map", "routing"), action, label, null);
    }

    public void trackBannerClick(String title, String url) {
        trackEvent(joinNameParts("banner", "click"), title, url, null);
    }

    public void trackRssClick(String url) {
        trackEvent(joinNameParts("rss", "click"), url, null, null);
    }

    public void trackBannerView(String title, String url) {
        trackEvent(joinNameParts("banner", "view"), title, url, null);
    }

    public void trackRssView(String url) {
        trackEvent(joinNameParts("rss", "view"), url, null, null);
    }

    public void trackBeaconClick(String msg, String identifier) {
        trackEvent(joinNameParts("beacon", "click"), msg, identifier, null);
    }

    public void trackAppSearch(String query) {
        trackEvent(joinNameParts("app", "search"), query, null, null);
    }

    public void trackBeaconView(String msg, String identifier) {
        trackEvent(joinNameParts("beacon", "view"), msg, identifier, null);
    }

    public void trackAppSearchDetail(String action, String label) {
        trackEvent(joinNameParts("app", "search"), action, label, null);
    }

    public void trackBeaconPermission(boolean value) {
        trackEvent(joinNameParts("beacon", "permission"), null, null, value ? 1L : 0L);
    }

    public void trackSplashView(String value) {
        trackEvent(joinNameParts("splash", "view"), value, null, null);
    }

    public void trackCalendarExport(String value, String msg) {
        trackEvent(joinNameParts("calendar", "export"), value, msg, null);
    }

    public void trackThemeView(String id, String title) {
        trackEvent(joinNameParts("theme", "view"), id, title, null);
    }

    /**
     * Holds one queued event. As a non-static inner class, each instance keeps a reference to its
     * tracker.
     */
    private class PendingEvent {

        private String category;
        private String action;
        private String label;
        private Long value;

        PendingEvent(String cat, String act, String lab, Long val) {
            this.category = cat;
            this.action = act;
            this.label = lab;
            this.value = val;
        }

        public String getAction() {
            return action;
        }

        public String getCategory() {
            return category;
        }

        public String getLabel() {
            return label;
        }

        public Long getValue() {
            return value;
        }
    }

}
