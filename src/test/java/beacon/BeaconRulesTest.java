/*
 * An end-to-end beacon test on the sample content. The content cache is initialised and awaited,
 * then BeaconManager starts. A hand-built advertisement is parsed into a beacon and passed to
 * BeaconManager's ranging callback, just as the AltBeacon library would call it. The test then
 * waits for RouteMapManager to report a position and checks the posted notifications. waitFor
 * idles the main looper between checks, so handlers and callbacks posted on the main thread get to
 * run.
 */
package beacon;

import de.teldatix.android.eyeguidecf.SampleContent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import app.api.RouteMapManager;
import app.database2.AppDatabase;
import app.feed.ContentItem;
import app.settings.AppSettings;
import app.util.GeoMath;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.content.SyncCallback;

/**
 * Beacon rules on the sample content: an iBeacon advertisement of Hall A (UUID f7826da6-...,
 * major 1, minor 1), parsed by the app's parser and handed in as a ranging result through the
 * AltBeacon library, fires the beacon.plist rule's notification and puts the visitor at the
 * beacon's stored place.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconRulesTest {

    @Before
    public void installSampleContent() throws Exception {
        // The beacon.plist installed here holds the rule that fires the welcome notification.
        SampleContent.installConfigs("config.plist", "urlconfig.plist", "en/uicustom.plist", "en/beacon.plist");
        SampleContent.writeDatabase();
        // Clears RouteMapManager's static instance, so the next getInstance creates a new manager
        // with no position carried over from an earlier test.
        Field instance = RouteMapManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void release() {
        // Releasing the manager and closing the database leaves nothing for the next test to
        // inherit.
        BeaconManager.release();
        AppDatabase.INSTANCE.close();
    }

    /**
     * Polls up to 250 times with a 20 ms sleep, about five seconds in all, and returns false on
     * timeout so the caller's assertTrue fails.
     */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Flags, then the Apple iBeacon frame: UUID, major 1, minor 1, measured power -59. */
    private static byte[] advertisement() {
        // Thirty bytes: the nine header bytes, then 16 UUID bytes at offsets 9 to 24, then major,
        // minor and power.
        byte[] frame = new byte[30];
        byte[] head = {0x02, 0x01, 0x06, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, frame, 0, head.length);
        String uuid = "f7826da64fa24e988024bc5b71e0893e";
        for (int i = 0; i < 16; i++) {
            // Each pair of hex characters becomes one byte; the cast keeps values above 0x7f as
            // negative bytes.
            frame[9 + i] = (byte) Integer.parseInt(uuid.substring(2 * i, 2 * i + 2), 16);
        }
        // Major and minor are each two bytes, high byte first, so 0 followed by 1 gives the value
        // 1.
        frame[25] = 0;
        frame[26] = 1;
        frame[27] = 0;
        frame[28] = 1;
        frame[29] = (byte) -59;
        return frame;
    }

    @Test
    public void rangedHallBeaconNotifiesAndLocates() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Turned on first, so the rule's notification is allowed to be posted.
        AppSettings.setPushNotificationsEnabled(true);
        // the content is ready before beacons are ranged, as in the running app
        final boolean[] ready = {false};
        SymeVexCFApp.getInstance().getContentCache().initialize(new SyncCallback.ReadyCallback() {
            @Override
            public void onReady() {
                ready[0] = true;
            }

            @Override
            public void onFault(Throwable tr) {
                // A fault also ends the wait, so a broken content load fails on the later
                // assertions instead of the timeout.
                ready[0] = true;
            }

            @Override
            public void onStateChanged(ContentItem target, SyncCallback.SyncState mode, int progress, int max) {
            }

            @Override
            public boolean isCancelled() {
                return false;
            }
        });
        assertTrue(waitFor(() -> ready[0]));
        assertTrue(BeaconManager.initialize(app));

        // The app's SyncListener parses the bytes with RSSI -60, and the result is a BeaconRegion,
        // the app's own beacon type.
        org.altbeacon.beacon.Beacon ranged = new SyncListener().fromScanData(advertisement(), -60, null, System.currentTimeMillis());
        assertTrue(ranged instanceof BeaconRegion);
        assertEquals(1, ((BeaconRegion) ranged).getMajor());

        // the scanner's ranging callback, as the library calls it for the app's region
        Field field = BeaconManager.class.getDeclaredField("instance");
        field.setAccessible(true);
        // BeaconManager's static instance is the RangeNotifier itself, so calling it directly has
        // the same effect as a ranging pass.
        RangeNotifier notifier = (RangeNotifier) field.get(null);
        notifier.didRangeBeaconsInRegion(Collections.singletonList(ranged), new Region("EGCFBeaconRegion", null, null, null));

        // The position is set asynchronously, so the test polls until RouteMapManager holds it.
        assertTrue(waitFor(() -> RouteMapManager.getInstance().getGpsPoint() != null));
        RouteMapManager.NavPoint point = RouteMapManager.getInstance().getGpsPoint();
        // The position must lie within 1 m of the beacon's stored coordinates, and the node id
        // must match the stored node.
        assertEquals(0.0, GeoMath.haversineDistance(48.1390791, 11.5514431,
                point.getLocation().getLatitude(), point.getLocation().getLongitude()), 1.0);
        assertEquals("1", point.getNode().getId());

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean welcomed = false;
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
            // Any posted notification whose text starts with the welcome phrase passes the check;
            // |= keeps the result true once it has been seen.
            welcomed |= text != null && text.toString().startsWith("Welcome to Hall A");
        }
        assertTrue(welcomed);
    }
}
