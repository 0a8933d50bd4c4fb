/*
 * Holds the intent extra keys and the credentials template as constants, plus the mutable static
 * sync URL and MapLocalization, whose fromName parses the config value and falls back to NONE. The
 * private constructor keeps the class from being instantiated.
 */
package de.teldatix.android.eyeguidecf;

import java.util.Locale;

/**
 * App-wide constants and the favourites sync URL.
 */
public final class AppConstants {

    /** Intent extra: the started screen slides in from the left (BaseActivity). */
    public static final String EXTRA_SLIDE_IN_FROM_LEFT = "de.teldatix.android.eyeguidecf.EXTRA_SLIDE_IN_FROM_LEFT";

    /** Intent extra: the started screen is shown while the old one slides out to the left (BaseActivity). */
    public static final String EXTRA_SLIDE_OUT_TO_LEFT = "de.teldatix.android.eyeguidecf.EXTRA_SLIDE_OUT_TO_LEFT";

    /**
     * Credentials part of the favourites sync request. While it holds the $(PASSWORD) placeholder the sync asks
     * for user name and password; without it only an e-mail address is asked for (registration mode).
     */
    public static final String VALUE_PASSWORD = "$(USERNAME):$(PASSWORD)";

    /**
     * Favourites sync URL: urlconfig kwebtours_url (or the test link's updateSyncURL) with its placeholders filled
     * in by SymeVexCFApp; null until the configs are loaded.
     */
    public static String baseUrl;

    /** How the hall plan localizes the user (config.plist mapLocalization). */
    public enum MapLocalization {
        /** no localization on the hall plan */
        NONE,
        /** position only from a booth (stand QR code) */
        BOOTH,
        /** the user may also set the position by hand ("I am here") */
        MANUAL;

        /** The mode of a config value (case ignored); NONE for a missing or unknown value. */
        public static MapLocalization fromName(String name) {
            // null is checked first because trim() would throw on it.
            if (name == null) {
                return NONE;
            }
            try {
                // Trimmed and upper-cased with Locale.ROOT, so the device language can't change
                // the letters: ' manual ' gives MANUAL, 'Booth' gives BOOTH, and 'hall' throws and
                // yields NONE.
                return valueOf(name.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                return NONE;
            }
        }
    }

    private AppConstants() {
    }
}
