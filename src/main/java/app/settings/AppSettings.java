/*
 * Gathers the app's settings behind static accessors. Most of them read one of three configuration
 * sources held by the SymeVexCFApp singleton (getConfig, getUrlConfig, getUiCustomConfig) or its
 * preference store, and a few return fixed values. Config-backed accessors fall back to a per-key
 * default when a key is absent. Preference-backed pairs such as markIntroDone/isIntroDone or
 * setUsageTime/getUsageTime write and read the same key, many through the suffixed helpers or
 * suffixKey, so their key strings must stay in step. Several answers depend on each other: intro
 * and push-request defaults follow isKioskTimeoutSet, and round trips require routing.
 */
package app.settings;

import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.lecture.Talk;
import app.matchmaking2.UserApi;
import app.ordering.SortOrder;
import app.roundtrip.RouteNode;
import app.ui2.BaseWebFragment;
import app.ui2.HallPlanFragment;
import app.ui2.SelfieCameraFragment;
import app.util.AppUtils;
import app.util.PlistParser;
import app.util.UriUtils;

import calendar.BaseCalendarFragment;

import de.teldatix.android.eyeguidecf.AppConstants;
import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.bauma16.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppSettings {

    /**
     * True once the password constant no longer contains the literal $(PASSWORD) token; while the
     * token is still present it returns false.
     */
    public static boolean hasNoPasswordPlaceholder() {
        return !AppConstants.VALUE_PASSWORD.contains("$(PASSWORD)");
    }

    // presentation settings

    public static final SortOrder defaultSortOrder = SortOrder.S_ORDER_NUMERICS_FIRST;

    /**
     * Reads the color array stored under premiumListColor; parseColorSetting yields 0 when no
     * config is loaded.
     */
    public static int getPremiumListColor() {
        return parseColorSetting(SymeVexCFApp.getInstance().getConfig(), "premiumListColor");
    }

    public static int getTabBarHighlightingBackgroundColor() {
        return parseColorSetting(SymeVexCFApp.getInstance().getConfig(), "tabBarHighlightingBackgroundColor");
    }

    /**
     * Defaults to -1 when talkListItemSpacing is absent, whereas the divider height below defaults
     * to 0.
     */
    public static int getTalkListItemSpacing() {
        return SymeVexCFApp.getInstance().getConfig().getIntOrDefault("talkListItemSpacing", -1);
    }

    public static int getTalkListDividerHeight() {
        return SymeVexCFApp.getInstance().getConfig().getIntOrDefault("talkListDividerHeight", 0);
    }

    /**
     * Prefers a configured mapHighlightColor array; when no config is loaded or the key is missing
     * it falls back to the map_highlight_color color resource.
     */
    public static int getMapHighlightColor() {
        if (SymeVexCFApp.getInstance().getConfig() != null) {
            String[] ary = (String[]) SymeVexCFApp.getInstance().getConfig().getObject("mapHighlightColor", null);
            if (ary != null) {
                return AppUtils.parseColor(ary);
            }
        }

        return ContextCompat.getColor(SymeVexCFApp.getInstance().getApplicationContext(), R.color.map_highlight_color);
    }

    public static boolean isDefaultTalkListDividerEnabled() {
        return SymeVexCFApp.getInstance().getConfig().getBoolean("defaultTalkListDividerEnabled", true);
    }

    /**
     * Uses getInt without a default, so the result for a missing key is whatever
     * PlistParser.getInt returns.
     */
    public static int getCategoryListMaxCount() {
        return SymeVexCFApp.getInstance().getConfig().getInt("categoryListMaxCount");
    }

    public static boolean isLogoPlaceholderEnabled() {
        return SymeVexCFApp.getInstance().getConfig().getBoolean("logoPlaceholderEnabled", false);
    }

    public static boolean isRssImagesEnabled() {
        return SymeVexCFApp.getInstance().getConfig().getBoolean("rssImagesEnabled", false);
    }

    public static boolean isTopResultsEnabled() {
        return SymeVexCFApp.getInstance().getConfig().getBoolean("topResultsEnabled", true);
    }

    /**
     * Reads the stored introDone flag with isKioskTimeoutSet() as default, so when a kiosk timeout
     * is set the intro counts as done even before markIntroDone is ever called.
     */
    public static boolean isIntroDone() {
        return SymeVexCFApp.getInstance().getBooleanSuffixed("introDone", isKioskTimeoutSet());
    }

    public static void markIntroDone() {
        SymeVexCFApp.getInstance().putSuffixedBoolean("introDone", true);
    }

    /**
     * True only when intro text is configured and shouldShowIntro() is false; with empty intro
     * text shouldShowIntro() returns true, so this returns false.
     */
    public static boolean isIntroActive() {
        return !TextUtils.isEmpty(getIntroText())
                && !shouldShowIntro();
    }

    // barcode settings

    public static boolean isBarcodeValid(String barcodeType, String rawBarcode) {
        // Without a resolver URL or a regex no barcode is accepted; after that the checks run in
        // order: type listed, then raw value matching the regex.
        if (TextUtils.isEmpty(getBarcodeResolverUrl())
                || TextUtils.isEmpty(getBarcodeRegex())) {
            return false;
        }

        // check if barcodes are configured at all
        String[] barcodeTypes = getBarcodeTypes();
        // getBarcodeTypes defaults to an empty array; in that case the loop below finds no match
        // and the method returns false.
        if (barcodeTypes == null || barcodeType == null) {
            return false;
        }

        // configured type names use '-' where the scanned type uses '_'
        barcodeType = barcodeType.replace("_", "-");
        // Comparison ignores case using the ENGLISH locale, so a scanned type EAN_13 becomes
        // EAN-13 and matches a configured ean-13; the loop keeps scanning after a hit but the
        // outcome does not change.
        boolean typeOk = false;
        for (String testBarcodeType : barcodeTypes) {
            if (barcodeType.toLowerCase(Locale.ENGLISH).equals(testBarcodeType.toLowerCase(Locale.ENGLISH))) {
                typeOk = true;
            }
        }
        if (!typeOk) {
            return false;
        }

        // check the barcode against the configured regex
        Pattern pattern = Pattern.compile(getBarcodeRegex());
        Matcher matcher = pattern.matcher(rawBarcode);
        if (!matcher.matches()) {
            return false;
        }

        // all checks passed
        return true;
    }

    /**
     * Fills the resolver URL template: $(APP_NAME_BASE) is inserted as is, while the barcode type,
     * the barcode and the current language are UTF-8 URL-encoded first. Returns null when no
     * resolver URL is configured.
     */
    public static String buildBarcodeResolverUrl(String barcodeType, String barcode) {
        String url = getBarcodeResolverUrl();
        if (url != null) {
            return url.replace("$(APP_NAME_BASE)", SymeVexCFApp.getInstance().appNameBase)
                    .replace("$(BARCODE_TYPE)", UriUtils.encodeUtf8(barcodeType))
                    .replace("$(BARCODE)", UriUtils.encodeUtf8(barcode))
                    .replace("$(LANGUAGE)", UriUtils.encodeUtf8(StorageManager.INSTANCE.getLanguage()));
        } else {
            return url;
        }
    }

    // matchmaking settings

    public static boolean isMatchMakingCompanyMandatoryEnabled() {
        return SymeVexCFApp.getInstance().getConfig().getBoolean("matchMakingCompanyMandatoryEnabled", false);
    }

    /**
     * The minimums and the limits are integer maps from the main config, keyed by answer name.
     */
    public static Map<String, Integer> getMatchmakingAnswerMinimums() {
        return SymeVexCFApp.getInstance().getConfig().getIntegerMap("matchMakingAnswerMinimums");
    }

    public static Map<String, Integer> getMatchmakingAnswerLimits() {
        return SymeVexCFApp.getInstance().getConfig().getIntegerMap("matchMakingAnswerLimits");
    }

    /**
     * Looks up one answer's minimum; -1 stands for no map or no entry. For example, a map
     * {skills=2} gives 2 for skills and -1 for goals.
     */
    public static int getMatchmakingAnswerMinimum(String answerName) {
        Map<String, Integer> minMap = getMatchmakingAnswerMinimums();
        if (minMap != null) {
            Integer minVal = minMap.get(answerName);
            return minVal != null ? minVal : -1;
        }

        return -1;
    }

    /**
     * Performs the same lookup against matchMakingAnswerLimits, returning -1 when no limit is
     * configured for that name.
     */
    public static int getMatchmakingAnswerLimit(String answerName) {
        Map<String, Integer> limMap = getMatchmakingAnswerLimits();
        if (limMap != null) {
            Integer limVal = limMap.get(answerName);
            return limVal != null ? limVal : -1;
        }

        return -1;
    }

    /**
     * Unlike the answer limits, the questions come from the UI custom config rather than the main
     * config.
     */
    public static Map<String, String> getMatchmakingQuestions() {
        return SymeVexCFApp.getInstance().getUiCustomConfig().getStringMap("matchmakingQuestions");
    }

    public static boolean isSortByCountryEnabled() {
        return SymeVexCFApp.getInstance().getConfig().getBoolean("sortByCountryEnabled", false);
    }

    public static boolean isSortByHallEnabled() {
        return SymeVexCFApp.getInstance().getConfig().getBoolean("sortByHallEnabled", true);
    }

    /**
     * These three arrays default to an empty array, not null, when their key is missing.
     */
    public static String[] getMatchmakingThemes() {
        return SymeVexCFApp.getInstance().getConfig().getStringArray("matchMakingThemes", new String[]{});
    }

    public static String[] getMatchmakingFilterTypes() {
        return SymeVexCFApp.getInstance().getConfig().getStringArray("matchMakingFilterTypes", new String[]{});
    }

    public static String[] getMatchmakingFilterThemes() {
        return SymeVexCFApp.getInstance().getConfig().getStringArray("matchMakingFilterThemes", new String[]{});
    }

    /**
     * Covers both a null and an empty array from getMatchmakingFilterThemes.
     */
    public static boolean isMatchmakingFilterThemesEmpty() {
        String[] arr = getMatchmakingFilterThemes();
        return arr == null || arr.length == 0;
    }

    /**
     * Barcode settings come from the URL config, whose keys use underscores (barcode_types,
     * barcode_rgx, barcode_resolver_url) unlike the camel-case keys of the main config.
     */
    public static String[] getBarcodeTypes() {
        return SymeVexCFApp.getInstance().getUrlConfig().getStringArray("barcode_types", new String[]{});
    }

    public static String getBarcodeRegex() {
        return SymeVexCFApp.getInstance().getUrlConfig().getString("barcode_rgx");
    }

    public static String getBarcodeResolverUrl() {
        return SymeVexCFApp.getInstance().getUrlConfig().getString("barcode_resolver_url");
    }

    /**
     * The barcode formats the scanner decodes when barcode types are configured (comma-separated),
     * or null, and the scanner then defaults to QR codes.
     */
    public static String getScanFormat() {
        // For example, configured types QR_CODE and EAN_13 give QR_CODE,EAN_13, while an empty
        // list gives null.
        String[] types = getBarcodeTypes();
        return types == null || types.length == 0 ? null : TextUtils.join(",", types);
    }

    /** Video chat links open in the app's call view when urlconfig.plist names a chat_url. */
    public static boolean isChatEnabled() {
        // The empty-string default makes a missing chat_url read as disabled.
        return !TextUtils.isEmpty(SymeVexCFApp.getInstance().getUrlConfig().getString("chat_url", ""));
    }

    public static boolean isTokenAppointmentRequestEnabled() {
        return SymeVexCFApp.getInstance().getConfig().getBoolean("tokenAppointmentRequestEnabled", false);
    }

    /**
     * The defaults are 1 for the delay and 50 for the location when the keys are absent.
     */
    public static int getInterstitialCloseButtonDelay() {
        return SymeVexCFApp.getInstance().getConfig().getIntOrDefault("interstitialCloseButtonDelay", 1);
    }

    public static int getInterstitialCloseButtonLocation() {
        return SymeVexCFApp.getInstance().getConfig().getIntOrDefault("interstitialCloseButtonLocation", 50);
    }

    /**
     * Returns 0 when no config object is passed; otherwise the array under key, which may be null,
     * goes straight to AppUtils.parseColor.
     */
    private static int parseColorSetting(PlistParser config, String key) {
        int iRet = 0;
        if (config != null) {
            String[] ary = (String[]) config.getObject(key, null);
            iRet = AppUtils.parseColor(ary);
        }
        return iRet;
    }

    /**
     * getFlag takes no default, so these map flags depend on PlistParser's own result for a
     * missing key.
     */
    public static boolean isMapRoutingEnabled() {
        return SymeVexCFApp.getInstance().getConfig().getFlag("mapRoutingEnabled");
    }

    /**
     * Round trips need routing as well: if mapRoutingEnabled is off, mapRoundTripEnabled is not
     * even read.
     */
    public static boolean isMapRoundTripEnabled() {
        return isMapRoutingEnabled()
                && SymeVexCFApp.getInstance().getConfig().getFlag("mapRoundTripEnabled");
    }

    public static boolean isMapDetailZoomEnabled() {
        return SymeVexCFApp.getInstance().getConfig().getFlag("mapDetailZoomEnabled");
    }

    public static boolean isSideFilterEnabled() {
        return SymeVexCFApp.getInstance().getConfig().getBoolean("sideFilterEnabled", false);
    }

    public static boolean isTalkListItemDividerEnabled() {
        return SymeVexCFApp.getInstance().getConfig().getBoolean("talkListItemDividerEnabled", false);
    }

    public static boolean isInnovationsUnlocked() {
        return SymeVexCFApp.getInstance().getConfig().getBoolean("innovationsUnlocked", false);
    }

    public static boolean isMerchandiseInfoSearchEnabled() {
        return SymeVexCFApp.getInstance().getConfig().getBoolean("merchandiseInfoSearchEnabled", true);
    }

    public static boolean isPremiumHighlightTextOnlyEnabled() {
        return SymeVexCFApp.getInstance().getConfig().getBoolean("premiumHighlightTextOnlyEnabled", false);
    }

    /**
     * Like categoryListMaxCount, reviewTime is read with getInt and has no default here.
     */
    public static int getReviewTime() {
        return SymeVexCFApp.getInstance().getConfig().getInt("reviewTime");
    }

    /**
     * Only checks that event_api_url is non-empty; the URL's form is not checked.
     */
    public static boolean hasEventApiUrl() {
        return !TextUtils.isEmpty(SymeVexCFApp.getInstance().getUrlConfig().getString("event_api_url"));
    }

    public static boolean isPagingEnabled() {
        return SymeVexCFApp.getInstance().getConfig().getBoolean("pagingEnabled", false);
    }

    // user settings

    public static boolean isRotationApplicable(Fragment fragment) {
        // Starts from the global rotationEnabled flag (default true); when that flag is off, no
        // fragment may rotate.
        boolean result = isRotationEnabled();

        if (result) {
            String rotDevice = SymeVexCFApp.getInstance().getConfig().getStringOrDefault("rotationDevices", "");

            // With rotationDevices set to All, only BaseWebFragment instances rotate, and the map,
            // calendar and camera rules below are skipped.
            if ("All".equals(rotDevice)) {
                return fragment instanceof BaseWebFragment;
            }

            // Because && binds tighter than ||, rotationMapEnabled gates only HallPlanFragment.
            // BaseCalendarFragment and SelfieCameraFragment rotate whenever rotation is enabled,
            // so a calendar still rotates with rotationMapEnabled false.
            result = isRotationMapEnabled() && (fragment instanceof HallPlanFragment)
                    || (fragment instanceof BaseCalendarFragment)
                    || (fragment instanceof SelfieCameraFragment);
        }

        return result;
    }

    private static boolean isRotationEnabled() {
        return SymeVexCFApp.getInstance().getConfig().getBoolean("rotationEnabled", true);
    }

    public static boolean isRotationMapEnabled() {
        return SymeVexCFApp.getInstance().getConfig().getBoolean("rotationMapEnabled", true);
    }

    // storage settings

    public static boolean isKioskTimeoutSet() {
        // A kiosk timeout counts as set only when the stored value is positive; both the -1
        // default and 0 mean unset. Several first-run flags use this result as their default.
        return SymeVexCFApp.getInstance().getLongSafe("kioskTimeout", -1) > 0;
    }

    /**
     * reviewShown is a suffixed flag that defaults to false and is written by setReviewShown.
     */
    public static boolean isReviewShown() {
        return SymeVexCFApp.getInstance().getBooleanSuffixed("reviewShown", false);
    }

    public static void setReviewShown(boolean reviewShown) {
        SymeVexCFApp.getInstance().putSuffixedBoolean("reviewShown", reviewShown);
    }

    public static void setUsageTime(long usageTime) {
        SymeVexCFApp.getInstance().putSuffixedLong("usageTime", usageTime);
    }

    /**
     * setMatchmakingSortOption stores toString() and this method reads the value back with
     * valueOf, so the round trip works only while toString returns the constant's name.
     */
    public static UserApi.SortOrder getMatchmakingSortOption() {
        String stringPreference = SymeVexCFApp.getInstance().getStringPrefsDefault("matchmakingSortOption", null);
        if (stringPreference != null) {
            // The stored value must be the name of a SortOrder constant; valueOf throws
            // IllegalArgumentException for any other string.
            return UserApi.SortOrder.valueOf(stringPreference);
        }

        // With no stored preference the result is MMSortDefault.
        return UserApi.SortOrder.MMSortDefault;
    }

    public static void setMatchmakingSortOption(UserApi.SortOrder matchmakingSortOption) {
        SymeVexCFApp.getInstance().putStringPref("matchmakingSortOption", matchmakingSortOption.toString());
    }

    /**
     * Falls back to en until StorageManager has a database; getLanguage is called only when
     * hasDatabase is true.
     */
    public static String getCurrentLanguage() {
        return StorageManager.INSTANCE.hasDatabase() ? StorageManager.INSTANCE.getLanguage() : "en";
    }

    /**
     * Usage time is 0 when nothing has been stored yet.
     */
    public static long getUsageTime() {
        return SymeVexCFApp.getInstance().getLongSuffixed("usageTime", 0);
    }

    /**
     * Interests live under suffixKey("interests"), the same key setInterests writes.
     */
    public static Set<String> getInterests() {
        return SymeVexCFApp.getInstance().getStringSetPrefs(SymeVexCFApp.getInstance().suffixKey("interests"));
    }

    /**
     * Replaces the whole stored set; matchesInterests reads it back through getInterests.
     */
    public static void setInterests(Set<String> interests) {
        SymeVexCFApp.getInstance().putStringSetPref(SymeVexCFApp.getInstance().suffixKey("interests"), interests);
    }

    /**
     * A null hall is never shown. Otherwise the key is hall_clearance_ plus the hall name, so hall
     * A3 reads hall_clearance_A3, with default false.
     */
    public static boolean isHallClearanceShown(String hall) {
        return hall != null
                && SymeVexCFApp.getInstance().getBooleanSuffixed("hall_clearance_" + hall, false);
    }

    /**
     * An item with no themes matches everyone, and a user without interests matches only such
     * items. For example, themes A and B with interests {B} give true, and with interests {C} give
     * false.
     */
    public static boolean matchesInterests(String[] themes) {
        if (themes == null || themes.length == 0) {
            return true;
        }

        Set<String> interests = getInterests();
        if (interests == null || interests.size() == 0) {
            return false;
        }

        for (String theme : themes) {
            if (interests.contains(theme)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Sets the flag that shouldShowIntro returns once intro text exists.
     */
    public static void markIntroShown() {
        SymeVexCFApp.getInstance().putSuffixedBoolean("introShown", true);
    }

    /**
     * Returns true when there is no intro text; otherwise it returns the stored introShown flag,
     * which defaults to isKioskTimeoutSet() as isIntroDone does.
     */
    public static boolean shouldShowIntro() {
        if (TextUtils.isEmpty(getIntroText())) {
            return true;
        } else {
            return SymeVexCFApp.getInstance().getBooleanSuffixed("introShown", isKioskTimeoutSet());
        }
    }

    public static String getIntroText() {
        return SymeVexCFApp.getInstance().getUiCustomConfig().getString("intro");
    }

    public static boolean isThemeFavoritesEnabled() {
        return SymeVexCFApp.getInstance().getConfig().getBoolean("themeFavoritesEnabled", false);
    }

    public static boolean isPersonFavoritesFromQrCodeEnabled() {
        return SymeVexCFApp.getInstance().getConfig().getBoolean("personFavoritesFromQRCodeEnabled", false);
    }

    /**
     * The token is returned only while its stored expiry lies in the future; a missing expiry (0)
     * or a past one yields null without reading the token.
     */
    public static String getAccessToken() {
        long expiry = SymeVexCFApp.getInstance().getLongSafe(SymeVexCFApp.getInstance().suffixKey("access_token_expiry"), 0);
        if (expiry > 0 && new Date(expiry).after(new Date())) {
            return SymeVexCFApp.getInstance().getStringPrefs(SymeVexCFApp.getInstance().suffixKey("access_token"));
        } else {
            return null;
        }
    }

    /**
     * Writes the token first and then its expiry: now plus expires_in seconds, or one day when
     * expires_in is null. For example, expires_in 3600 stores an expiry one hour ahead, which
     * getAccessToken compares against the current time.
     */
    public static void storeAccessToken(String access_token, Integer expires_in) {
        SymeVexCFApp.getInstance().putStringPref(SymeVexCFApp.getInstance().suffixKey("access_token"), access_token);
        Calendar expiry = Calendar.getInstance();
        if (expires_in != null) {
            expiry.add(Calendar.SECOND, expires_in);
        } else {
            expiry.add(Calendar.DAY_OF_YEAR, 1);
        }
        SymeVexCFApp.getInstance().putLongPref(SymeVexCFApp.getInstance().suffixKey("access_token_expiry"), expiry.getTimeInMillis());
    }

    /**
     * These four return constants and read no configuration; isNeverEnabledCheck only delegates to
     * isNeverEnabled.
     */
    public static boolean isAlwaysAllowed() {
        return true;
    }

    public static boolean isAlwaysEnabled() {
        return true;
    }

    public static boolean isNeverEnabledCheck() {
        return isNeverEnabled();
    }

    public static boolean isNeverEnabled() {
        return false;
    }

    /**
     * Returns the raw time zone ID from the config, or CET when eventTimezone is missing.
     */
    public static String getEventTimezone() {
        return SymeVexCFApp.getInstance().getConfig().getStringOrDefault("eventTimezone", "CET");
    }

    /**
     * Resolves that ID to a TimeZone; if resolution throws, the error is logged and the default
     * zone from Calendar is used instead.
     */
    public static TimeZone getEventTimeZone() {
        try {
            String timeZoneConfig = getEventTimezone();
            TimeZone timeZone = TimeZone.getTimeZone(timeZoneConfig);
            if (timeZone != null) {
                return timeZone;
            }
        } catch (Exception e) {
            AppLogger.error(e);
        }

        return Calendar.getInstance().getTimeZone();
    }

    /**
     * Reads the unsuffixed pushNotificationsEnabled preference, which defaults to false whether or
     * not a kiosk timeout is set.
     */
    public static boolean isPushNotificationsEnabled() {
        return SymeVexCFApp.getInstance().getBooleanSafe("pushNotificationsEnabled", isKioskTimeoutSet() ? Boolean.FALSE : Boolean.FALSE);
    }

    public static void setPushNotificationsEnabled(boolean pushNotificationsEnabled) {
        SymeVexCFApp.getInstance().putBooleanPref("pushNotificationsEnabled", pushNotificationsEnabled);
    }

    /**
     * Unlike the enabled flag, the requested flag is suffixed and defaults to true when a kiosk
     * timeout is set.
     */
    public static boolean isPushNotificationsRequested() {
        return SymeVexCFApp.getInstance().getBooleanSuffixed("pushNotificationsRequested", isKioskTimeoutSet());
    }

    public static void setPushNotificationsRequested(boolean pushNotificationsRequested) {
        SymeVexCFApp.getInstance().putSuffixedBoolean("pushNotificationsRequested", pushNotificationsRequested);
    }

    public static boolean isPersonFavoritesEnabled() {
        return SymeVexCFApp.getInstance().getConfig().getBoolean("personFavoritesEnabled", false);
    }

    public static boolean isPersonHideContactDataEnabled() {
        return SymeVexCFApp.getInstance().getConfig().getBoolean("personHideContactDataEnabled", false);
    }

    /**
     * Barrier-free navigation and the BLE service are unsuffixed preferences that default to
     * false; getNavigationType maps the first to a route strategy.
     */
    public static boolean isBarrierFreeNavigationEnabled() {
        return SymeVexCFApp.getInstance().getBooleanSafe("barrierFreeNavigationEnabled", Boolean.FALSE);
    }

    public static void setBarrierFreeNavigationEnabled(boolean barrierFreeNavigationEnabled) {
        SymeVexCFApp.getInstance().putBooleanPref("barrierFreeNavigationEnabled", barrierFreeNavigationEnabled);
    }

    public static boolean isBleServiceEnabled() {
        return SymeVexCFApp.getInstance().getBooleanSafe("bleServiceEnabled", Boolean.FALSE);
    }

    public static void setBleServiceEnabled(boolean bleServiceEnabled) {
        SymeVexCFApp.getInstance().putBooleanPref("bleServiceEnabled", bleServiceEnabled);
    }

    public static RouteNode.Strategy getNavigationType() {
        return AppSettings.isBarrierFreeNavigationEnabled() ? RouteNode.Strategy.NTBarrierFree : RouteNode.Strategy.NTStandard;
    }

    /**
     * Records the install time lazily: the first call with no stored value saves the current time
     * and returns it, so later calls return that same moment.
     */
    public static Date getInstallTime() {
        long installTime = SymeVexCFApp.getInstance().getLongSafe(SymeVexCFApp.getInstance().suffixKey("installTime"), 0);
        if (installTime > 0) {
            return new Date(installTime);
        } else {
            Date date = new Date();
            SymeVexCFApp.getInstance().putLongPref(SymeVexCFApp.getInstance().suffixKey("installTime"), date.getTime());
            return date;
        }
    }

    /**
     * Writes only while no install time is stored. Once getInstallTime has run this has no effect,
     * so it must be called before the first getInstallTime to matter.
     */
    public static void setInstallTimeIfUnset(Date installTime) {
        if (SymeVexCFApp.getInstance().getLongSafe(SymeVexCFApp.getInstance().suffixKey("installTime"), 0) == 0) {
            SymeVexCFApp.getInstance().putLongPref(SymeVexCFApp.getInstance().suffixKey("installTime"), installTime.getTime());
        }
    }

    /**
     * Cookie persistence is on when persistCookies is absent.
     */
    public static boolean isPersistCookiesEnabled() {
        return SymeVexCFApp.getInstance().getConfig().getBoolean("persistCookies", true);
    }

    /**
     * crashOccurred is a suffixed flag; setting it to false clears what isCrashOccurred reports.
     */
    public static void setCrashOccurred(boolean crashOccurred) {
        SymeVexCFApp.getInstance().putSuffixedBoolean("crashOccurred", crashOccurred);
    }

    public static boolean isCrashOccurred() {
        return SymeVexCFApp.getInstance().getBooleanSuffixed("crashOccurred", false);
    }

    /**
     * Searches votingCategoryLinks by talk category, then votingLocationLinks by location, then
     * votingLinks, also keyed by location. Each later step runs only while no link has been found,
     * and an empty category or location skips its map.
     */
    public static String findVotingLink(Talk talk) {
        String link = null;

        Map<String, String> votingCategoryLinks = SymeVexCFApp.getInstance().getUiCustomConfig().getStringMap("votingCategoryLinks");
        if (votingCategoryLinks != null && !TextUtils.isEmpty(talk.getTalkCategory())) {
            link = votingCategoryLinks.get(talk.getTalkCategory());
        }

        if (link == null) {
            Map<String, String> votingLocationLinks = SymeVexCFApp.getInstance().getUiCustomConfig().getStringMap("votingLocationLinks");
            if (votingLocationLinks != null && !TextUtils.isEmpty(talk.getLocation())) {
                link = votingLocationLinks.get(talk.getLocation());
            }
        }

        // This last lookup runs without the empty-location check of the previous step; the result
        // stays null if no map has an entry.
        if (link == null) {
            Map<String, String> votingLinks = SymeVexCFApp.getInstance().getUiCustomConfig().getStringMap("votingLinks");
            if (votingLinks != null) {
                link = votingLinks.get(talk.getLocation());
            }
        }

        return link;
    }

    /**
     * Only tests for presence, so an empty string still counts as configured.
     */
    public static boolean hasFavouriteTakeOverText() {
        return SymeVexCFApp.getInstance().getUiCustomConfig().getString("favouriteTakeOverText") != null;
    }

    /**
     * Callers should check hasFavouriteTakeOverText first, since the text is used directly. For
     * example, counts 3 and 5 turn "kept $(COUNT_PREVIOUS) of $(COUNT_CURRENT)" into "kept 3 of
     * 5".
     */
    public static String getFavouriteTakeOverText(int countPrevious, int countCurrent) {
        String text = SymeVexCFApp.getInstance().getUiCustomConfig().getString("favouriteTakeOverText");
        text = text.replace("$(COUNT_PREVIOUS)", Integer.toString(countPrevious));
        text = text.replace("$(COUNT_CURRENT)", Integer.toString(countCurrent));
        return text;
    }

    /**
     * Cuts the intro text at the first '?', so intro.html?lang=de gives intro.html; text without
     * '?', or null, comes back unchanged.
     */
    public static String getIntroUrlWithoutQuery() {
        String introUrl = getIntroText();
        int queryPos = introUrl != null ? introUrl.indexOf('?') : -1;
        return queryPos >= 0 ? introUrl.substring(0, queryPos) : introUrl;
    }
}
