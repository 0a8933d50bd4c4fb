package de.teldatix.android.eyeguidecf.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import de.teldatix.android.eyeguidecf.AppRun;
import de.teldatix.android.eyeguidecf.SymeVexCFApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import app.feed.CacheTarget;
import app.util.FeedParser;
import app.feed.Inbox;
import app.settings.AppSettings;

/**
 * S8: the alarms set from the bundled push.plist and by SimpleBroadCastReceiver.scheduleNotification
 * show their notification when they fire; the boot broadcast brings the content up.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationAlarmsTest {

    private static NotificationManager notifications() {
        return (NotificationManager) SymeVexCFApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Notification shown(String text) {
        for (Notification n : shadowOf(notifications()).getAllNotifications()) {
            if (text.equals(String.valueOf(n.extras.getCharSequence(NotificationCompat.EXTRA_TEXT)))) {
                return n;
            }
        }
        return null;
    }

    /** What the system delivers when the alarm goes off. */
    private static Intent fired(ShadowAlarmManager.ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }

    @Test
    public void timedNotificationOfTheContentIsShownWhenItsAlarmFires() {
        ContentUpdateTest.installBundledContent();
        AppSettings.setPushNotificationsEnabled(true);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        TimedNotificationManager.registerAndReschedule();
        TimedNotificationManager.reschedule();
        AlarmManager alarms = (AlarmManager) SymeVexCFApp.getInstance().getSystemService(Context.ALARM_SERVICE);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertFalse(scheduled.isEmpty());

        ShadowAlarmManager.ScheduledAlarm first = scheduled.get(0);
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            if (alarm.getTriggerAtMs() < first.getTriggerAtMs()) {
                first = alarm;
            }
        }
        Intent intent = fired(first);
        String text = intent.getStringExtra("text");
        new TimedNotificationManager().onReceive(SymeVexCFApp.getInstance(), intent);
        assertTrue(AppRun.waitFor(() -> shown(text) != null, 10_000));
        assertNotNull(shown(text).contentIntent);

        boolean inInbox = false;
        for (FeedParser.FeedItem item : Inbox.getItemsSince(System.currentTimeMillis())) {
            inInbox |= String.valueOf(item.getDescription()).contains(text);
        }
        assertTrue(inInbox);
        TimedNotificationManager.release();
    }

    @Test
    public void scheduledNotificationIsPostedWhenItsAlarmFires() {
        Notification notification = new NotificationCompat.Builder(SymeVexCFApp.getInstance(), "default")
                .setContentTitle("Fair").setContentText("Last bus at 18:30").build();
        SimpleBroadCastReceiver.scheduleNotification(notification, 30);
        AlarmManager alarms = (AlarmManager) SymeVexCFApp.getInstance().getSystemService(Context.ALARM_SERVICE);
        Intent intent = fired(shadowOf(alarms).getNextScheduledAlarm());

        new SimpleBroadCastReceiver().onReceive(SymeVexCFApp.getInstance(), intent);
        assertNotNull(shown("Last bus at 18:30"));
    }

    @Test
    public void bootBroadcastInstallsTheContent() {
        assertEquals(0, ContentSyncManager.getStoredVersion(CacheTarget.DATABASE));
        new SimpleBroadCastReceiver().onReceive(SymeVexCFApp.getInstance(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(AppRun.waitFor(() -> !ContentSyncManager.needsInstall()
                && !SymeVexCFApp.getInstance().getContentCache().isUpdating(), 30_000));
        assertEquals(ContentSyncManager.getBundledVersion(CacheTarget.DATABASE),
                ContentSyncManager.getStoredVersion(CacheTarget.DATABASE));
    }
}
