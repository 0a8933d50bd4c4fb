/*
 * Handles Firebase push messages and keeps this device registered at a push server.
 * onMessageReceived hands typed payloads to MatchmakingManager or broadcasts a confirm action,
 * then shows a notification or starts the incoming-call component. Registration runs from
 * verifyRegistration, onNewToken or a retry, always through refreshToken. refreshToken waits for
 * the content cache and then runs TokenRegistrationTask, which requests the server URL built by
 * buildPushUrl, updates the matchmaking profile and subscribes to the language topic. The
 * preference keys fcmRegistered, fcmToken, fcmSettings and fcmTopic, plus the static retry delay,
 * carry state between these calls.
 */
package de.teldatix.android.eyeguidecf.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.content.ContentSyncManager;
import de.teldatix.android.eyeguidecf.content.SyncCallback;

import app.feed.ContentItem;
import app.matchmaking.MatchmakingManager;
import app.matchmaking2.ApiBase;
import app.matchmaking2.UserApi;
import app.model4.UserProfile;
import app.search2.ResultCache;
import app.settings.AppLogger;
import app.settings.AppSettings;
import app.util.AnalyticsTracker;
import app.util.CallNotifications;
import app.util.HttpClient;
import app.util.KeyValueEntry;
import app.util.UriUtils;
import network.ResultCallback;
import cache.SyncManager;
import call.CallActivity;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

/**
 * Receives push messages and registers the push token at the push server.
 */
public final class ReceiverService extends FirebaseMessagingService {

	/**
	 * Starts at 120000 ms (two minutes) and is shared by all registration tasks. It is only
	 * changed by the doubling in onPostExecute, so nothing in this class resets it after a
	 * success.
	 */
	private static long retryDelayMs = 1000 * 60 * 2;

    /**
     * Current content language, or 'en' when none is available.
     */
    private static String currentLanguage() {
    	StorageManager storage = StorageManager.INSTANCE;
    	// The language is read only when storage has a database, otherwise "en". The result fills
    	// the LANGUAGE placeholder and also serves as the topic name, so both change together.
    	return storage.hasDatabase() ? storage.getLanguage() : "en";
    }

    /**
     * Generates the URL required for push message API.
     */
    static String buildPushUrl(String token) {

		// An empty apns_url template means push registration is not configured, and the method
		// then returns "".
		String apnsUrl = SymeVexCFApp.getInstance().getUrlConfig().getString("apns_url", "");

		if (!TextUtils.isEmpty(apnsUrl)) {
			try {

				String packageName = SymeVexCFApp.getInstance().getPackageName();
				PackageInfo pi = SymeVexCFApp.getInstance().getPackageManager().getPackageInfo(packageName, 0);

				// Each $(...) placeholder is replaced in turn. Values that become query values
				// (token, device model, OS release) are URL-encoded, so a space in the model
				// becomes "+". DEVICE_UID and DEVICE_NAME are always blanked.
				apnsUrl = apnsUrl.replace("$(PLATFORM)", "android")
						.replace("$(APP_NAME)", SymeVexCFApp.getInstance().appNameBase)
						.replace("$(APP_PUSH_NAME)", SymeVexCFApp.getInstance().appPushName)
						.replace("$(APP_VERSION)", pi.versionName)
						.replace("$(DEVICE_UID)", "")
						.replace("$(DEVICE_TOKEN)", URLEncoder.encode(token, "utf-8"))
						.replace("$(DEVICE_NAME)", "")
						.replace("$(DEVICE_MODEL)", URLEncoder.encode(Build.MANUFACTURER + " " + Build.MODEL, "utf-8"))
						.replace("$(DEVICE_VERSION)", URLEncoder.encode(Build.VERSION.RELEASE, "utf-8"));
                // All three push flags follow the one pushNotificationsEnabled preference.
                // Toggling it changes the built URL, which verifyRegistration detects as a
                // settings change.
                boolean enabled = SymeVexCFApp.getInstance().getBooleanSafe("pushNotificationsEnabled", true);
                apnsUrl = apnsUrl.replace("$(PUSH_BADGE)", enabled ? "enabled" : "disabled")
                        .replace("$(PUSH_ALERT)", enabled ? "enabled" : "disabled")
                        .replace("$(PUSH_SOUND)", enabled ? "enabled" : "disabled");

                apnsUrl = apnsUrl.replace("$(LANGUAGE)", currentLanguage());
				apnsUrl = apnsUrl.replace("$(DEVELOPMENT)", "production");
                // The test-device value is inserted unencoded from the fcmTestDevice string
                // preference, defaulting to "false".
                apnsUrl = apnsUrl.replace("$(TEST_DEVICE)", SymeVexCFApp.getInstance().getStringPrefsDefault("fcmTestDevice", "false"));

                Set<String> interests = AppSettings.getInterests();
                // Interests are comma-joined and then encoded, so {"a","b"} becomes "a%2Cb". Null
                // interests give an empty value.
                apnsUrl = apnsUrl.replace("$(TOPICS)", URLEncoder.encode(interests != null ? TextUtils.join(",", interests) : "", "utf-8"));
                return apnsUrl;
			}
			catch (Exception e) {
				// Any failure, such as missing package info or an encoding error, yields "", the
				// same result as an unconfigured template.
				AppLogger.error(e);
				return "";
			}
		}

    	return "";
    }

