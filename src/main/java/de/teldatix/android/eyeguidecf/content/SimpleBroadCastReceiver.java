/*
 * Handles system broadcasts and the app's own actions, dispatching on the intent action.
 * scheduleNotification puts a Notification into a one-shot broadcast addressed to this receiver
 * and sets an exact alarm for it. When the alarm fires, onReceive posts that notification. After
 * boot, content cache setup waits until the external files dir is available. Locale and timezone
 * changes end the process, call accept and reject go to PushHelper, and the beacon service is
 * started or stopped on request or when Bluetooth turns on.
 */
package de.teldatix.android.eyeguidecf.content;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;

import java.util.concurrent.TimeUnit;

import app.settings.AppLogger;
import app.settings.AppSettings;
import app.util.AppUtils;
import app.util.PushHelper;

public final class SimpleBroadCastReceiver extends BroadcastReceiver {
    public static String startBeaconAction = "START_BEACON_SERVICE";
    public static String stopBeaconAction = "STOP_BEACON_SERVICE";
    public static String showNotificationAction = "SHOW_NOTIFICATION_SERVICE";
    public static String callAcceptAction = "CALL_ACCEPT";
    public static String callRejectAction = "CALL_REJECT";
    private static String notificationExtra = "notification";

    /**
     * Each call takes the next request code from a counter kept in preferences, so a new pending
     * intent does not match and replace one still waiting. For example, a stored value of 4 makes
     * this call use 5 and store 5. The delay is counted from elapsedRealtime and wakes the device.
     * If a SecurityException is thrown, it is logged and no notification is scheduled.
     */
    public static void scheduleNotification(Notification notification, int delayInSeconds) {
        int lastUsedCode = SymeVexCFApp.getInstance().getIntSafe("notification_last_used_code", 0);

        int newCode = lastUsedCode + 1;

        Intent notificationIntent = new Intent(SymeVexCFApp.getInstance().getApplicationContext(), SimpleBroadCastReceiver.class);
        notificationIntent.putExtra(notificationExtra, notification);
        notificationIntent.setAction(showNotificationAction);
        int flags = PendingIntent.FLAG_ONE_SHOT;
        // FLAG_IMMUTABLE exists only from API 23, so older devices get FLAG_ONE_SHOT alone.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            flags = flags | PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(SymeVexCFApp.getInstance().getApplicationContext(), newCode, notificationIntent, flags);

        SymeVexCFApp.getInstance().putIntPref("notification_last_used_code", newCode);

        AlarmManager alarmManager;
        alarmManager = (AlarmManager) SymeVexCFApp.getInstance().getSystemService(Context.ALARM_SERVICE);

        try {
            AppUtils.setExactAlarm(alarmManager, AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayInSeconds * 1000, pendingIntent);
        } catch (SecurityException securityException) {
            AppLogger.error(securityException);
        }
    }

    @Override public void onReceive(Context context, Intent intent) {
        final String action = intent != null ? intent.getAction() : null;

        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            AppLogger.debug("-- EGCF Boot init --");
            // A null external files dir is taken to mean that storage is not yet usable after
            // boot.
            boolean appIsAccessible = SymeVexCFApp.getInstance().getExternalFilesDir(null) != null;
            if (!appIsAccessible) {
                // the external files dir may not be available yet during boot, so retry after one minute
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Re-runs the whole boot branch, so the check repeats once a minute until
                        // the directory becomes available.
                        onReceive(context, intent);
                    }
                }, TimeUnit.MINUTES.toMillis(1));
            } else {
                SymeVexCFApp.getInstance().getContentCache().initialize(null);
            }
        } else if (Intent.ACTION_SHUTDOWN.equals(action)) {
            AppLogger.logByState("-- ACTION_SHUTDOWN received --");
        } else if ("android.intent.action.QUICKBOOT_POWEROFF".equals(action)) {
            AppLogger.logByState("-- QUICKBOOT_POWEROFF received --");
        } else if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
            AppLogger.debug("-- locale changed, exiting --");
            // Any locale change terminates the process outright. The timezone branch below does
            // the same.
            System.exit(0);
        } else if (Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
            AppLogger.debug("-- timezone changed, exiting --");
            System.exit(0);
        } else if (callAcceptAction.equals(action)) {
            AppLogger.debug("call accepted");
            PushHelper.onMessage(context, intent);
        } else if (callRejectAction.equals(action)) {
            AppLogger.debug("call rejected");
            PushHelper.onResult(context, intent);
        } else if (startBeaconAction.equals(action)) {
            SymeVexCFApp.getInstance().launchBeaconService();
        } else if (stopBeaconAction.equals(action)) {
            SymeVexCFApp.getInstance().stopBeaconService();
        } else if (showNotificationAction.equals(action)) {
            NotificationManager notificationManager = (NotificationManager) SymeVexCFApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = intent.getParcelableExtra(notificationExtra);
            // The hash code of a new Object serves as the id, so each alarm usually gets its own
            // notification instead of replacing an earlier one.
            int notificationId = (new Object()).hashCode();
            notificationManager.notify(notificationId, notification);
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // at this place we launch the service after the default bluetooth adapter is turned on.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

            if (state == BluetoothAdapter.STATE_ON) {
                // The beacon service is launched only when both the BLE setting and the app's
                // beacon flag are on.
                if (AppSettings.isBleServiceEnabled() && SymeVexCFApp.getInstance().isBeaconEnabled()) {
                    SymeVexCFApp.getInstance().launchBeaconService();
                }
            }
        }
    }

}
