/*
 * Application object that sets up and holds state shared across the whole app. At onCreate,
 * initApp records the singleton, wraps the crash handler, reads the URI host names from string
 * resources, opens the private SharedPreferences and sizes the bitmap cache and worker pool. It
 * also picks a storage location. loadConfigs later reads the plist files and derives the update
 * and sync URLs from them, so the config getters return null until it has run. loadFeatureFlags
 * counts rows in the SQL tables to set the has* flags. The preference helpers lock on this
 * instance, and the suffixed variants tie keys to the app version.
 */
package de.teldatix.android.eyeguidecf;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.Toast;

import app.base.BaseApplication;

import app.query.ProductItem;

import app.data.Stand2;

import app.database.SqlBuilder;
import app.database.SqlDatabase;

import app.lecture.Talk;

import app.bitmap.BitmapCache;

import app.feed.CacheTarget;

import app.lookup.RequestFactory;

import app.matchmaking2.ApiBase;
import app.matchmaking2.UserApi;

import app.model.brand.Brand;

import app.jobs.Job;

import app.model4.UserProfile;

import app.pressinfo.PressInfo;

import app.exhibitor.FirmListQuery;

import app.resource.Resource;

import app.settings.AppLogger;
import app.settings.AppSettings;

import app.util.AppUtils;
import app.util.AnalyticsTracker;
import app.util.FontUtils;
import app.util.PermissionHelper;
import app.util.PlistParser;
import app.util.PushHelper;

import beacon.BeaconManager;

import app.review.ReviewTarget;

import app.vehicles.NoteItem;

import app.license.License;

import symevex.person.Person;

import androidx.core.content.ContextCompat;

import app.poi.PoiItem;

import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.bauma16.R;
import de.teldatix.android.eyeguidecf.content.ContentSyncManager;
import de.teldatix.android.eyeguidecf.content.TimedNotificationManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipException;

/**
 * Most public String fields are filled once in initApp or loadConfigs and then read directly by
 * other classes, so they hold null until those steps have run.
 */
final public class SymeVexCFApp extends BaseApplication {
    /**
     * The uriHost* values come from string resources and are the host parts of in-app URIs. The
     * fields with initializers are fixed keys. hallStandSeparator defaults to a non-breaking space
     * until loadConfigs reads it from config.plist.
     */
    public String uriSchema,
            uriHostCompanies, uriHostThemes, uriHostThemesCompanies,
            uriHostThemesTalks, uriHostThemesProducts, uriHostThemesVehicles,
            uriHostThemesJobs, uriHostTalks, uriHostCompanyAppointment,
            uriHostHall, uriHostProducts, uriHostVehicles, uriHostJobs,
            uriHostLicenses, uriHostPerson, uriHostAbstracts, uriHostDbsearch, uriHostNotes,
            uriHostWebview, uriHostWebdata, uriHostBrowser, uriHostWifi,
            uriHostLinkedinAuth, uriHostMybookfairAuth, uriHostVmpSyncAuth,
            uriHostVmpAttendeeProfileAuth, uriHostB2cAuth, uriHostFavorites,
            uriHostFavoritesSync, uriHostArview, uriHostRssReader,
            uriHostCatStart, uriHostHandshake, uriHostDbscan,
            uriHostImage, uriHostSettings, uriHostOverview, uriHostCalendar,
            uriHostFavCalendar, uriHostBrand, uriHostInfo, uriHostSwitchtab,
            uriHostFavExport, uriHostPics, uriHostVideoIncomingCall,
            uriHostMatchmaking,
            uriHostSimpleRedirect, uriHostRecommendations, uriHostNavDialog, uriHostVoting, uriHostSelfie,
            htmlFavoritesHost, listHost, fullWidthHost, singlePaneHost, homeHost,
            eccPackUser, eccPackPassword,
            vmpKey = "vmp",
            chatKey = "chat", trackKey = "track", videoCallKey = "video_call",
            videoHangupKey = "video_hangup",
            syncAuthKey = "syncauth",
            keyA,
            keyB,
            appPackageName, appName, appNameBase, appPushName, checkUrl, downloadUrl,
            hallStandSeparator = "\u00A0", aliasName;
    /**
     * Written by setAppPushName and read back by getCurrentTag.
     */
    private String currentTag;
    /**
     * True when checkUrl came from preferences or a URI parameter rather than from
     * urlconfig.plist.
     */
    private boolean checkUrlFromPrefs;
    /**
     * Set only by loadFeatureFlags, from row counts in the content database; all of them are false
     * until it runs.
     */
    private boolean hasTalks, hasStands, hasTalkColors, hasRatings, hasProducts,
            hasProductStandRelations, hasVehicles, hasBrands, hasJobs, hasLicenses, hasPersons,
            hasPressInfos, hasExternalResources, hasCompanyList, hasNews;

    /**
     * Set to false in initApp; this class never sets it to true.
     */
    public boolean loaded;

    // special action
    public final String exportCalendarAction = "exportCalendar",
            feedbackAction = "feedback", introAction = "intro",
            votingAction = "voting", ticketAction = "ticket",
            recommendationsAction = "recommendations", navDialogAction = "navDialog",
            selfieAction = "selfie"
            , hc1Action = "hc1";

    /**
     * Fixed pool of one thread per core with an unbounded queue, so extra tasks wait instead of
     * adding threads.
     */
    private ThreadPoolExecutor threadPool;
    private BitmapCache bitmapCache;
    private ContentSyncManager contentCache;
    private PlistParser config, uiCustomConfig, urlConfig, extraConfig, beaconConfig, pushConfig;
    private SharedPreferences prefs;
    public static boolean initFlag;
    /**
     * Assigned in initApp and returned by getInstance; it stays null until onCreate has run.
     */
    private static SymeVexCFApp instance = null;
    /**
     * 0, 5, 10 or 15 as heap pressure rises, or -1 if the last measurement threw; updated only by
     * updateMemoryLevel.
     */
    private int memoryLevel = 0;