    /**
     * Re-registers when the registered flag is unset, the stored topic differs from the current
     * language, or the URL built now differs from the one saved at the last success. A change of
     * language, interests, push flag or app version therefore triggers refreshToken.
     */
    public static void verifyRegistration() {
    	if (ReceiverService.isRegistered() && getSavedTopic().equals(currentTopic())) {
			final String token = getSavedToken();
			// When the flag is set but no token is stored, nothing is done here.
			if (!TextUtils.isEmpty(token)) {
				final String savedSettings = getSavedSettings();
				final String currentSettings = buildPushUrl(token);
				if (!currentSettings.equals(savedSettings))
					refreshToken(null);
			}
    	}
		else {
    		refreshToken(null);
		}
    }

	/**
	 * Fetch the push token. If 'sync' is set to true, this waits for the token.
	 * Otherwise this returns null while the token is not yet available.
	 */
	private static String fetchToken(boolean sync) throws InterruptedException, ExecutionException {

		Task<String> task = FirebaseMessaging.getInstance().getToken();

    	// An already completed task is read directly without blocking.
    	if (!task.isComplete()) {
			if (!sync)
				return null;

			// This blocks the calling thread, so a synchronous fetch must not run on the main
			// thread; here it is only called from doInBackground. A failed task surfaces as an
			// ExecutionException.
			Tasks.await(task);
		}

		return task.getResult();
	}
    
    private static void setRegistered(boolean registered) {
    	// apply() writes the preference asynchronously; later reads in this process still see the
    	// new value.
    	SymeVexCFApp.getInstance().getPrefs().edit().putBoolean("fcmRegistered", registered).apply();
    }
    
    private static void saveSettings(String settings) {
    	SymeVexCFApp.getInstance().getPrefs().edit().putString("fcmSettings", settings).apply();
    }
    
    private static void saveToken(String token) {
    	SymeVexCFApp.getInstance().getPrefs().edit().putString("fcmToken", token).apply();
    	// The URL built with this token becomes the fcmSettings baseline that verifyRegistration
    	// compares against.
    	saveSettings(buildPushUrl(token));
    }
    
    /**
     * Requests a clean shutdown of currently active framework services.
     */
    protected void stopSyncServices() {
        // Errors are only logged, so the confirm broadcast in onMessageReceived still goes out if
        // stopping fails.
        try {
            ResultCache.getInstance().clear();
            SyncManager.getInstance().stop();
        }
        catch (Exception e) {
        	AppLogger.error(e);
        }    
    }

