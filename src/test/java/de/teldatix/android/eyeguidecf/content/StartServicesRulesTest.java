/*
 * Covers the services the start brings up: timed push notifications, content images looked up by
 * id, banner clicks and tab badges. Before each test, the data and pics versions are set to 1 and
 * minimal config.plist, urlconfig.plist and an empty en/uicustom.plist are written into data/1, so
 * loadConfigs finds a content version. The helpers wrap dict bodies in a plist envelope and build
 * push.plist entries whose dates are formatted in UTC.
 */
package de.teldatix.android.eyeguidecf.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;

import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.views.BannerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.TimeZone;

import app.feed.AppSession;
import app.model3.TileItem;
import app.settings.AppSettings;
import badge.BadgeCount;
import badge.BadgeManager;

/**
 * Rules of the services the start brings up: the timed notifications of push.plist, the splash and
 * interstitial images of the content, the tab badges.
 */
@RunWith(RobolectricTestRunner.class)
public class StartServicesRulesTest {
    private static final String PLIST_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>";
    private static final String PLIST_TAIL = "</dict></plist>";

    /**
     * data/1, the folder of the stored data version, which each test writes into.
     */
    private File dataDir;

    @Before
    public void writeConfigs() throws IOException {
        SymeVexCFApp.getInstance().putStringPref("data", "1");
        SymeVexCFApp.getInstance().putStringPref("pics", "1");
        dataDir = new File(StorageManager.INSTANCE.getDataDir(), "1");
        write(new File(dataDir, "config.plist"), "<key>hallStandSeparator</key><string>/</string>");
        write(new File(dataDir, "urlconfig.plist"), "<key>kapp_name_base</key><string>fair</string>");
        write(new File(dataDir, "en/uicustom.plist"), "");
    }

    private static void write(File file, String dict) throws IOException {
        StorageManager.INSTANCE.writeString(file, PLIST_HEAD + dict + PLIST_TAIL, false);
    }

    /**
     * Builds one mapping entry with title "Title " plus the id and a UTC date with second
     * precision. When interests is null the interests key is left out, so the entry goes to every
     * user.
     */
    private static String entry(String id, long time, String interests) {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        return "<dict><key>id</key><string>" + id + "</string><key>title</key><string>Title " + id + "</string>"
                + "<key>text</key><string>Text</string><key>date</key><date>" + iso.format(new Date(time)) + "</date>"
                + (interests == null ? "" : "<key>interests</key><array><string>" + interests + "</string></array>")
                + "</dict>";
    }

    @Test
    public void pushPlistSchedulesFutureNotificationsForTheUsersInterests() throws IOException {
        long now = System.currentTimeMillis();
        // Four entries: one in the past, one for everyone at +1 h, "press" at +2 h and "cars" at
        // +2.5 h (9000 s).
        write(new File(dataDir, "en/push.plist"), "<key>mapping</key><array>"
                + entry("past", now - 3600_000L, null)
                + entry("all", now + 3600_000L, null)
                + entry("press", now + 7200_000L, "press")
                + entry("cars", now + 9000_000L, "cars")
                + "</array>");
        SymeVexCFApp.getInstance().loadConfigs();
        assertNotNull(SymeVexCFApp.getInstance().getPushConfig());
        // With interests set to press and talk reminders off, only the "all" and "press" entries
        // should get alarms.
        AppSettings.setInterests(new HashSet<>(Arrays.asList("press")));
        SymeVexCFApp.getInstance().putBooleanPref("talk_reminders", false);
        AlarmManager alarms = (AlarmManager) SymeVexCFApp.getInstance().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);

        TimedNotificationManager.registerAndReschedule();
        TimedNotificationManager.reschedule();