    /**
     * Receiver registered by an activity through setActivityCallback; this class only stores it
     * and hands it back.
     */
    private EgcfFragmentActivity.ShutdownReceiver activityCallback;
    private final String nbspLabel = "\u00A0";

    /**
     * Synchronized static accessor, so it locks on the class, not on the instance the other
     * helpers lock on.
     */
    static public synchronized SymeVexCFApp getInstance() {
        return instance;
    }

    /**
     * Reads a URL template from urlconfig.plist and fills in the app base name. It returns null
     * when the key is missing or empty. Needs loadConfigs to have run, or getUrlConfig returns
     * null.
     */
    private String getConfigUrl(String key) {
        PlistParser pp = getUrlConfig();
        String url = pp.getString(key);
        return replaceBaseName(url);
    }

    /**
     * Fills the placeholders of a sync URL template and stores the result in AppConstants.baseUrl.
     * A null argument falls back to kwebtours_url from urlconfig.plist. An empty URL leaves
     * baseUrl unchanged.
     */
    private void applySyncUrl(String url) {
        PlistParser urlConfig = getUrlConfig();

        // loadConfigs passes null here to get the configured default, while applyUriParameters
        // passes a URI override.
        if (url == null)
            url = (String) urlConfig.get("kwebtours_url");

        if (!TextUtils.isEmpty(url)) {
            final ContentResolver resolver = getApplicationContext().getContentResolver();
            String androidID = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
            // If encoding fails the error is logged and the raw ANDROID_ID is substituted as is.
            try {
                androidID = URLEncoder.encode(androidID, "UTF-8");
            } catch (Exception e) {
                AppLogger.error(e);
            }

            try {
                // The credentials placeholder is always replaced with an empty string. appNameBase
                // must already be set by loadConfigs, or String.replace gets a null replacement.
                url = url.replace("$(NFM_CREDENTIALS)", "");

                url = url.replace("$(APP_NAME)", appNameBase);

                // For example, a template "…/$(APP_NAME)/$(LANGUAGE)" with appNameBase "fair" and
                // language "de" becomes "…/fair/de".
                url = url.replace(
                        "$(LANGUAGE)",
                        AppSettings.getCurrentLanguage());
                // Manufacturer and model are URL-encoded together with a space between them,
                // because model names can contain spaces and symbols.
                url = url.replace("$(DEVICE_MODEL)",
                        URLEncoder.encode(Build.MANUFACTURER + " "
                                + Build.MODEL, "utf-8"));
                url = url.replace("$(DEVICE_UID)", androidID);

                // Only a fully substituted URL reaches baseUrl; an encoding failure skips this
                // assignment and keeps the previous value.
                AppConstants.baseUrl = url;
            } catch (UnsupportedEncodingException ex) {
                AppLogger.error(ex);
            }
        }
    }

    /**
     * Picks the update check and download URLs. A value left in preferences wins and is removed as
     * it is read, so it applies to one load only. Otherwise the value comes from urlconfig.plist.
     */
    private void loadUpdateUrls() {
        checkUrl = null;
        downloadUrl = null;
        if (prefs != null) {
            if (prefs.contains("kcheck_url")) {
                checkUrl = prefs.getString("kcheck_url", null);
                // Removing the key makes the override one-shot; applyUriParameters writes it back
                // when a URI sets it again.
                prefs.edit().remove("kcheck_url").apply();
                checkUrlFromPrefs = true;

            }
            if (prefs.contains("kdownload_url")) {
                downloadUrl = prefs.getString("kdownload_url", null);
                prefs.edit().remove("kdownload_url").apply();
            }
        }
        // Fallback to the bundled config; urlConfig must already be loaded, which loadConfigs
        // ensures by reading it first.
        if (checkUrl == null) {
            checkUrl = (String) urlConfig.get("kcheck_url");
            checkUrlFromPrefs = false;
        }
        if (downloadUrl == null) {
            downloadUrl = (String) urlConfig.get("kdownload_url");
        }
    }

    /**
     * Chooses where StorageManager keeps its files on first run, based on free space, and stores
     * the choice as the enum ordinal under "storageLocation". Later runs reuse the stored choice,
     * so files stay where they were first put.
     */
    private void initStorageLocation() {
        int stringIndex = getIntSafe("storageLocation", -1);
        StorageManager.StorageLocation storageLocation;
        // -1 is the default passed to getIntSafe, meaning nothing is stored yet.
        if (stringIndex == -1) {
            final File files = getFilesDir();
            long internalStorage = new File(files.getAbsoluteFile().toString()).getFreeSpace();
            File externalFiles = getExternalFilesDir(null);
            long externalStorage = externalFiles != null
                    ? new File(externalFiles.toString()).getFreeSpace()
                    : 0L;

            // More than 1 GiB free inside, or no usable external storage (a null dir counts as 0
            // bytes), keeps everything internal.
            if (internalStorage > 1024 * 1024 * 1024 || externalStorage == 0) {
                storageLocation = StorageManager.StorageLocation.SL_ALL_INTERNAL;
            } else if (internalStorage > 100 * 1024 * 1024 || internalStorage > externalStorage) {
                storageLocation = StorageManager.StorageLocation.SL_DATA_INTERNAL;
            } else {
                storageLocation = StorageManager.StorageLocation.SL_ALL_EXTERNAL;
            }

            AppLogger.info("Setting storage location to: " + storageLocation.toString());

            // The ordinal is stored, so reordering StorageLocation constants would remap locations
            // already saved on devices.
            putIntPref("storageLocation", storageLocation.ordinal());
        } else {
            // Indexes values() by the stored number; a value outside the enum's range would throw
            // here.
            storageLocation = StorageManager.StorageLocation.values()[stringIndex];
            AppLogger.info("Storage location is: " + storageLocation);
        }

        StorageManager.INSTANCE.setStorageLocation(storageLocation);
    }