    /**
     * Process any push messages received from the backend.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

		Map<String, String> payload = remoteMessage.getData();
		// Dispatch is by the "type" value. "chat" is fully handled by MatchmakingManager and never
		// reaches the notification code, while the other matchmaking types continue on to it.
		final String type = payload.get("type");

		if ("chat".equals(type)) {
			MatchmakingManager.getInstance().onPushMessage(payload);
			return;
		}
		if ("appointment".equals(type))
			MatchmakingManager.getInstance().onRefreshPush(payload);

		if ("request".equals(type))
			MatchmakingManager.getInstance().onPushContact(payload);

		// Sync services are stopped before the confirm action is broadcast with the peer id. Any
		// exception here is swallowed, and processing continues.
		if ("confirm".equals(type)) {
            try {
                stopSyncServices();
                Intent intent = new Intent();
                intent.setAction("de.teldatix.android.eyeguidecf.fragments.matchmaking.CONFIRM");
                intent.putExtra("peer_id", payload.get("peer_id"));
                sendBroadcast(intent);
            }
            catch (Exception e) { }
		}

        // early exit point handling disabled push messages -> but do handle above functions first!
        boolean enabled = SymeVexCFApp.getInstance().getBooleanSafe("pushNotificationsEnabled", true);
        // The notification setting only suppresses what follows, so the matchmaking handlers above
        // run regardless of it.
        if (!enabled)
            return;

		final String msg = payload.get("message");
		// A payload without a message produces neither a notification nor a call.
		if (TextUtils.isEmpty(msg)) {
			return;
		}
			
		final String title = payload.get("title");
		final String content = payload.get("content");
		final String url = payload.get("url");

		final Uri uri = !TextUtils.isEmpty(url) ? Uri.parse(url) : null;
		final String id = payload.get("id");
		
		// request, confirm and appointment messages without a sender use
		// their type as the notification tag.
		final String senderValue = payload.get("sender");
		final String sender = TextUtils.isEmpty(senderValue) && ("request".equals(type) || "confirm".equals(type) || "appointment".equals(type)) ? type : senderValue;
		
		Uri openUri = uri;
		
		//check if Uri that was passed is in schema and open it
		if(SymeVexCFApp.getInstance().uriSchema != null) {
			// With a uriSchema, the link is resolved and kept only for an http or app scheme.
			// Anything else, or a missing url, falls back to the index URI. Without a uriSchema,
			// the raw uri is used and may be null.
			if(uri != null) {
				Uri resolved = UriUtils.resolveEgcfLink(uri);
				String scheme = resolved.getScheme();
				openUri = UriUtils.isHttpScheme(scheme) || UriUtils.isAppScheme(scheme) ? resolved : null;
			}

			if(openUri == null) {
				openUri = UriUtils.indexUri();
			}
		}
		
		List<KeyValueEntry> extras = new ArrayList<KeyValueEntry>();
		    	
    	if(!TextUtils.isEmpty(id)) {
    		extras.add(new KeyValueEntry("PUSH_RECEIVER_EXTRA__ACTION_ID", id));
    	}
    	
    	if(!TextUtils.isEmpty(content)) {
    		extras.add(new KeyValueEntry("PUSH_RECEIVER_EXTRA__CONTENT", content));
    	}
				
    	// No extras are passed as null, not as an empty array.
    	KeyValueEntry[] extras2 = extras.isEmpty() ? null : extras.toArray(new KeyValueEntry[extras.size()]);
    	
    	// An app-scheme link whose host matches uriHostVideoIncomingCall (case-insensitively)
    	// starts the call component instead of showing a notification.
    	if(openUri != null && UriUtils.isAppScheme(openUri.getScheme()) && SymeVexCFApp.getInstance().uriHostVideoIncomingCall.equalsIgnoreCase(openUri.getHost())) {

            String expiration = payload.get("expiration");

            if (!TextUtils.isEmpty(expiration)) {
                // The expiration is read as epoch milliseconds. A value one second older than now
                // drops the call with a log line, and a non-numeric value throws
                // NumberFormatException out of this method.
                long timestamp = Long.parseLong(expiration);
                long now = new Date().getTime();

                if (timestamp < now) {
                    AppLogger.info("incoming call expired " + expiration);
                    return;
                }
            }

            Intent intent = new Intent(Intent.ACTION_CALL, openUri, this, CallActivity.class);
            if (title != null) {
                intent.putExtra("title", title);
            }
            if (msg != null) {
                intent.putExtra("message", msg);
            }
            if (expiration != null) {
                intent.putExtra("expiration", expiration);
            }

            // Android O and later restrict background service starts, hence startForegroundService
            // there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        }
    	else {
    		
            final Notification notification = CallNotifications.createNotificationWithTag(title, msg, openUri, extras2, "push_remote", sender);

            final NotificationManager notificationManager = (NotificationManager)SymeVexCFApp.getInstance().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // The id is a fresh object's identity hash, so successive pushes normally get distinct
            // ids and do not replace each other's notifications.
            notificationManager.notify(new Object().hashCode(), notification);
            
            if (!TextUtils.isEmpty(id)) {
            	
                // Track the received push message once the content cache is ready.
                ContentSyncManager cache = SymeVexCFApp.getInstance().getContentCache();
            	// Tracking happens only once the cache reports ready. A fault is ignored, so that
            	// push view is then never tracked.
            	cache.initialize(new SyncCallback.ReadyCallback() {
    			
    				@Override
    				public void onStateChanged(ContentItem item, SyncCallback.SyncState state, int itemsCurrent, int itemsMax) {
    					// ignored
    				}
    				
    				@Override
    				public void onReady() {
                        AnalyticsTracker.getInstance().trackPushRemoteView(id);
    				}
    				
    				@Override
    				public boolean isCancelled() {
    					return false;
    				}
    				
    				@Override
    				public void onFault(Throwable error) {
    					// ignored
    				}
    			});
			}
		}
	}
    
    private static String currentTopic() {
		// One topic per content language, so changing the language moves the subscription.
		return currentLanguage();
	}

    private static boolean isRegistered() {
    	return SymeVexCFApp.getInstance().getPrefs().getBoolean("fcmRegistered", false);
    }
	
    private static String getSavedSettings() {
    	return SymeVexCFApp.getInstance().getPrefs().getString("fcmSettings", "");
    }

    private static String getSavedTopic() {
    	return SymeVexCFApp.getInstance().getPrefs().getString("fcmTopic", "");
    }
    
    public static String getSavedToken() {
    	// Defaults to null, unlike the other stored strings, which default to "".
    	return SymeVexCFApp.getInstance().getPrefs().getString("fcmToken", null);
    }

    /**
     * Clears the registration state of ReceiverService.
     */
    public static void clearRegistration() {
        // Only the flag is cleared. The token, settings and topic stay, so the next
        // verifyRegistration refreshes and can send the old token as previoustoken.
        setRegistered(false);
    }
	
