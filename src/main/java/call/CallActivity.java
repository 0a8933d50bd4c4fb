/*
 * onStartCommand reads the intent, shows the ringing notification through startForeground and
 * schedules stopTask. stopTask ends the foreground state, removes the notification and stops the
 * service. The ring time is what is left until expiration, or 60 seconds. A new start command
 * replaces the pending stopTask, and onDestroy cancels it so the task cannot run after the service
 * is destroyed.
 */
package call;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import app.settings.AppLogger;
import app.util.CallNotifications;

import java.util.concurrent.TimeUnit;

/**
 * The incoming video call, started by ReceiverService as a foreground service (despite its name) with
 * ACTION_CALL, the call's app-scheme URI and the extras title, message and expiration (epoch ms). It rings with
 * a call notification on the incoming-calls channel whose tap opens the URI, until the call expires.
 */
public class CallActivity extends Service {
    /**
     * One id serves both startForeground and the notification, so a later start command replaces
     * the call that is shown.
     */
    static final int NOTIFICATION_ID = 0xCA11;
    /** How long a call without expiration rings. */
    static final long DEFAULT_RING_MILLIS = TimeUnit.SECONDS.toMillis(60);

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable stopTask = new Runnable() {
        @Override
        public void run() {
            AppLogger.info("incoming call ended");
            stopForeground(true);
            stopSelf();
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is tolerated; the notification is then built with a null URI, title and
        // message.
        Uri uri = intent != null ? intent.getData() : null;
        String title = intent != null ? intent.getStringExtra("title") : null;
        String message = intent != null ? intent.getStringExtra("message") : null;
        Notification notification = CallNotifications.createNotification(title, message, NOTIFICATION_ID, uri,
                null, "video");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The three-argument form with a foreground service type exists from Android Q on.
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }

        long ringMillis = DEFAULT_RING_MILLIS;
        String expiration = intent != null ? intent.getStringExtra("expiration") : null;
        if (!TextUtils.isEmpty(expiration)) {
            try {
                // An expiration 5000 ms ahead rings for 5 seconds; one already past gives 0, so
                // stopTask runs at once. A non-numeric value keeps the 60-second default.
                ringMillis = Math.max(0, Long.parseLong(expiration) - System.currentTimeMillis());
            } catch (NumberFormatException e) {
                AppLogger.info("invalid call expiration " + expiration);
            }
        }
        // Clears the timer of an earlier start, so only one stopTask is pending.
        handler.removeCallbacks(stopTask);
        handler.postDelayed(stopTask, ringMillis);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(stopTask);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
