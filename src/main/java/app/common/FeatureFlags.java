/*
 * Static switches for optional favourites features. Each call reads the app configuration or an
 * AppSettings value afresh, so a change is seen on the next call and nothing is cached here.
 */
package app.common;

import app.settings.AppSettings;
import de.teldatix.android.eyeguidecf.SymeVexCFApp;

/**
 * Switches of optional favourites features, read from the app configuration.
 */
public final class FeatureFlags {

    private FeatureFlags() {
    }

    /** config.plist "privateEventButtonHidden": hides "add private event" on the favourite talks list. */
    public static boolean isPrivateEventButtonHidden() {
        return SymeVexCFApp.getInstance().getConfig().getBoolean("privateEventButtonHidden", false);
    }

    /** Private contacts come from scanned badges, so they need person favourites from QR codes. */
    public static boolean isPrivateContactEnabled() {
        return AppSettings.isPersonFavoritesFromQrCodeEnabled();
    }

    /**
     * Follows the map's round-trip setting.
     */
    public static boolean isRoundTripEnabled() {
        return AppSettings.isMapRoundTripEnabled();
    }
}