    /**
     * Builds "select count from <table>" for one entity class, using the class-to-table mapping in
     * the chain below, and reports whether the table holds any rows.
     */
    private boolean hasRecords(Class type) {
        SqlBuilder sqlBuilder = new SqlBuilder().select().count().from();
        if (type == Talk.class) {
            sqlBuilder.appendToken("VORTRAEGE");
        } else if (type == ReviewTarget.class) {
            sqlBuilder.appendToken("BEWERTUNGEN");
        } else if (type == ProductItem.class) {
            sqlBuilder.appendToken("PRODUKTE");
        } else if (type == NoteItem.class) {
            sqlBuilder.appendToken("FAHRZEUGE");
        } else if (type == Brand.class) {
            sqlBuilder.appendToken("MARKEN");
        } else if (type == Job.class) {
            sqlBuilder.appendToken("JOBS");
        } else if (type == License.class) {
            sqlBuilder.appendToken("LIZENZEN");
        } else if (type == Person.class) {
            sqlBuilder.appendToken("PERSONEN");
        } else if (type == PressInfo.class) {
            sqlBuilder.appendToken("PRESSEINFOS");
        } else if (type == Resource.class) {
            sqlBuilder.appendToken("EXTERNE_RESSOURCEN");
        } else if (type == Stand2.class) {
            sqlBuilder.appendToken("STAENDE");
        }

        // Passes null as the query arguments; the result is true only when the count is above
        // zero.
        return SqlDatabase.getInstance().queryLong(sqlBuilder.toString(), null) > 0;
    }

    /**
     * Same count query as hasRecords but for a table named directly, used for tables without an
     * entity class such as relation tables.
     */
    private boolean hasRecordsForTable(String table) {
        SqlBuilder sqlBuilder = new SqlBuilder().select().count().from().appendToken(table);

        return SqlDatabase.getInstance().queryLong(sqlBuilder.toString(), null) > 0;
    }

    /**
     * Classifies heap pressure by the ratio of the maximum heap to the memory in use. Example: 256
     * MB max with 64 MB used gives 4.0, which is under 7.0, so the level is 10 and isLowMemory
     * reports true.
     */
    synchronized private void updateMemoryLevel() {
        try {
            Runtime rt = Runtime.getRuntime();
            float maxMem = (float) rt.maxMemory();
            float usedMem = (float) (rt.totalMemory() - rt.freeMemory());
            // Despite the name this is a ratio, not a percent: smaller values mean less headroom.
            // With float division, zero used memory yields Infinity and level 0 instead of an
            // exception.
            float pctfree = (maxMem / usedMem);
            if (pctfree < 2.0) {
                memoryLevel = 15;
            } else if (pctfree < 7.0) {
                memoryLevel = 10;
            } else if (pctfree < 15.0) {
                memoryLevel = 5;
            } else {
                memoryLevel = 0;
            }
        } catch (Exception e) {
            // -1 marks a failed measurement; isLowMemory treats it as not low.
            memoryLevel = -1;
        }
    }

    /**
     * True when at least one talk row has a FARBE value that is not null; loadFeatureFlags asks
     * this only when talks exist.
     */
    private boolean hasTalkColorData() {
        SqlBuilder sqlBuilder = new SqlBuilder().select().count().from().appendToken("VORTRAEGE").whereClause().not().whereIs("VORTRAEGE", "FARBE", "null");

        return SqlDatabase.getInstance().queryLong(sqlBuilder.toString(), null) > 0;
    }

    /**
     * Reads and parses a plist from StorageManager's storage. It returns null when the file is
     * missing, and then the required flag only picks whether the miss is logged as an error or as
     * info. Parse and read errors propagate to the caller.
     */
    private PlistParser readConfig(String filename, boolean optional,
                                   boolean required) throws Exception {
        PlistParser pp = null;
        String plist;
        StorageManager sm = StorageManager.INSTANCE;
        File file = sm.getFile(filename, false, optional);
        // A missing file is not an error here; callers must handle the null result themselves.
        if (file.exists() == false) {
            String errMsg = "config file " + file.getAbsolutePath()
                    + " does not exist.";
            if (required) {
                AppLogger.error(errMsg);
            } else {
                AppLogger.info(errMsg);
            }
        } else {
            AppLogger.info("reading config file " + filename);
            pp = new PlistParser();
            plist = sm.readText(file);
            pp.parse(plist, true);
            AppLogger.info("config file read: " + filename);
        }

        return pp;
    }

