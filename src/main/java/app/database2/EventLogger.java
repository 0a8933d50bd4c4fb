/*
 * Appends tracked events as tab-separated lines to a file in the app's files dir. It also offers
 * small helpers that turn a scanned link or a sighted beacon into a hall for unlocking
 * innovations. init must run first: until it sets the file, logEvent records nothing. The logging
 * methods share the static file and switch under the class lock, so concurrent calls write whole
 * lines one after another.
 */
package app.database2;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import beacon.BeaconRegion;
import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import app.settings.AppLogger;
import app.settings.AppSettings;

/**
 * The app's own record of tracked events, kept in the app's files dir (events.log, one
 * tab-separated line per event: UTC time, category, action, label, value) while the analytics
 * switch is on; plus the innovation-unlock helpers of QR codes and beacons.
 */
public final class EventLogger {

    private static final String FILE_NAME = "events.log";

    private static File logFile;
    private static boolean enabled;

    private EventLogger() {
    }

    /** Takes the log file's place and the analytics switch ("googleAnalyticsEnabled") as it stands. */
    public static synchronized void init(Context context) {
        logFile = new File(context.getFilesDir(), FILE_NAME);
        // The switch is read once here; later changes arrive only through setEnabled.
        enabled = SymeVexCFApp.getInstance().getBooleanSafe("googleAnalyticsEnabled", Boolean.FALSE);
    }

    /** Mirrors the analytics switch: while off, nothing is recorded. */
    public static synchronized void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }

    public static synchronized void logEvent(String category, String action, String label, Long value) {
        if (!enabled || logFile == null) {
            return;
        }
        // A fresh formatter is built per call because SimpleDateFormat is not thread-safe. Its UTC
        // zone makes the stamp match the literal Z.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder line = new StringBuilder(format.format(new Date()))
                .append('\t').append(clean(category))
                .append('\t').append(clean(action))
                .append('\t').append(clean(label))
                .append('\t').append(value != null ? value.toString() : "")
                .append('\n');
        // The file is opened in append mode and closed after every line, so each event is flushed.
        // On a write failure the error is logged and the event is lost.
        try (Writer writer = new FileWriter(logFile, true)) {
            writer.write(line.toString());
        } catch (IOException e) {
            AppLogger.error(EventLogger.class, e);
        }
    }

    private static String clean(String text) {
        // Tabs and newlines in a field become spaces, so each event stays on one line with exactly
        // five fields.
        return text == null ? "" : text.replace('\t', ' ').replace('\n', ' ');
    }

    /**
     * The hall a scanned innovation link names in its "hall" parameter; an empty value or "*"
     * stands for all halls ("*"). Null when the link names no hall.
     */
    public static String hallFromUri(Uri uri) {
        // Opaque links such as mailto: have no query, and asking one for a parameter throws, so
        // they return null first.
        if (uri == null || uri.isOpaque()) {
            return null;
        }
        String hall = uri.getQueryParameter("hall");
        if (hall == null) {
            return null;
        }
        hall = hall.trim();
        // A value of " 7 " yields "7"; a link with hall= and nothing after it yields "*".
        return TextUtils.isEmpty(hall) ? "*" : hall;
    }

    /**
     * True while innovations stay locked until a hall is unlocked (by QR code or beacon); false
     * when config.plist "innovationsUnlocked" shows them all anyway.
     */
    public static boolean isUnlockedState() {
        return !AppSettings.isInnovationsUnlocked();
    }

    /** The hall a sighted beacon stands for: its major number. */
    public static String getHall(BeaconRegion region) {
        // A beacon with major 12 stands for hall "12".
        return region != null ? Integer.toString(region.getMajor()) : null;
    }
}
