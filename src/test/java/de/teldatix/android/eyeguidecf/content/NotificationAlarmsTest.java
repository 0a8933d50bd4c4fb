/*
 * Checks alarms and notifications under Robolectric shadows. ShadowAlarmManager lists the
 * scheduled alarms, and the PendingIntent shadow gives back the intent saved in each one. Handing
 * that intent to the receiver's onReceive by hand stands for the alarm firing.
 * ShadowNotificationManager then lists what was posted, and each notification is matched by its
 * text extra. Some tests first install the bundled content through
 * ContentUpdateTest.installBundledContent, or launch the whole app with AppRun.
 */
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
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;

import de.teldatix.android.eyeguidecf.AppRun;
import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.bauma16.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.api.ExhibitorSync;
import app.database.SqlDatabase;
import app.details.TalkDetailsFragment;
import app.feed.CacheTarget;
import app.util.FeedParser;
import app.feed.Inbox;
import app.settings.AppSettings;

/**
 * The alarms set from the bundled push.plist, for favourite talks with a reminder and by
 * SimpleBroadCastReceiver.scheduleNotification show their notification when they fire; the system broadcasts reach
 * their receiver and boot brings the content up.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationAlarmsTest {

    private static NotificationManager notifications() {
        return (NotificationManager) SymeVexCFApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Returns the first posted notification whose EXTRA_TEXT equals the text, or null.
     * String.valueOf turns a missing extra into "null" rather than throwing.
     */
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
        // The saved intent is what onReceive would get, so passing it on by hand stands for the
        // alarm going off.
        return shadowOf(alarm.operation).getSavedIntent();
    }

    @Test
    public void timedNotificationOfTheContentIsShownWhenItsAlarmFires() {
        ContentUpdateTest.installBundledContent();
        AppSettings.setPushNotificationsEnabled(true);
        // Exact alarms are allowed in the shadow, so the scheduler can use them.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        TimedNotificationManager.registerAndReschedule();
        TimedNotificationManager.reschedule();
        AlarmManager alarms = (AlarmManager) SymeVexCFApp.getInstance().getSystemService(Context.ALARM_SERVICE);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertFalse(scheduled.isEmpty());

        // The earliest trigger time is chosen by a linear scan, because the shadow's list order is
        // not relied on.
        ShadowAlarmManager.ScheduledAlarm first = scheduled.get(0);
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            if (alarm.getTriggerAtMs() < first.getTriggerAtMs()) {
                first = alarm;
            }
        }
        Intent intent = fired(first);
        String text = intent.getStringExtra("text");
        // A new receiver instance is used, as the system would create one for each broadcast.
        new TimedNotificationManager().onReceive(SymeVexCFApp.getInstance(), intent);
        assertTrue(AppRun.waitFor(() -> shown(text) != null, 10_000));
        // A content intent must be set, so that tapping the notification opens something.
        assertNotNull(shown(text).contentIntent);

        boolean inInbox = false;
        // The fired notification must also be recorded in the Inbox, with its text in the item's
        // description.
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
        // Schedules the notification 30 units from now; getNextScheduledAlarm then returns that
        // alarm.
        SimpleBroadCastReceiver.scheduleNotification(notification, 30);
        AlarmManager alarms = (AlarmManager) SymeVexCFApp.getInstance().getSystemService(Context.ALARM_SERVICE);
        Intent intent = fired(shadowOf(alarms).getNextScheduledAlarm());

        new SimpleBroadCastReceiver().onReceive(SymeVexCFApp.getInstance(), intent);
        assertNotNull(shown("Last bus at 18:30"));
    }

    /**
     * The system broadcasts reach SimpleBroadCastReceiver through its manifest entry; boot brings the content up. A
     * locale or time-zone change ends the process there (System.exit), so those are only resolved, not sent; Bluetooth
     * turned on starts beacons only where isBeaconEnabled(), which this build has off.
     */
    @Test
    public void bootBroadcastInstallsTheContent() {
        // Each action must resolve to SimpleBroadCastReceiver through the manifest; only the boot
        // broadcast is actually sent.
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_LOCALE_CHANGED,
                Intent.ACTION_TIMEZONE_CHANGED, BluetoothAdapter.ACTION_STATE_CHANGED}) {
            boolean found = false;
            for (ResolveInfo info : SymeVexCFApp.getInstance().getPackageManager().queryBroadcastReceivers(new Intent(action), 0)) {
                found |= SimpleBroadCastReceiver.class.getName().equals(info.activityInfo.name);
            }
            assertTrue(action, found);
        }
        // The content is not installed yet, so the boot broadcast is what has to install it.
        assertEquals(0, ContentSyncManager.getStoredVersion(CacheTarget.DATABASE));
        SymeVexCFApp.getInstance().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The wait needs both conditions, because needsInstall can turn false before the install's
        // cleanup ends.
        assertTrue(AppRun.waitFor(() -> !ContentSyncManager.needsInstall()
                && !SymeVexCFApp.getInstance().getContentCache().isUpdating(), 30_000));
        assertEquals(ContentSyncManager.getBundledVersion(CacheTarget.DATABASE),
                ContentSyncManager.getStoredVersion(CacheTarget.DATABASE));
    }

    /**
     * A talk marked as favourite with a reminder (the second tap on its favourite button) gets an alarm ahead of its
     * start, and the alarm shows the talk (push notifications are off). The process began with a broadcast to the
     * receiver: that instance must not keep the app's start from joining the reminders to the favourites.
     */
    @Test
    public void favouriteTalkWithReminderGetsAnAlarmThatShowsTheTalk() throws Exception {
        // a fresh process, in which the system made this receiver for a broadcast before the app's start
        ReflectionHelpers.setStaticField(TimedNotificationManager.class, "instance", null);
        // The ExhibitorSync instance is also cleared, so the app's start builds it fresh, as in a
        // new process.
        ReflectionHelpers.setStaticField(ExhibitorSync.class, "instance", null);
        // Creating the receiver before the launch reproduces the order in which the system builds
        // it ahead of the app.
        new TimedNotificationManager();

        // the user opens the app; no content update comes between (list updates set to never)
        SymeVexCFApp.getInstance().putStringPref("listUpdateInterval", "NEVER");
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        AppRun run = AppRun.launch(null);
        try {
            EgcfFragmentActivity shell = run.toShell(60_000);
            assertNotNull("the main shell did not show", shell);
            // the talk starts tomorrow, whatever the date of the run
            long start = (System.currentTimeMillis() / 60_000 + 24 * 60) * 60_000;
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            SqlDatabase.getInstance().execSqlWithArgs("update VORTRAEGE set BEGINN = ? where ID = 'V2'",
                    new String[]{format.format(new Date(start))});
            shell.openUri(Uri.parse("egcf://talks?id=V2"));
            final View[] button = new View[1];
            // Polls the fragments until a resumed TalkDetailsFragment shows its title view with a
            // click listener set, because a click before that would do nothing.
            assertTrue(AppRun.waitFor(() -> {
                for (Fragment f : shell.getSupportFragmentManager().getFragments()) {
                    if (f instanceof TalkDetailsFragment && f.isResumed() && f.getView() != null) {
                        button[0] = f.getView().findViewById(R.id.talk_details_title);
                    }
                }
                return button[0] != null && button[0].hasOnClickListeners();
            }, 15_000));
            AlarmManager alarms = (AlarmManager) SymeVexCFApp.getInstance().getSystemService(Context.ALARM_SERVICE);
            button[0].performClick(); // favourite
            button[0].performClick(); // favourite with reminder

            ShadowAlarmManager.ScheduledAlarm reminder = null;
            // Only alarms whose action ends in ACTION_TRIGGER_REMINDER count; if there are
            // several, the last one wins.
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
                if (fired(alarm).getAction().endsWith("ACTION_TRIGGER_REMINDER")) {
                    reminder = alarm;
                }
            }
            assertNotNull("no reminder alarm", reminder);
            // 15 minutes ahead by default
            assertEquals((start - 15 * 60_000) / 1000, reminder.getTriggerAtMs() / 1000);
            new TimedNotificationManager().onReceive(SymeVexCFApp.getInstance(), fired(reminder));
            // The notification shows the talk's title, here the title of V2.
            assertTrue(AppRun.waitFor(() -> shown("Safe lifting with tower cranes") != null, 10_000));
        } finally {
            run.stop();
        }
    }
}