        Set<Long> times = new TreeSet<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
            // The plist dates carry whole seconds only, so the expected times are compared in
            // seconds.
            times.add(alarm.getTriggerAtMs() / 1000);
        }
        assertEquals(new TreeSet<>(Arrays.asList((now + 3600_000L) / 1000, (now + 7200_000L) / 1000)), times);
        assertTrue(TimedNotificationManager.hasPending());
        TimedNotificationManager.release();
    }

    @Test
    public void scheduledNotificationsGetTheirOwnRequestCodes() {
        AlarmManager alarms = (AlarmManager) SymeVexCFApp.getInstance().getSystemService(Context.ALARM_SERVICE);
        Notification notification = new Notification();
        SimpleBroadCastReceiver.scheduleNotification(notification, 30);
        SimpleBroadCastReceiver.scheduleNotification(notification, 60);

        // Each call takes the next request code from this counter; distinct codes keep the second
        // PendingIntent from replacing the first.
        assertEquals(2, SymeVexCFApp.getInstance().getIntSafe("notification_last_used_code", 0));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(2, scheduled.size());
        // An elapsed-realtime alarm, because the notification is scheduled by a delay rather than
        // a wall-clock time.
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, scheduled.get(0).getType());
    }

    @Test
    public void splashAndInterstitialImagesAreFoundByIdInTheContent() throws IOException {
        File pics = StorageManager.INSTANCE.getPicturesDir();
        StorageManager.INSTANCE.writeString(new File(pics, "bg/splash1.png"), "x", false);
        StorageManager.INSTANCE.writeString(new File(pics, "ads/inter7_a.gif"), "x", false);
        StorageManager.INSTANCE.writeString(new File(pics, "ads/startup_fair.png"), "x", false);

        // Files are found by the id as a name prefix: splash images under bg/, interstitial images
        // under ads/.
        assertEquals("splash1.png", AppSession.getInstance().getSplashFile("splash1").getName());
        assertEquals("inter7_a.gif", AppSession.getInstance().getInterstitialFile("inter7").getName());
        assertNull(AppSession.getInstance().getInterstitialFile("inter8"));
        // Ids are separated by "|", and only ids that have an image produce a file, so inter8 adds
        // nothing.
        assertEquals(1, AppSession.getInstance().getBannerFiles("inter7|inter8").length);

        assertTrue(AppSession.getInstance().isFeedReady());
        AppSession.getInstance().onAdClosed();
        assertFalse(AppSession.getInstance().isFeedReady());
    }

    @Test
    public void bannerClickOpensTheImageShownWhenAnEarlierIdHasNoImage() throws IOException {
        StorageManager.INSTANCE.writeString(new File(StorageManager.INSTANCE.getPicturesDir(), "ads/b2_a.png"), "x", false);
        SymeVexCFApp.getInstance().loadConfigs();
        BannerView view = new BannerView(RuntimeEnvironment.getApplication(), null);
        String[] hit = new String[2];
        // The listener records the id and target of the click, so the test can check which pair
        // was used.
        AppSession.getInstance().bindBanner(view, (id, target) -> {
            hit[0] = id;
            hit[1] = target;
        });

        // Ids and targets are parallel lists split on "|". Only b2 has an image, so the view shows
        // b2, and the click must report b2 with its own target, the second one.
        AppSession.getInstance().displayBanner("b1|b2", "egcf://a|egcf://b", "tag", true, false);
        view.performClick();

        assertEquals("b2", hit[0]);
        assertEquals("egcf://b", hit[1]);
    }

    @Test
    public void tabBadgeSumsTheBadgeTypesAssignedToTheTab() {
        BadgeManager badges = BadgeManager.getInstance();
        // Clears RSS first, so counts left by earlier use do not enter the sum.
        badges.clearBadges(BadgeManager.BadgeType.RSS);
        badges.setBadge(BadgeManager.BadgeType.RSS, new BadgeCount(3, 0));
        // setBadge adds counts: 3 and then 2 give 5 for the tab.
        badges.setBadge(BadgeManager.BadgeType.RSS, new BadgeCount(2, 0));
        badges.assignBadge(TileItem.TileType.RSS, BadgeManager.BadgeType.RSS);
        assertEquals(5, badges.getBadgeCount(TileItem.TileType.RSS));

        badges.setCount(BadgeManager.BadgeType.MATCHMAKING_MESSAGES, 4, "unread_messages");
        badges.setCount(BadgeManager.BadgeType.MATCHMAKING_CONTACT_REQUESTS, 1, "contact_requests");
        badges.assignBadge(TileItem.TileType.MATCHMAKING, BadgeManager.BadgeType.MATCHMAKING_MESSAGES);
        badges.assignBadge(TileItem.TileType.MATCHMAKING, BadgeManager.BadgeType.MATCHMAKING_CONTACT_REQUESTS);
        // A tab sums every badge type assigned to it: 4 messages plus 1 request gives 5.
        assertEquals(5, badges.getBadgeCount(TileItem.TileType.MATCHMAKING));
        badges.setCount(BadgeManager.BadgeType.MATCHMAKING_MESSAGES, 0, "unread_messages");
        // setCount replaces the value, so setting messages to 0 leaves only the single contact
        // request.
        assertEquals(1, badges.getBadgeCount(TileItem.TileType.MATCHMAKING));
    }
}
