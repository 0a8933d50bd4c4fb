/*
 * Builds Android notifications for calls and general messages from a title, text, optional link
 * URI and key/value extras. Every build first makes sure the matching notification channel exists
 * on Android O and later. It then records the message in the Inbox and wraps the link in a
 * PendingIntent that opens an activity. The channel argument decides the rest: the value "video"
 * selects the high-importance incoming-call channel with a ringtone and a full-screen intent, and
 * any other value, null included, selects the default channel. The create* methods are thin entry
 * points that fill in defaults for id, type and tag and return a finished, auto-cancelling
 * Notification.
 */
package app.util;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.feed.Inbox;
import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;

public final class CallNotifications {

    /**
     * The channel is ensured before the builder names it, so on Android O and later the channel
     * already exists when the built notification is posted. Each call also appends an Inbox entry,
     * so building the same message twice records it twice. The builder is returned unbuilt;
     * buildCallNotification builds it and adds auto-cancel.
     */
    public static NotificationCompat.Builder buildCallBuilder(String title, String text, int id, Uri uri, KeyValueEntry[] params, String channel, int type, String tag) {
        ensureCallChannel(channel);
        Inbox.addToInbox(title, tag, text, uri, params, channel, type);

        PendingIntent pi = buildCallIntent(uri, params);
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Below Android N a null title is replaced by the app name; from N on the title is passed
        // through as given, null included.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N && title == null) {
            title = SymeVexCFApp.getInstance().getString(R.string.app_name);
        }
        boolean callIsVideo = "video".equals(channel);
        // Despite its name, this value is handed to the builder as the channel ID. It must equal
        // the ID that ensureCallChannel registers for the same channel argument.
        String group = callIsVideo ? "EGCF_INCOMING_CALLS" : "EGCF";

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(SymeVexCFApp.getInstance().getApplicationContext(),group)
                .setSmallIcon(R.drawable.notification_silhouette)
                .setContentTitle(title)
                .setContentText(text);

        // Video calls get high priority and the call category, which count on devices before O.
        // The same PendingIntent serves both as the tap action and as a full-screen intent that
        // can bring up the call screen directly.
        if (callIsVideo) {
            notificationBuilder
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setCategory(Notification.CATEGORY_CALL)
                    .setContentIntent(pi)
                    .setFullScreenIntent(pi, true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSound(sound);

        } else {
           // Other messages only open the link on tap and play the default notification sound; on
           // O and later the channel's own settings decide the sound.
           notificationBuilder
                .setContentIntent(pi)
                .setSound(sound);
        }

        // BigTextStyle lets long text expand instead of being cut to one collapsed line.
        NotificationCompat.BigTextStyle nstyle = new NotificationCompat.BigTextStyle();
        nstyle.bigText(text);
        notificationBuilder.setStyle(nstyle);

        return notificationBuilder;
    }

    public static Notification buildCallNotification(String title, String text, int id, Uri uri, KeyValueEntry[] params, String channel, int type, String tag) {
        final Notification notification = buildCallBuilder(title, text, id, uri, params, channel, type, tag).build();
        // With auto-cancel the notification is removed as soon as the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        return notification;
    }

    /**
     * Channels exist only from Android O on. Creation is skipped when the ID is already
     * registered, so the importance, title and sound chosen here take effect only when the channel
     * is first created on a device.
     */
    private static void ensureCallChannel(String channel) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        boolean callIsVideo = "video".equals(channel);
        NotificationManager nm = SymeVexCFApp.getInstance().getApplicationContext().getSystemService(NotificationManager.class);
        String channelID = callIsVideo ? "EGCF_INCOMING_CALLS" : "EGCF";

        if (nm.getNotificationChannel(channelID) == null) {
            final Application app = SymeVexCFApp.getInstance();
            String channelTitle = callIsVideo ? app.getString(R.string.mm_incoming_calls) : app.getString(R.string.app_name);
            int prio = callIsVideo ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel channelObj = new NotificationChannel(channelID, channelTitle, prio);
            channelObj.setDescription(callIsVideo ? SymeVexCFApp.getInstance().getString(R.string.mm_incoming_calls) : SymeVexCFApp.getInstance().getString(R.string.notification_channel_description));
            // The video channel plays a bundled raw resource, addressed through an
            // android.resource URI of this package. Ringtone usage and the ring stream make it
            // sound like an incoming call rather than a short chime.
            if (callIsVideo) {
                channelObj.setSound(
                        Uri.parse("android.resource://" + SymeVexCFApp.getInstance().getApplicationContext().getPackageName() + "/" + R.raw.android),
                        new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .setLegacyStreamType(AudioManager.STREAM_RING)
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                .build());
            }
            nm.createNotificationChannel(channelObj);
        }
    }

    private static PendingIntent buildCallIntent(Uri uri, KeyValueEntry[] params) {
        Intent intent;
        // Without a URI the intent carries no action or data, only the extras. Otherwise the link
        // is first resolved through UriUtils.resolveEgcfLink and opened with ACTION_VIEW.
        if (uri == null) {
            intent = new Intent();
        } else {
            Uri egcfUri = UriUtils.resolveEgcfLink(uri);
            intent = new Intent(Intent.ACTION_VIEW, egcfUri);
        }
        // Each entry becomes an intent extra; when a key repeats, the later entry's value wins.
        if (params != null) {
            for (KeyValueEntry param : params) {
                intent.putExtra(param.getKey(), param.getValue());
            }
        }
        int activityFlag = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE is only available from API 23
        activityFlag |= Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? 0 : PendingIntent.FLAG_IMMUTABLE;

        // A fresh object's identity hash is used as the request code, so separate notifications
        // usually get separate PendingIntents. Otherwise FLAG_UPDATE_CURRENT would overwrite the
        // extras of one shared intent.
        return PendingIntent.getActivity(
                SymeVexCFApp.getInstance().getApplicationContext(),
                new Object().hashCode(),
                intent,
                activityFlag);
    }

    /**
     * Passes callId through as the id. The websocket text argument is used as the channel, so
     * passing "video" produces the incoming-call style.
     */
    public static Notification createNotification(String title, String text, int callId,
                                                  Uri communityImageURL, KeyValueEntry[] params,
                                                  String text_for_websocket) {
        return buildCallNotification(
                title,
                text,
                callId,
                communityImageURL,
                params,
                text_for_websocket,
                0,
                null
        );
    }

    /**
     * Same as createNotification with id 0, type 0 and no tag.
     */
    public static Notification createNotificationDefault(String title, String text, Uri communityImageURL, KeyValueEntry[] params, String textWebsocket) {
        return buildCallNotification(
                title,
                text,
                0, // no notificationId needed
                communityImageURL,
                params,
                textWebsocket,
                0,
                null
        );
    }

    /**
     * Like createNotificationDefault, but forwards the caller's type to the Inbox entry.
     */
    public static Notification createNotificationWithType(
            String title, String text, Uri communityImageURL, KeyValueEntry[] params,
            String texttWebsocketChannel, int type) {
        return buildCallNotification(
                title,
                text,
                0, // no notificationId needed
                communityImageURL,
                params,
                texttWebsocketChannel,
                type,
                null
        );
    }

    /**
     * Like createNotificationDefault, but forwards the caller's tag to the Inbox entry.
     */
    public static Notification createNotificationWithTag(
            String title, String text, Uri communityImageURL, KeyValueEntry[] params,
            String texttWebsocketChannel, String tag) {
        return buildCallNotification(
                title,
                text,
                0, // no notificationId needed
                communityImageURL,
                params,
                texttWebsocketChannel,
                0,
                tag
        );
    }
}