    /**
     * One-time setup called from onCreate. The singleton is set first so that code running later
     * in this method can already use getInstance. It then sets up preferences, the caches, the
     * thread pool and storage, and loads the fonts.
     */
    private void initApp() {
        instance = this;
        // The previous handler is captured before replacing it, so the crash can still be passed
        // on after logging.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread
                .getDefaultUncaughtExceptionHandler();

        // Setup handler for uncaught exceptions.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                AppLogger.error(ex);
                AppSettings.setCrashOccurred(true);
                // Delegating keeps the platform's normal crash handling; the crash flag is set
                // before it because the process usually ends inside this call.
                defaultHandler.uncaughtException(thread, ex);
            }
        });

        uriSchema = getString(R.string.uri_schema);
        uriHostCompanies = getString(R.string.uri_host_companies);

        uriHostThemes = getString(R.string.uri_host_themes);
        uriHostThemesCompanies = getString(R.string.uri_host_themes_companies);
        uriHostThemesTalks = getString(R.string.uri_host_themes_talks);
        uriHostThemesProducts = getString(R.string.uri_host_themes_products);
        uriHostThemesVehicles = getString(R.string.uri_host_themes_vehicles);
        uriHostThemesJobs = getString(R.string.uri_host_themes_jobs);

        uriHostTalks = getString(R.string.uri_host_talks);

        uriHostCompanyAppointment = getString(R.string.uri_host_company_appointment);
        uriHostHall = getString(R.string.uri_host_hall);
        uriHostProducts = getString(R.string.uri_host_products);
        uriHostVehicles = getString(R.string.uri_host_vehicles);
        uriHostJobs = getString(R.string.uri_host_jobs);
        uriHostLicenses = getString(R.string.uri_host_licenses);
        uriHostPerson = getString(R.string.uri_host_person);
        uriHostAbstracts = getString(R.string.uri_host_abstracts);
        uriHostDbsearch = getString(R.string.uri_host_dbsearch);
        uriHostNotes = getString(R.string.uri_host_notes);
        uriHostWebview = getString(R.string.uri_host_webview);
        uriHostWebdata = getString(R.string.uri_host_webdata);
        uriHostBrowser = getString(R.string.uri_host_browser);
        uriHostWifi = getString(R.string.uri_host_wifi);
        uriHostLinkedinAuth = getString(R.string.uri_host_linkedin_auth);
        uriHostMybookfairAuth = getString(R.string.uri_host_mybookfair_auth);
        uriHostVmpSyncAuth = getString(R.string.uri_host_vmp_sync_auth);
        uriHostVmpAttendeeProfileAuth = getString(R.string.uri_host_vmp_attendee_profile_auth);
        uriHostB2cAuth = getString(R.string.uri_host_b2c_auth);
        uriHostFavorites = getString(R.string.uri_host_favorites);
        uriHostFavoritesSync = getString(R.string.uri_host_favorites_sync);
        uriHostArview = getString(R.string.uri_host_arview);
        uriHostRssReader = getString(R.string.uri_host_rss_reader);
        uriHostCatStart = getString(R.string.uri_host_cat_start);
        uriHostHandshake = getString(R.string.uri_host_handshake);
        uriHostDbscan = getString(R.string.uri_host_dbscan);
        uriHostImage = getString(R.string.uri_host_image);
        uriHostSettings = getString(R.string.uri_host_settings);
        uriHostOverview = getString(R.string.uri_host_overview);
        uriHostCalendar = getString(R.string.uri_host_calendar);
        uriHostFavCalendar = getString(R.string.uri_host_fav_calendar);
        uriHostBrand = getString(R.string.uri_host_brand);
        uriHostInfo = getString(R.string.uri_host_info);
        uriHostSwitchtab = getString(R.string.uri_host_switchtab);
        uriHostFavExport = getString(R.string.uri_host_fav_export);
        uriHostPics = getString(R.string.uri_host_pics);
        uriHostVideoIncomingCall = getString(R.string.uri_host_video_incoming_call);
        uriHostMatchmaking = getString(R.string.uri_host_matchmaking);
        uriHostSimpleRedirect = getString(R.string.uri_host_simple_redirect);
        uriHostRecommendations = getString(R.string.uri_host_recommendations);
        uriHostNavDialog = getString(R.string.uri_host_nav_dialog);
        uriHostVoting = getString(R.string.uri_host_voting);
        uriHostSelfie = getString(R.string.uri_host_selfie);
        htmlFavoritesHost = getString(R.string.uri_host_html_favorites);
        listHost = getString(R.string.uri_host_list);
        fullWidthHost = getString(R.string.uri_host_full_width);
        singlePaneHost = getString(R.string.uri_host_single_pane);
        homeHost = getString(R.string.uri_host_home);


        // Resource names looked up below; getStringResourceByName returns the name itself when no
        // such string resource exists.
        keyA = String.valueOf(new char[]{'U', 'P', 'D', 'A', 'T', 'E', '_',
                'U', 'S', 'E', 'R'});

        keyB = String.valueOf(new char[]{'U', 'P', 'D', 'A', 'T', 'E', '_', 'P', 'A', 'S', 'S'});

        // credentials of the update server ("eccpack"): the string resources named by keyA / keyB
        eccPackUser = getStringResourceByName(keyA);
        // These values only come from string resources, not from preferences or the plist configs.
        eccPackPassword = getStringResourceByName(keyB);

        appPackageName = getApplicationContext().getString(
                R.string.app_package_name);
        appName = getApplicationContext().getString(R.string.app_name);

        loaded = false;

        // prefs
        prefs = getSharedPreferences(getString(R.string.app_package_name)
                + "_prefs", Context.MODE_PRIVATE);

        contentCache = new ContentSyncManager();
        // Written on every start, so the rotation hint flag is reset to true each time the process
        // starts.
        putBooleanPref("showRotationHint", true);

        // init app globals
        final int maxMemory = (int) Runtime.getRuntime().maxMemory();
        // One tenth of the maximum heap goes to bitmaps; for example, 256 MB max gives about 25.6
        // MB.
        final int cacheSize = maxMemory / 10;

        AppLogger.info("maxMemory " + maxMemory + " Byte");
        AppLogger.info("cacheSize " + cacheSize + " Byte");

        final int numCores = Runtime.getRuntime().availableProcessors();
        AppLogger.info("number of cores " + numCores);

        final LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();
        // With core and maximum size both numCores, the one-second keep-alive never removes core
        // threads, so the pool keeps numCores threads once they are started.
        threadPool = new ThreadPoolExecutor(numCores, numCores, 1, TimeUnit.SECONDS, workQueue);

        logStorageInfo();
        // Must run before BitmapCache and later file access, because it sets StorageManager's
        // location.
        initStorageLocation();

        // Font loading errors are logged and swallowed so that a missing font does not stop
        // startup.
        bitmapCache = new BitmapCache(getApplicationContext(), cacheSize);
        try {
            FontUtils.loadFonts(this);
        } catch (Exception e) {
            // fonts failed to load. don't take out the app.
            AppLogger.error(e);
        }
    }

    /**
     * Empty and null templates both map to null, so callers test only for null. appNameBase must
     * be set for the replacement to succeed.
     */
    private String replaceBaseName(String url) {
        return (url == null || url.isEmpty() ? null : url.replace("$(APP_NAME_BASE)", appNameBase));
    }

    /**
     * The suffixed variants add the app version to the key through suffixKey, so values stored by
     * another version are not seen.
     */
    synchronized public void putSuffixedLong(String key, long l) {
        putLongPref(suffixKey(key), l);
    }

    synchronized public void putSuffixedString(String key, String value) {
        prefs.edit().putString(suffixKey(key), value).apply();
    }

    synchronized public void putBooleanPref(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    synchronized public void putIntPref(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    synchronized public void putLongPref(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    /**
     * Looks up a string resource by its name in this package. When there is no match (identifier
     * 0) or the lookup throws, the given name is returned unchanged, so the result is never null
     * for a non-null name.
     */
    public String getStringResourceByName(String aString) {
        try {
            String packageName = getPackageName();
            int resId = getResources()
                    .getIdentifier(aString, "string", packageName);
            if (resId != 0) {
                return getString(resId);
            }
        } catch (Exception e) {
            AppLogger.error(e);
        }

        // A missing resource therefore gives the lookup name itself, not null or an empty string.
        return aString;
    }

    synchronized public void putStringPref(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    synchronized public void putStringSetPref(String key, Set<String> value) {
        prefs.edit().putStringSet(key, value).apply();
    }

    /**
     * Starts the beacon service only when BLE is enabled in settings, beacons are enabled,
     * Bluetooth is on and the foreground permissions are granted. It then checks push registration
     * and reschedules the timed notifications, which happens every time.
     */
    synchronized public void refreshServices() {
        if (AppSettings.isBleServiceEnabled()
                && isBeaconEnabled() && isBluetoothEnabled() && hasRequiredPermissions(false)) {
            launchBeaconService();
        }

        if (AppSettings.isPushNotificationsEnabled()) {
            PushHelper.verifyRegistration();
        }

        TimedNotificationManager.registerAndReschedule();
    }

    synchronized public void removeSuffixed(String key) {
        prefs.edit().remove(suffixKey(key)).apply();
    }

    synchronized public void removePref(String key) {
        prefs.edit().remove(key).apply();
    }

    /**
     * Checks the permissions that beacon scanning needs, in order: location first, then background
     * location on Android 11+ when requested, then the scan and connect permissions on Android
     * 12+. The first missing one returns false.
     */
    public boolean hasRequiredPermissions(boolean requireBackground) {
        int permissionLocation = ContextCompat.checkSelfPermission(getApplicationContext(), PermissionHelper.getLocationPermission());

        if (permissionLocation != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        // Background location is checked only when the caller asks for it; refreshServices passes
        // false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && requireBackground) {
            permissionLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION);

            if (permissionLocation != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        // Below Android 12 there are no runtime Bluetooth permissions, so reaching the end means
        // the check passed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int permissionBluetoothScan = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN);
            int permissionBluetoothConnect = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT);

            return permissionBluetoothScan == PackageManager.PERMISSION_GRANTED
                    && permissionBluetoothConnect == PackageManager.PERMISSION_GRANTED;
        }

        return true;
    }

    /* BLE */
    synchronized public void stopBeaconService() {
        if (isBeaconEnabled()) {
            BeaconManager.release();
        }
    }

    /* BEACON | TIMED NOTIFICATIONS */
    synchronized public void stopServices() {
        if (isBeaconEnabled()) {
            stopBeaconService();
        }

        TimedNotificationManager.release();
    }

    /**
     * True only after loadConfigs has set all three required configs and no content update is
     * running; a missing optional config does not matter here.
     */
    public boolean isConfigLoaded() {
        return config != null && urlConfig != null && uiCustomConfig != null
                && !getContentCache().isUpdating();
    }

    /**
     * Defaults to enabled both before configs are loaded and when the key is absent.
     */
    public boolean isSslCertificateCheckEnabled() {
        return config == null || config.getBoolean("sslCertificateCheckEnabled", true);
    }

    /**
     * Unzips a bundled asset "<name>.zip" into the given directory. If the IOException was raised
     * inside AssetManager.readAsset, it is rethrown as a ZipException so callers can tell a bad
     * asset from other I/O errors.
     */
    synchronized public void copyAssetZip(String assetName, File directory)
            throws IOException {
        InputStream assetStream = getAssets().open(assetName + ".zip");

        try {
            StorageManager.INSTANCE.unzip(assetStream, directory);
        } catch (IOException e) {
            // Looks at the top stack frame to find where the error began; other IOExceptions pass
            // through unchanged.
            if (e.getStackTrace() != null && e.getStackTrace().length > 0
                    && e.getStackTrace()[0].toString().startsWith("android.content.res.AssetManager.readAsset")) {
                throw new ZipException("IOException in readAsset");
            } else {
                throw e;
            }
        }
    }

    /**
     * Applies settings carried as query parameters on an in-app URI. Each parameter acts only when
     * present, so an empty value counts too. At the end the current update URLs are stored in
     * prefs, for loadUpdateUrls to use once on the next config load.
     */
    public void applyUriParameters(Uri uri) {
        final String reset = uri.getQueryParameter("reset");
        // A reset clears the initializing state, beacon preferences and the cached profile's
        // registration flag, then wipes all app preferences. The later parameters in this method
        // are written after the wipe, so they survive it.
        if (reset != null) {
            contentCache.clearInitializing();
            BeaconManager.clearPreferences();
            UserProfile profile = ApiBase.getCurrentUser(getApplicationContext());
            if (profile != null) {
                profile.registrationCompleted = false;
                UserApi.cacheUserProfile(profile);
            }
            // This also removes the stored storage location, so initStorageLocation picks one
            // again on the next start.
            prefs.edit().clear().apply();
        }

        // Sets the URL in memory at once; checkUrlFromPrefs marks it as overridden, as
        // loadUpdateUrls would do.
        String checkParm = uri.getQueryParameter("updateCheckURL");
        if (checkParm != null) {
            checkUrl = checkParm;
            checkUrlFromPrefs = true;
        }

        String downloadParm = uri.getQueryParameter("updateDownloadURL");
        if (downloadParm != null) {
            downloadUrl = downloadParm;
        }

        String syncParm = uri.getQueryParameter("updateSyncURL");
        if (syncParm != null) {
            applySyncUrl(syncParm);
        }

        String testDevice = uri.getQueryParameter("testDevice");
        if (testDevice != null) {
            putStringPref("fcmTestDevice", testDevice);
            if (AppSettings.isPushNotificationsEnabled()) {
                PushHelper.restartReceiver();
            } else {
                Toast.makeText(getApplicationContext(),
                        de.teldatix.android.eyeguidecf.bauma16.R.string.notifications_disabled_warning,
                        Toast.LENGTH_LONG).show();
            }
        }

        String kioskTimeoutParm = uri.getQueryParameter("kioskTimeout");
        if (kioskTimeoutParm != null) {
            // Values that are not numbers are ignored, so the stored value stays as it was; the
            // same applies to kioskAdTimeout.
            try {
                putLongPref("kioskTimeout", Long.parseLong(kioskTimeoutParm));
            } catch (NumberFormatException ignored) {
            }
        }

        String kioskAdTimeoutParm = uri.getQueryParameter("kioskAdTimeout");
        if (kioskAdTimeoutParm != null) {
            try {
                putLongPref("kioskAdTimeout", Long.parseLong(kioskAdTimeoutParm));
            } catch (NumberFormatException ignored) {
            }
        }

        String kioskAdSpecParm = uri.getQueryParameter("kioskAdSpec");
        if (kioskAdSpecParm != null) {
            putStringPref("kioskAdSpec", kioskAdSpecParm);
        }

        String kioskBannerParm = uri.getQueryParameter("kioskTopBannerId");
        if (kioskBannerParm != null) {
            putStringPref("kioskTopBannerId", kioskBannerParm);
        }

        String kioskBannerDestParm = uri.getQueryParameter("kioskTopBannerDestination");
        if (kioskBannerDestParm != null) {
            putStringPref("kioskTopBannerDestination", kioskBannerDestParm);
        }

        String kioskHomeParm = uri.getQueryParameter("kioskHome");
        if (kioskHomeParm != null) {
            putStringPref("kioskHome", kioskHomeParm);
        }

        String customTrackingParm = uri.getQueryParameter("customTrackingId");
        if (customTrackingParm != null) {
            putStringPref("customTrackingId", customTrackingParm);
        }

        // SharedPreferences treats a null value as a removal, so a null checkUrl or downloadUrl
        // clears the saved override instead of storing null.
        prefs.edit().putString("kcheck_url", checkUrl)
                .putString("kdownload_url", downloadUrl).apply();
    }

    /**
     * If the key holds another type, the bad entry is removed and the default is returned, so the
     * next write stores the right type. getIntSafe and getLongSafe work the same way.
     */
    synchronized public Boolean getBooleanSafe(String key, Boolean def) {
        Boolean res;
        try {
            res = prefs.getBoolean(key, def);
        } catch (ClassCastException e) {
            AppLogger.info("Setting type mismatch " + key
                    + " resetting to default");
            removePref(key);
            res = def;
        }
        return res;
    }

    /**
     * Sets the has* flags from row counts in the content database, plus the licenses request and
     * the firm query. Each flag comes from its own query, and the getters further down only return
     * these cached results.
     */
    public void loadFeatureFlags() {
        hasStands = hasRecords(Stand2.class);
        hasTalks = hasRecords(Talk.class);
        if (hasTalks) {
            // When there are no talks, hasTalkColors is not recomputed and keeps whatever value it
            // had before.
            hasTalkColors = hasTalkColorData();
        }
        hasRatings = hasRecords(ReviewTarget.class);
        hasProducts = hasRecords(ProductItem.class);
        hasProductStandRelations = hasRecordsForTable("PRODUKTE_STAENDE_REL");
        hasVehicles = hasRecords(NoteItem.class);
        hasBrands = hasRecords(Brand.class);
        hasJobs = hasRecords(Job.class);
        hasLicenses = hasRecords(License.class);
        hasPersons = hasRecords(Person.class);
        hasPressInfos = hasRecords(PressInfo.class);
        hasExternalResources = hasRecords(Resource.class);
        // A null list and an empty list both count as no company list.
        List<PoiItem> licenses = RequestFactory.fetchLicenses();
        hasCompanyList = licenses != null && licenses.size() > 0;
        hasNews = FirmListQuery.hasAnyFirm();

    }

    public boolean isInternalBrowserEnabled() {
        return config != null && config.getBoolean("internalBrowserEnabled", true);
    }

    /**
     * Adds the bitmap only when nothing is cached under the key, so an existing entry is never
     * replaced.
     */
    public void cacheBitmap(String key, Bitmap bitmap) {
        if (getCachedBitmap(key) == null) {
            bitmapCache.put(key, bitmap);
        }
    }

    @Override
    public void onCreate() {
        AppLogger.info("SymeVexCFApp::onCreate");
        super.onCreate();

        // The condition is met only when a static instance already exists at this point; initApp
        // assigns instance in every case afterwards.
        if (instance != null) {
            instance = this;
            AppLogger.info("WTF? static variable not null");
        }
        initApp();
        AppLogger.info("SymeVexCFApp::onCreate done");
    }

    /**
     * Reads beacon.plist on first use and keeps it. A read failure leaves it null, so the read is
     * tried again on the next call.
     */
    synchronized public PlistParser getBeaconConfig() {
        if (beaconConfig == null) {
            try {
                beaconConfig = readOptionalConfig("beacon.plist", true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return beaconConfig;
    }

    /**
     * Reads the plists and derives the URL fields from them, in this order. The three required
     * configs must come first because loadUpdateUrls and the appNameBase lookup read urlConfig,
     * and applySyncUrl needs appNameBase. Any exception is logged and stops the remaining steps,
     * leaving the later fields as they were.
     */
    public void loadConfigs() {
        try {
            config = readRequiredConfig("config.plist", false);
            urlConfig = readRequiredConfig("urlconfig.plist", false);
            uiCustomConfig = readRequiredConfig("uicustom.plist", true);
            // A missing key in config.plist falls back to a non-breaking space, the same as the
            // field's initial value.
            String separator = config.getString("hallStandSeparator");
            hallStandSeparator = separator != null ? separator : "\u00A0";

            // Clearing these makes the lazy getters read the files again after a reload.
            beaconConfig = null;
            extraConfig = null;
            pushConfig = readOptionalConfig("push.plist", true);

            // Runs before applySyncUrl, and after urlConfig is set because the fallback URLs come
            // from it.
            loadUpdateUrls();

            // The alias is "a" followed by the base name; for example, "fair" gives "afair".
            appNameBase = (String) urlConfig.get("kapp_name_base");
            aliasName = "a" + appNameBase;

            appPushName = (String) urlConfig.get("app_push_name");
            if (TextUtils.isEmpty(appPushName)) {
                appPushName = this.appNameBase;
            }

            AnalyticsTracker.init(this);
            applySyncUrl(null);
        } catch (Exception ex) {
            AppLogger.error(ex);
        }
    }

    /**
     * Both wrappers pass the second argument as readConfig's optional flag. Only the third
     * argument, required, differs, and it changes only how a missing file is logged.
     */
    private PlistParser readOptionalConfig(String configSuffix, boolean allowFail) throws Exception {
        return readConfig(configSuffix, allowFail, false);
    }

    private PlistParser readRequiredConfig(String configSuffix, boolean allowFail) throws Exception {
        return readConfig(configSuffix, allowFail, true);
    }

    public String getProductImageUrl() {
        return getConfigUrl("productimage_url");
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    synchronized public boolean isBluetoothEnabled() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * Measures again on every call; only levels 10 and 15 count as low, so level 5 or a failed
     * measurement returns false.
     */
    public boolean isLowMemory() {
        updateMemoryLevel();
        return memoryLevel == 10
                || memoryLevel == 15;
    }

    synchronized public PlistParser getPushConfig() {
        return pushConfig;
    }

    /**
     * Like getBooleanSafe: a value of the wrong type is removed and the default returned.
     */
    synchronized public int getIntSafe(String key, int def) {
        int res;
        try {
            res = prefs.getInt(key, def);
        } catch (ClassCastException e) {
            AppLogger.info("Setting type mismatch " + key
                    + " resetting to default");
            removePref(key);
            res = def;
        }
        return res;
    }

    public EgcfFragmentActivity.ShutdownReceiver getActivityCallback() {
        return activityCallback;
    }

    synchronized public String getStringPrefs(String key) {
        return prefs.getString(key, null);
    }

    synchronized public String getStringPrefsDefault(String key, String def) {
        return prefs.getString(key, def);
    }

    synchronized public Set<String> getStringSetPrefs(String key) {
        return prefs.getStringSet(key, null);
    }

    public String[] getThemeFavoriteRootIds() {
        return getConfig().getStringArray("themeFavoriteRootIds", new String[0]);
    }

    public ThreadPoolExecutor getThreadPool() {
        return threadPool;
    }

    synchronized public PlistParser getUiCustomConfig() {
        return uiCustomConfig;
    }

    synchronized public PlistParser getUrlConfig() {
        return urlConfig;
    }

    public void setAppPushName(String appPushName) {
        this.currentTag = appPushName;
    }

    /**
     * Reports whether the active network uses Wi-Fi, cellular or VPN. On Android 6+ it checks
     * NetworkCapabilities transports, and on older versions the legacy NetworkInfo type. Other
     * transports, such as Ethernet, return false.
     */
    synchronized public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetwork exists only from Android 6, so older devices use the legacy API below.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            Network network = cm.getActiveNetwork();
            if (network != null) {
                NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
                if (capabilities != null && (
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN))) {
                    AppLogger.info("network available");
                    return true;
                }
            }
        } else {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();

            if (networkInfo != null && (
                    networkInfo.getType() == ConnectivityManager.TYPE_WIFI ||
                            networkInfo.getType() == ConnectivityManager.TYPE_MOBILE ||
                            networkInfo.getType() == ConnectivityManager.TYPE_VPN)) {
                AppLogger.info("network available");
                return true;
            }
        }
        AppLogger.info("network NOT available");
        return false;
    }

    synchronized public long getLongSafe(String key, long def) {
        long res;
        try {
            res = prefs.getLong(key, def);
        } catch (ClassCastException e) {
            AppLogger.info("Setting type mismatch " + key
                    + " resetting to default");
            removePref(key);
            res = def;
        }
        return res;
    }

    /**
     * Starts the beacon manager only when beacons are enabled and Bluetooth is on; otherwise it
     * does nothing, logging only when Bluetooth is off.
     */
    synchronized public void launchBeaconService() {
        if (isBeaconEnabled()) {
            if (isBluetoothEnabled()) {
                BeaconManager.initialize(getApplicationContext());
            } else {
                AppLogger.info("Bluetooth not enabled during launchBeaconService()");
            }
        }
    }

    /**
     * Logs free internal and external space for diagnostics. When there is no external space, or
     * the sizes cannot be read, it also logs whether StorageManager reports storage as available.
     * All errors are logged and none are thrown.
     */
    public void logStorageInfo() {
        try {
            final File files = getFilesDir();
            long internalStorage = new File(files.getAbsoluteFile().toString()).getFreeSpace();
            File externalFiles = getExternalFilesDir(null);
            long externalStorage = externalFiles != null ? new File(externalFiles.toString()).getFreeSpace() : 0;

            AppLogger.info("free space: internal " + internalStorage + ", external "
                    + (externalFiles != null ? Long.toString(externalStorage) : "unavailable"));

            // A missing external dir is reported as 0 bytes too, so the storage check also runs in
            // that case.
            if (externalStorage == 0) {
                try {
                    AppLogger.info("isFullyAccessible: " + StorageManager.INSTANCE.isStorageAvailable());
                } catch (Exception e) {
                    AppLogger.info("isFullyAccessible failed: " + e.toString());
                }
            }
        } catch (Exception e) {
            AppLogger.info("cannot get free space: " + e.toString());
            try {
                AppLogger.info("isFullyAccessible: " + StorageManager.INSTANCE.isStorageAvailable());
            } catch (Exception e2) {
                AppLogger.info("isFullyAccessible failed: " + e2.toString());
            }
        }
    }

    public synchronized void putSuffixedBoolean(String key, boolean value) {
        putBooleanPref(suffixKey(key), value);
    }

    public String getVehicleImageUrl() {
        return getConfigUrl("vehicleimage_url");
    }

    public String getExhibitorLogoUrl() {
        return getConfigUrl("exhibitorlogo_url");
    }

    public String[] getWebtoursTypes() {
        PlistParser pp = getUrlConfig();
        return pp.getStringArray("webtours_types", new String[0]);
    }

    public void setActivityCallback(EgcfFragmentActivity.ShutdownReceiver activityCallback) {
        this.activityCallback = activityCallback;
    }

    public boolean isBrandsEnabled() {
        return hasBrands;
    }

    public boolean hasJobsEnabled() {
        return hasJobs;
    }

    public boolean hasLicensesEnabled() {
        return hasLicenses;
    }

    public boolean hasCompanyListEnabled() {
        return hasCompanyList;
    }

    public boolean hasPersonsEnabled() {
        return hasPersons;
    }

    public boolean hasNewsEnabled() {
        return hasNews;
    }

    public boolean hasPressInfosEnabled() {
        return hasPressInfos;
    }
    public boolean hasProductStandRelationsEnabled() {
        return hasProductStandRelations;
    }

    public boolean hasProductsEnabled() {
        return hasProducts;
    }

    public boolean hasExternalResourcesEnabled() {
        return hasExternalResources;
    }

    public boolean hasRatingsEnabled() {
        return hasRatings;
    }

    /**
     * Adds the app version name to the key; for example, "lastSync" with version "2.1" becomes
     * "lastSync_2.1", so values written by another version are not found.
     */
    public String suffixKey(String key) {
        return key + '_' + AppUtils.getAppVersionName();
    }

    public boolean hasStandsEnabled() {
        return hasStands;
    }

    public BitmapCache getBitmapCache() {
        return bitmapCache;
    }

    public boolean hasTalkColors() {
        return hasTalkColors;
    }

    /**
     * Delegates to AsyncTask.execute, which on current Android runs tasks one after another, not
     * on threadPool.
     */
    public <Params, Progress, Result> void executeTask(AsyncTask<Params, Progress, Result> task, Params... args) {
        task.execute(args);
    }

    public boolean hasTalksEnabled() {
        return hasTalks;
    }

    public synchronized Boolean getBooleanSuffixed(String name, boolean defaultValue) {
        return getBooleanSafe(suffixKey(name), defaultValue);
    }

    public boolean hasVehiclesEnabled() {
        return hasVehicles;
    }

    synchronized public long getLongSuffixed(String key, long def) {
        return getLongSafe(suffixKey(key), def);
    }

    synchronized public String getStringSuffixed(String key) {
        return prefs.getString(suffixKey(key), null);
    }

    public String getCurrentTag() {
        return currentTag;
    }

    public Bitmap getCachedBitmap(String key) {
        return bitmapCache.get(key);
    }

    synchronized public ContentSyncManager getContentCache() {
        return contentCache;
    }

    /**
     * Returns the stored content version for the target as a decimal string.
     */
    synchronized public String getIdString(CacheTarget target) {
        return Long.toString(ContentSyncManager.getStoredVersion(target));
    }

    public boolean isBeaconReady() {
        return AppSettings.isBleServiceEnabled() && isBeaconEnabled();
    }

    public DisplayMetrics getDisplayMetrics() {
        return getResources().getDisplayMetrics();
    }

    /** True on devices with Bluetooth LE when beacons are enabled. */
    public boolean hasBleFeature() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) && isBeaconEnabled();
    }

    public BluetoothAdapter getBluetoothAdapter() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager != null ? bluetoothManager.getAdapter() : null;
    }

    /** True when the matchmaking user of this device has completed the registration. */
    public boolean isUserActivated() {
        UserProfile profile = ApiBase.getCurrentUser(getApplicationContext());
        return profile != null && profile.registrationCompleted;
    }

    /**
     * Every beacon path in this class is gated on this method, and the shown body returns false.
     */
    synchronized public boolean isBeaconEnabled() {
        return false;
    }
    public synchronized PlistParser getOptionalConfig() {
        return  null;
    }

    public Integer getIntegerResource(int cache_memory_limit_low) {
        return getResources().getInteger(cache_memory_limit_low);
    }

    /**
     * These config accessors call getConfig directly, so they need loadConfigs to have set config
     * first; the cast expects a Boolean value under the key.
     */
    public boolean isSideMenuEnabled() {
        return (Boolean) getConfig().getOrDefault("sideMenuEnabled", false);
    }

    public boolean isCheckUrlFromPrefs() {
        return checkUrlFromPrefs;
    }

    /**
     * Maps the mapLocalization string from config.plist through fromName; the key may be absent,
     * so a null name can be passed.
     */
    public AppConstants.MapLocalization getMapLocalization() {
        return AppConstants.MapLocalization.fromName(getConfig().getString("mapLocalization"));
    }

    synchronized public PlistParser getConfig() {
        return config;
    }

    public Boolean isPhotoButtonEnabled() {
        return (Boolean) getConfig().getOrDefault("photoButtonEnabled", false);
    }

    synchronized public SharedPreferences getPrefs() {
        return prefs;
    }

    public Boolean isPhotoEnabled() {
        return (Boolean) getConfig().getOrDefault("photoEnabled", true);
    }

    public String getPressImageUrl() {
        return getConfigUrl("pressimage_url");
    }
}