	static void refreshToken(final String token) {
    	ContentSyncManager cache = SymeVexCFApp.getInstance().getContentCache();
    	// Registration waits for the content cache because the language used for the URL and the
    	// topic comes from storage. A null token makes the task fetch one, and an init fault means
    	// no registration until the next call.
    	cache.initialize(new SyncCallback.ReadyCallback() {
    			
    		@Override
			public void onStateChanged(ContentItem item, SyncCallback.SyncState state, int itemsCurrent, int itemsMax) {
				// ignored
			}
			
			@Override
			public void onReady() {
		    	new TokenRegistrationTask(token).execute();
			}
			
			@Override
			public boolean isCancelled() {
				return false;
			}
			
			@Override
			public void onFault(Throwable error) {
				// ignored
			}
		});
	}
	
    /**
     * Called when a new push token is assigned to the app. This registers the
     * new push token at the push server.
     */
    @Override
 	public void onNewToken(String token) {
    	// The new token is handed over directly, so the task skips the blocking fetch.
    	refreshToken(token);
    }

    private static final class TokenRegistrationTask extends AsyncTask<Object, Object, Object> {

		/**
		 * A null token is replaced in doInBackground by the fetched one, and the final value is
		 * returned as the success result.
		 */
		String token;

    	public TokenRegistrationTask(String token) {
    		this.token = token;
		}

		private void updateTopic() {
    		
    		final FirebaseMessaging messaging = FirebaseMessaging.getInstance();

    		final String savedTopic = getSavedTopic();
    		final String currentTopic = currentTopic();
    		    		
			/*
			 * unsubscribe from old topic, only if there was a previous one set
			 * and the previous topic differs from the current topic.
			 */
			if (!TextUtils.isEmpty(savedTopic) && !currentTopic.equals(savedTopic)) {
				// The returned tasks are not awaited, so fcmTopic is updated below regardless of
				// whether the subscription calls succeed.
				messaging.unsubscribeFromTopic(savedTopic);
			}
		
			/*
			 * Only subscribe a topic if there isn't one or if there was a new one
			 * selected.
			 */
			if (TextUtils.isEmpty(savedTopic) || !currentTopic.equals(savedTopic)) {
			    messaging.subscribeToTopic(currentTopic);
			}
			
			// Storing the topic lets verifyRegistration's topic comparison pass next time.
			SymeVexCFApp.getInstance().getPrefs().edit().putString("fcmTopic", currentTopic).apply();
    	}
 
