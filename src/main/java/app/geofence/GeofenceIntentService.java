/*
 * Handles geofence transition intents from Play services and turns matching actions into
 * notifications. It returns early when the manager has no event window or regions, when the intent
 * is null, when the time is outside the event window, or when the event reports an error. For each
 * triggering geofence it looks up the region by request id. Each action whose trigger and
 * activation window match then passes the once, tags and timeout checks. Two app preferences per
 * action key carry state between calls: a boolean set once a notification is sent, and
 * "<key>_time" holding the last trigger time.
 */
package app.geofence;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.content.SyncCallback;
import de.teldatix.android.eyeguidecf.content.SimpleBroadCastReceiver;

import app.feed.ContentItem;
import app.settings.AppLogger;
import app.settings.AppSettings;
import app.util.AnalyticsTracker;
import app.util.CallNotifications;
import app.util.KeyValueEntry;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Listener for geofence transition changes.
 *
 */
public class GeofenceIntentService extends IntentService {

	public GeofenceIntentService() {
		super("Geofencing Service");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// Events arriving while the manager holds no event window or no regions are logged and
		// dropped.
		if (GeofenceManager.getInstance().getEventStart() == null
				|| GeofenceManager.getInstance().getEventEnd() == null
				|| GeofenceManager.getInstance().getRegions() == null
				|| GeofenceManager.getInstance().getRegions().isEmpty()) {

			try {
				AppLogger.info("Geofence callback although geofence is not configured!");
				AppLogger.error("intent:" + intent.toString());
			} catch (Exception e) {
			}
			return;
		}

		if (intent == null) {
			try {
				AppLogger.error("Geofence callback: intent is null!");
			} catch (Exception e) {
			}
			return;
		}
		Date now = Calendar.getInstance().getTime();
		// Both bounds are strict, so an event at exactly the start or end instant is dropped.
		if (!now.after(GeofenceManager.getInstance().getEventStart()) || !now.before(GeofenceManager.getInstance().getEventEnd())) {
			return;
		}
		GeofencingEvent event = GeofencingEvent.fromIntent(intent);

		if (event.hasError()) {
			return;
		}

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		int transition = event.getGeofenceTransition();

		for (Geofence geofence : event.getTriggeringGeofences()) {

			// The registrar uses the region name as the request id, so this looks the region up by
			// name.
			GeofenceRegion region = GeofenceManager.getInstance().getRegion(geofence.getRequestId());
			if (region == null) {

				// The known region names are logged next to the unknown id so the two can be
				// compared.
				HashMap<String, GeofenceRegion> regions = GeofenceManager.getInstance().getRegions();

				if (regions != null) {
					Iterator<String> it = regions.keySet().iterator();

					while (it.hasNext()) {
						AppLogger.info("key: " + it.next());
					}
				}

				AppLogger.error("unknown request id for geofence event: " + geofence.getRequestId());
				continue;
			}
			for (GeofenceAction action : region.getActions()) {
				if (action.matchesTrigger(transition) && action.isActiveAt(now.getTime())) {

					// Once actions are skipped after the sent flag is set in sendNotification;
					// repeatable actions fall through.
					if (isTriggerStored(action.buildId(region.getName())) && action.isOnce()) {
						continue;
					}

					// An action without interest tags never notifies and does not update its
					// trigger time.
					if (!action.hasTags()) {
						continue;
					}

					// The timeout is in seconds; for example, 300 allows a new notification only
					// after more than 300000 ms since the last recorded trigger.
					if (hasTimeoutElapsed(action.buildId(region.getName())) && AppSettings.isPushNotificationsEnabled()) {
						sendNotification(notificationManager, region, action);

					}
					// The trigger time is written even when no notification was sent, so repeated
					// crossings within the timeout keep pushing the next allowed notification
					// further out.
					SymeVexCFApp.getInstance().putLongPref(action.buildId(region.getName()) + "_time", System.currentTimeMillis());
				}
			}
		}

	}

	/**
	 * With no stored time the default is 0, so the difference is the whole epoch time and the
	 * first trigger passes. The product is computed in int, so a timeout above 2147483 seconds
	 * overflows.
	 */
	private boolean hasTimeoutElapsed(String name) {
		long lastTime = SymeVexCFApp.getInstance().getLongSafe(name + "_time", 0L);
		long currentTime = System.currentTimeMillis();
		return currentTime - lastTime > (GeofenceManager.getInstance().getTimeout() * 1000);
	}

	/**
	 * The notification is built only after the content cache reports it is ready. onFault only
	 * unregisters this callback, so no notification is sent.
	 */
	private void sendNotification(final NotificationManager notificationManager, final GeofenceRegion region, final GeofenceAction action) {
		SymeVexCFApp.getInstance().getContentCache().initialize(new SyncCallback.ReadyCallback() {

			@Override
			public void onReady() {

				String actionId = action.getId();
				// Without a configured id, the preference key from buildId identifies the action
				// in the notification extra and in analytics.
				if (TextUtils.isEmpty(actionId)) {
					actionId = action.buildId(region.getName());
				}

				Notification notification =
						CallNotifications.createNotificationWithType(null, action.getText(), action.getUrl(),
								new KeyValueEntry[] { new KeyValueEntry("geofenceActionId", actionId) },
								"geofencing", action.getTriggerDelay());

				// A non-zero delay hands the notification to SimpleBroadCastReceiver for later
				// delivery. Otherwise it is posted now, with the key's hash as the notification
				// id, so a later notification for the same action replaces it.
				if (action.getTriggerDelay() != 0) {
					SimpleBroadCastReceiver.scheduleNotification(notification, action.getTriggerDelay());
				} else {
					// Issue the notification
					notificationManager.notify(action.buildId(region.getName()).hashCode(), notification);
				}

				if (AnalyticsTracker.getInstance() != null) {
					AnalyticsTracker.getInstance().trackGeofencingView(actionId);
				}

				// Marks the action as sent; isTriggerStored reads this flag to enforce once.
				SymeVexCFApp.getInstance().putBooleanPref(action.buildId(region.getName()), true);

			}

			@Override
			public void onStateChanged(ContentItem contentItem, SyncCallback.SyncState state, int percentage, int errorCode) {
			}

			@Override
			public boolean isCancelled() {
				return false;
			}

			@Override
			public void onFault(Throwable throwable) {
				SymeVexCFApp.getInstance().getContentCache().removeListener(this);
			}
		});
	}

	private boolean isTriggerStored(String name) {
		return SymeVexCFApp.getInstance().getBooleanSafe(name, false).equals(true);
	}
}