		/**
		 * Retrieves the push token if none was given, registers it at the push
		 * server and the matchmaking server and updates the topic subscription.
		 */
		@Override
		protected Object doInBackground(Object... ignored) {
			
			try {
				/*
				 * Register only when a push server URL is configured.
				 */
				if (!TextUtils.isEmpty(SymeVexCFApp.getInstance().getUrlConfig().getString("apns_url", ""))) {	

					// Retries and verifyRegistration pass null, so the token is fetched blocking
					// here. An empty result ends the task with null.
					if (TextUtils.isEmpty(token)) {
						token = fetchToken(true);
						if (TextUtils.isEmpty(token)) {
							return null;
						}
					}
					    	
					final String url = buildPushUrl(token);

					/*
					 * Pass the previous token along when it differs from the new one.
					 */
		    		String previousToken = getSavedToken();
					String urlExt = "";
					
					// For example, a saved "abc" and a new "xyz" append "&previoustoken=abc"; an
					// identical or missing saved token appends nothing.
					if (previousToken != null && !TextUtils.isEmpty(previousToken) && !previousToken.equals(token)) {
						urlExt = "&previoustoken="+URLEncoder.encode(previousToken, "utf-8");
					}
		    		
					/*
					 * Register the token at the push server.
		    		 */
		    		StringBuffer result = new StringBuffer();
		    		try {
		    			// A request failure returns the exception, skipping the profile update and
		    			// topic. The response body in result is not examined, so any completed
		    			// request counts as registered.
		    			HttpClient.fetchToBuffer(url + urlExt, result, false);
		    		}
		    		catch (Exception e) {
		    			return e;
		    		}
		    			
		    		try {
		    			// update the matchmaking server
		    			UserProfile user = ApiBase.getCurrentUser(SymeVexCFApp.getInstance());
                        
		    			// Only a logged-in user with an id is updated. Callback errors are ignored
		    			// and do not affect the task result.
		    			if (user != null && !TextUtils.isEmpty(user.getId())) {
	
	                        UserApi.submitUserProfileWithToken(SymeVexCFApp.getInstance(), false, user, new ResultCallback() {

								// on success case.
								@Override
								public void onSuccess(String id) {
			                        AppLogger.info("successfully updated matchmaking data");
								}

								// ignored.
								@Override public void onError(Exception e) { }
								@Override public void onStatus(int arg0, String str) { }

	                        }, user.toVCard(), token, false);
		    			}
		    		}
		    		catch (Exception e) {
		    			return e;
		    		}
				}
    		}
    		catch (Exception e) {
    			return e;
    		}

    		try {
    			// This is also reached without an apns_url. The topic is still updated, and the
    			// given token, possibly null, is returned.
    			updateTopic();
    		}
    		catch (Exception e) {
    			return e;
    		}

    		return token;
    	}

		/**
		 * After a registration attempt, store the token on success or schedule
		 * another attempt on failure.
		 */
		@Override
		protected void onPostExecute(Object result) {
			
			// Only a String result counts as success, including a token from onNewToken when no
			// push URL is configured.
			if (result instanceof String) {
				
				// Remember token only when the push server received this token!
				setRegistered(true);
				saveToken((String)result);
			}
			else {
				
				/*
				 * Known Google errors are only logged as information.
				 */
				if (result instanceof Exception) {
					Exception e = (Exception)result;
					// Known errors are recognised by a substring of the message and logged only as
					// info; every other exception goes to the network error log.
					if ((e instanceof IOException || e instanceof ExecutionException) && e.getMessage() != null &&
							(e.getMessage().contains("SERVICE_NOT_AVAILABLE") ||
							e.getMessage().contains("AUTHENTICATION_FAILED") ||
							e.getMessage().contains("MISSING_INSTANCEID_SERVICE") ||
							e.getMessage().contains("FIS_AUTH_ERROR") ||
							e.getMessage().contains("TOO_MANY_REGISTRATIONS"))) {
						
						if (e.getMessage() != null) {
							AppLogger.info("ignoring error while retrieving push token: " + e.getMessage());
						}
					}
					else {			
						AppLogger.logNetworkError(TokenRegistrationTask.class, (Exception)result);
					}
				}
				
				/*
				 * Retry later; the delay doubles after each failure until it
				 * reaches one day. Without a push server URL nothing can succeed,
				 * so there is no retry then.
				 */
				if (result == null && TextUtils.isEmpty(SymeVexCFApp.getInstance().getUrlConfig().getString("apns_url", ""))) {
					return;
				}
				
				// onPostExecute runs on the main thread, so the Handler posts the retry there. The
				// retry passes null, so a fresh token is fetched.
				new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    	new TokenRegistrationTask(null).execute();
                    }
                }, retryDelayMs);
				
				// Starting at 2 minutes, the delay goes 4, 8, …, 1024 minutes. Since 1024 is under
				// 1440, it doubles once more to 2048 minutes and stays there.
				if (retryDelayMs < 1000 * 60 * 60 * 24) {
					retryDelayMs *= 2;
				}
			}
		}
    }
}
