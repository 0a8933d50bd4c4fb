/*
 * Runs the splash-screen startup. It checks the app instance and storage, initializes the content
 * cache, and may check for an app update through Play in-app updates or checkAppVersion. It then
 * fetches and applies content updates, offers a favourites takeover, asks for notification and
 * location permissions, and finally opens EgcfFragmentActivity. Control moves through
 * content-cache callbacks and dialog button handlers, each calling the next step, and several
 * paths meet at checkFavoriteTakeOver, then checkNotificationPermission, checkLocationPermissions
 * and continueStartup. createCustomDialog builds each dialog by integer id from fields set
 * earlier. The Play check runs against a 10-second timeout under updateLock, so a callback
 * arriving after the timeout or onStop does nothing.
 */
package de.teldatix.android.eyeguidecf.activities;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallException;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.bauma16.R;
import de.teldatix.android.eyeguidecf.content.ContentSyncManager;
import de.teldatix.android.eyeguidecf.content.SyncCallback;

import app.api.ExhibitorSync;
import app.base.BaseActivity;
import beacon.BeaconManager;
import androidx.core.content.ContextCompat;
import app.database2.UpdateInterval;
import app.dialog.ConfirmDialogs;
import app.dialog.MarketUpdateDialogs;
import app.dialog.ProgressDialog2;
import app.exhibitor.Company;
import app.exhibitor.FirmListQuery;
import app.favourites.FavouritesDb;
import app.feed.ContentItem;
import app.feed.ReviewQueue;
import app.settings.AppLogger;
import app.settings.AppSettings;
import me.drakeet.support.toast.BadTokenListener;
import me.drakeet.support.toast.ToastCompat;
import app.util.AnalyticsTracker;
import app.util.AppUtils;
import app.util.PermissionHelper;
import app.util.PushHelper;
import app.util.UriUtils;
import app.util.WifiConnector;

import java.io.FileNotFoundException;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Passed as the callback to the content cache, so each implemented callback method picks the next
 * startup step instead of returning a result to a caller.
 */
public final class StartActivity extends BaseActivity implements
		SyncCallback.ReadyCallback,
		SyncCallback.SaveCallback,
		SyncCallback.LoadCallback,
		SyncCallback.SimpleCallback,
		SyncCallback {

	/**
	 * Taken in startLoading and released in continueStartup or onStop; if newWakeLock itself
	 * throws SecurityException it stays unassigned.
	 */
	private PowerManager.WakeLock wakeLock;
	/**
	 * Set only when dialog 21 is created; while it is null, onStateChanged opens the dialog
	 * instead of updating it.
	 */
	private ProgressDialog2 progressDialog;
	private ProgressBar progressBar;
	/**
	 * Set in initializeUi; continueStartup measures the splash time from it.
	 */
	private long startTime;

	/**
	 * True when the launch intent's data host equals SymeVexCFApp's uriHostVideoIncomingCall; such
	 * starts skip the update check and the splash delay in onReady and continueStartup.
	 */
	private boolean launchedFromEgcfUri;
	/**
	 * True when the intent carries a non-empty EXTRA_AUTO_UPDATE string; onLoaded then starts
	 * content updates without the Wi-Fi check or confirmation dialog.
	 */
	private boolean autoUpdate;
	/**
	 * Computed in startLoading from the stored update interval; onReady reads it to decide whether
	 * an app update check runs.
	 */
	private boolean updateCheckNeeded;

	/**
	 * Kept so dialog 19 can later be built from the message and items that onLoaded received.
	 */
	private List<ContentItem> pendingUpdateItems;
	/**
	 * Last item and phase shown by the progress dialog; a change in either resets its message and
	 * maximum, otherwise only the progress value moves.
	 */
	private ContentItem currentUpdateItem;
	private String updateMessage;
	private SyncState currentUpdatePhase;
	/**
	 * Old favourite ids and the companies they resolve to, filled by checkFavoriteTakeOver and
	 * read by dialog 4 for its text, analytics counts and transfer loop.
	 */
	private List<Company> favoriteTakeOverItems;
	private List<String> favoriteTakeOverNames;

	private boolean startedAnyway = false;
	/**
	 * Failure passed to onFault; dialog 2 chooses its error text from it.
	 */
	private Throwable initError;

	/**
	 * Set when the immediate update flow returns anything but RESULT_OK; while true, startLoading
	 * leaves updateCheckNeeded false.
	 */
	private boolean updateInstallCanceled;
	/**
	 * The success and failure listeners and the timeout runnable read and write these flags under
	 * updateLock; once updateCheckTimedOut is true, neither listener continues the flow.
	 */
	private boolean updateCheckDone;
	private boolean updateCheckTimedOut;
	private boolean updateCheckRunning = false;
	private ReentrantLock updateLock = new ReentrantLock();
	private Handler handler;
	/**
	 * Stored for dialog 26, which passes them to startUpdateFlow when the user accepts.
	 */
	private AppUpdateManager appUpdateManager;
	private AppUpdateInfo appUpdateInfo;

	// the very first call stores the marker and counts as first start
	private boolean isFirstStart() { 
		if (SymeVexCFApp.getInstance().getStringPrefsDefault("true", null) == null) {
			SymeVexCFApp.getInstance().putStringPref("true", "false");
			return true;
		} else {
			// Later calls take the answer from ContentSyncManager.needsInstall(), so the
			// first-start notice keeps appearing while that returns true.
			return ContentSyncManager.needsInstall();
		}
	}

	/**
	 * Static, so the null-wakeLock error is logged at most twice per process, across all instances
	 * of this activity.
	 */
	private static int warningCount = 0;
	/**
	 * Holds the code of the permission request this activity started (5, 6 or 7 here); -1 means
	 * none, and only a positive value makes onRequestPermissionsResult handle results itself
	 * instead of passing them to the superclass.
	 */
	private int pendingPermissionRequest = -1;

	/**
	 * Posted for 10 seconds by startInAppUpdateCheck. If no successful check has set
	 * updateCheckDone, it marks the check timed out so late Play callbacks are ignored, and
	 * continues through onSaveError, which requests the content list.
	 */
	private Runnable updateTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			AppLogger.info("appUpdate check canceled");
			updateLock.lock();
			if (!updateCheckDone) {
				updateCheckTimedOut = true;
				onSaveError(new SocketTimeoutException());
			}
			updateLock.unlock();
		}
	};
	
	private boolean writePermissionGranted;

    /**
     * Dialog 4 is offered only when takeover text is configured, old favourite ids exist and at
     * least one resolves to a company; a null or empty list at either step goes straight on to the
     * notification step.
     */
    private void checkFavoriteTakeOver() {
        if (AppSettings.hasFavouriteTakeOverText()) {
            favoriteTakeOverNames = FavouritesDb.loadOldFavouriteIds();
            if (favoriteTakeOverNames != null && !favoriteTakeOverNames.isEmpty()) {
                favoriteTakeOverItems = new FirmListQuery().loadEntities(favoriteTakeOverNames);
                if (favoriteTakeOverItems != null && !favoriteTakeOverItems.isEmpty()) {
                    showDialog(4);
                    return;
                }
            }
        }
        checkNotificationPermission();
    }

	/**
	 * Runs one Play in-app update query. The timeout is posted before the query so it covers the
	 * whole wait; the first listener to run under updateLock removes it.
	 */
	private void startInAppUpdateCheck() {
		AppLogger.info("checkInAppUpdate");
		final AppUpdateManager manager = AppUpdateManagerFactory.create(this);
		updateCheckRunning = true;
		handler.postDelayed(updateTimeoutRunnable, 10 * 1000);
		Task<AppUpdateInfo> task = manager.getAppUpdateInfo();
		task.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
			@Override
			public void onSuccess(AppUpdateInfo appUpdateInfo) {
				updateLock.lock();
				if (!updateCheckTimedOut) {
					updateCheckDone = true;
					updateCheckRunning = false;
					handler.removeCallbacks(updateTimeoutRunnable);
					handleAppUpdateInfo(manager, appUpdateInfo);
				}
				updateLock.unlock();
			}
		});
		task.addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception exception) {
				updateLock.lock();
				if (!updateCheckTimedOut) {
					updateCheckDone = false;
					updateCheckRunning = false;
					handler.removeCallbacks(updateTimeoutRunnable);
					String message = exception.getMessage();
					// A failure to bind to the Play update service falls back to the content
					// cache's checkAppVersion with this activity as callback; any other failure
					// continues through onSaveError.
					if (message != null && message.contains("Failed to bind to the service.")) {
						AppLogger.warn(message);
						SymeVexCFApp.getInstance().getContentCache().checkAppVersion(StartActivity.this);
					} else {
						onSaveError(exception);
					}
				}
				updateLock.unlock();
			}
		});
	}

	private boolean isPlayServicesAvailable() {
		// Any result other than SUCCESS, such as missing or outdated Play services, counts as
		// unavailable, and onReady then uses checkAppVersion.
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
	}
	private void handleAppUpdateInfo(AppUpdateManager manager, AppUpdateInfo appUpdateInfo) {
		int updateAvailability = appUpdateInfo.updateAvailability();
		AppLogger.info("appUpdate update check finished availability " + updateAvailability + " installStatus " + appUpdateInfo.installStatus());
		// Only an available update that allows the IMMEDIATE type pauses startup for dialog 26;
		// any other result, including a FLEXIBLE-only update, continues to the content list when
		// online or to the favourites step when offline.
		if (updateAvailability == UpdateAvailability.UPDATE_AVAILABLE
				&& appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
			this.appUpdateManager = manager;
			this.appUpdateInfo = appUpdateInfo;
			showDialogAfterDismiss(26);
		} else {
			if (SymeVexCFApp.getInstance().isNetworkAvailable()) {
				SymeVexCFApp.getInstance().getContentCache().requestContentList(this);
			} else {
				checkFavoriteTakeOver();
			}
		}
	}

	@SuppressLint("InvalidWakeLockTag") 
	private void startLoading() {
		// Notice 18 cannot be cancelled, so it stays up until a later dismissCurrentDialog call
		// closes it; WebView problems are only logged and never stop startup.
		if (isFirstStart()) {
			try {
				if (!UriUtils.isWebViewInstalled()) {
					AppLogger.info("webview not installed");
				}
				if (!UriUtils.isWebViewFeature()) {
					AppLogger.error("webview not available");
				}
			} catch (Exception e) {
				AppLogger.error(e);
			}
			showDialog(18);
		}
		// The dim-screen lock keeps the display on while content loads, ACQUIRE_CAUSES_WAKEUP
		// turns the screen on when the lock is taken, and ON_AFTER_RELEASE resets the
		// user-activity timer on release.
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		try {
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "Screen dim Wake Lock");
			wakeLock.acquire();
		} catch (SecurityException e) {
			AppLogger.info("handled SecurityException while acquiring wakelock");
		}
		progressBar.setProgress(0);
		
		// A missing interval preference is stored as ON_START and read back; a stored string that
		// is not an UpdateInterval constant name makes valueOf throw IllegalArgumentException.
		String listUpdate = SymeVexCFApp.getInstance().getStringPrefsDefault("listUpdateInterval", null);
		if (listUpdate == null) {
			SymeVexCFApp.getInstance().putStringPref("listUpdateInterval", UpdateInterval.ON_START.name());
			listUpdate = SymeVexCFApp.getInstance().getStringPrefsDefault("listUpdateInterval", null);
		}
		final UpdateInterval interval = UpdateInterval.valueOf(listUpdate);
		
		// NEVER never checks; ON_START or a missing lastUpdateCheck always checks; any other
		// interval checks once isExpired reports the millisecond time stored by onLoaded as
		// expired. A cancelled in-app update suppresses the check for this instance.
		updateCheckNeeded = false;
		if (interval != UpdateInterval.NEVER) {
			String checkTime = SymeVexCFApp.getInstance().getStringPrefs("lastUpdateCheck");
			if(checkTime == null || interval == UpdateInterval.ON_START || interval.isExpired(Long.parseLong(checkTime))) {
				if (!updateInstallCanceled) {
					updateCheckNeeded = true;
				}
			}
		}
		
		// When addUpdateListener returns true, progress dialog 21 is shown and initialize is not
		// called; otherwise the cache's initialize runs with this activity as callback.
		if (SymeVexCFApp.getInstance().getContentCache().addUpdateListener(this)) {
			showDialogAfterDismiss(21);
		} else {
			SymeVexCFApp.getInstance().getContentCache().initialize(this);
		}
	}

	@Override
	public void onFault(Throwable throwable) {
		// A FileNotFoundException before write permission is granted starts a storage permission
		// request instead of the error dialog; the value 7 matches the branch in
		// onRequestPermissionsResult that reruns initialize on grant or finishes on denial.
		if (throwable instanceof FileNotFoundException && !writePermissionGranted) {
			AppLogger.info("requesting write permission");
			pendingPermissionRequest = 7;
			PermissionHelper.requestWriteStorageFromActivity(this);
		} else {
			initError = throwable;
			showDialogAfterDismiss(2);
		}
	}

	@Override
	public void onSaveError(Exception exception) {
		AppLogger.info("appUpdate on update check failed");
		// InstallException is not logged as a network error; in every case startup carries on to
		// the content list request.
		if (!(exception instanceof InstallException)) {
			try {
				AppLogger.logNetworkError(StartActivity.class, exception);
			} catch (Exception e) {
				AppLogger.error(e);
			}
		}
		SymeVexCFApp.getInstance().getContentCache().requestContentList(this);
	}

	@Override
	public void onLoadError(Exception exception) {
		// A failed content list is logged and startup continues without a content update.
		AppLogger.logNetworkError(StartActivity.class, exception);
		checkFavoriteTakeOver();
	}
	
	@Override
	public void onReady() {
		AppLogger.info("StartActivity::onInitializationFinished");
		if (launchedFromEgcfUri) {
			continueStartup();
		} else {
			if (updateCheckNeeded && SymeVexCFApp.getInstance().isNetworkAvailable()) {
				if (isPlayServicesAvailable()) startInAppUpdateCheck();
				else SymeVexCFApp.getInstance().getContentCache().checkAppVersion(this);
			} else {
				checkFavoriteTakeOver();
			}
		}
	}

	private void continueStartup() {
		// Runs on every pass, including each delayed retry below.
		ReviewQueue.getInstance().sendPending();
		long currentTime = System.currentTimeMillis();
		long dTime = currentTime - startTime;
		if ((dTime < 2000) && !launchedFromEgcfUri) {
			try {
				// keep the splash screen up until at least 2 seconds have passed
				Handler handler = new Handler();
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						continueStartup();
					}
				};
				// The retry waits dTime rather than 2000 - dTime, so the elapsed time roughly
				// doubles per pass: at 500 ms it rechecks near 1000 ms, then near 2000 ms it
				// proceeds.
				handler.postDelayed(runnable, dTime);
				return;
			} catch (Exception e) {
				AppLogger.error(e);
			}
		}
		// Closes any dialog still shown, such as notice 18, and releases the wake lock before
		// handing over to the main activity.
		dismissCurrentDialog();
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		launchMainActivity();
	}

	protected void showDialogAfterDismiss(final int dialogId) {
		// Closing the current dialog first makes the next step's dialog replace the previous one.
		dismissCurrentDialog();
		showDialog(dialogId);
	}

	void startContentUpdate(final List<ContentItem> updateItems) {
		// Dialog 21 is opened first so progressDialog exists when onStateChanged reports progress
		// for these items.
		showDialogAfterDismiss(21);
		SymeVexCFApp.getInstance().logStorageInfo();
		SymeVexCFApp.getInstance().getContentCache().startUpdate(this, updateItems);
	}

	@Override
	public boolean isCancelled() {
		return true;
	}

	@Override
	public void onError(Exception exception) {
		// A failed content update is reported with a toast, and startup continues with the
		// favourites step on the existing content.
		dismissCurrentDialog();
		AppLogger.logNetworkError(StartActivity.class, exception);
		ToastCompat.makeText(getApplicationContext(), R.string.update_failed_text, Toast.LENGTH_SHORT).show();
		SymeVexCFApp.getInstance().logStorageInfo();
		checkFavoriteTakeOver();
	}

	@Override
	public void onSaved(Boolean success) {
		// True opens Play Store dialog 20; false continues to the content list request.
		if (success) {
			showDialogAfterDismiss(20);
		} else {
			SymeVexCFApp.getInstance().getContentCache().requestContentList(this);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
	}

	@Override
	public void onFinished() {
		dismissCurrentDialog();
		ToastCompat toast = ToastCompat.makeText(getApplicationContext(), getString(R.string.update_successfull_text), Toast.LENGTH_SHORT);
		// Text toasts have no view from Android 11 on (targetSdk 30+), and ToastCompat's listener needs it;
		// the bad-token crash it guards against is an Android 7.1 one.
		if (toast.getView() != null) {
			toast.setBadTokenListener(new BadTokenListener() {
				@Override
				public void onBadTokenCaught(final Toast toast) {
					AppLogger.info("prevented toast crash");
				}
			});
		}
		toast.show();
		SymeVexCFApp.getInstance().logStorageInfo();
		checkFavoriteTakeOver();
		// Stored after checkFavoriteTakeOver has already started the next step.
		SymeVexCFApp.getInstance().putBooleanPref("checkFavChanges", true);
	}

	@Override
	public void onStateChanged(final ContentItem item, SyncState state, int total, final int progress) {
		if (state == SyncState.INIT) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressBar.setProgress(progress);
				}
			});
		} else if (progressDialog != null) {
			if (item.equals(currentUpdateItem) && currentUpdatePhase == state) {
				progressDialog.updateProgress(progress);
			} else {
				currentUpdateItem = item;
				currentUpdatePhase = state;
				progressDialog.setMessageAndMax(getUpdateProgressText(item, state), total);
			}
		} else {
			showDialogAfterDismiss(21);
		}
	}

	/**
	 * CLEANUP has one text for all types; for DATABASE, PICTURES and WEB, DOWNLOAD picks the
	 * downloading text and any other phase the updating text; other types return an empty string.
	 */
	private String getUpdateProgressText(final ContentItem item, final SyncState phase) {
		if (phase == SyncState.CLEANUP) {
			return getString(R.string.update_cleanup_text);
		}
		String currentUpdateText = "";
		switch (ContentSyncManager.typeFromKey(item.getType())) {
		case DATABASE:
			int text;
			if (phase == SyncState.DOWNLOAD) {
				text = R.string.update_downloading_db_text;
			} else {
				text = R.string.update_updating_db_text;
			}
			currentUpdateText = getString(text);
			break;
		case PICTURES:
			if (phase == SyncState.DOWNLOAD) {
				text = R.string.update_downloading_pictures_text;
			} else {
				text = R.string.update_updating_pictures_text;
			}
			currentUpdateText = getString(text);
			break;
		case WEB:
			if (phase == SyncState.DOWNLOAD) {
				text = R.string.update_downloading_web_text;
			} else {
				text = R.string.update_updating_web_text;
			}
			currentUpdateText = getString(text);
			break;
		default:
			break;
		}
		return currentUpdateText;
	}

	@Override
	public void onLoaded(final String message, final List<ContentItem> updates) {
		// The check time is stored before the result is examined, so an empty list also restarts
		// the interval that startLoading tests.
		SymeVexCFApp.getInstance().putStringPref("lastUpdateCheck", Long.toString(System.currentTimeMillis()));
		if (updates != null && updates.size() > 0) {
			updateMessage = message;
			pendingUpdateItems = updates;
			// Updates start at once with autoUpdate or on Wi-Fi; on other networks the user
			// confirms through dialog 19.
			if (autoUpdate) {
				startContentUpdate(updates);
			} else {
				if (WifiConnector.isOnWifi()) {
					startContentUpdate(updates);
				} else {
					showDialogAfterDismiss(19);
				}
			}
		} else {
			checkFavoriteTakeOver();
		}
	}

	/**
	 * Returns null when updates is null. Example: items of 1500 and 500 bytes give combinedSize
	 * 2000, whose formatted form follows the default text or replaces each $(SIZE) in a server
	 * message; a server message also gets the download-now line, and the default text gets "Test:
	 * " when the check URL comes from preferences.
	 */
	private Dialog createUpdateDialog(final String message, final List<ContentItem> updates) {
		if (updates == null) {
			return null;
		}
		long combinedSize = 0;
		for (ContentItem item : updates) {
			combinedSize += item.getSize();
		}
		String messageNoticeText;
		if (TextUtils.isEmpty(message)) {
			messageNoticeText = getString(R.string.update_available_text) + " (" + AppUtils.formatByteSize(combinedSize) + ")";
			if (SymeVexCFApp.getInstance().isCheckUrlFromPrefs()) {
				messageNoticeText = "Test: " + messageNoticeText;
			}
		} else {
			messageNoticeText = message.replace("$(SIZE)", AppUtils.formatByteSize(combinedSize)) + "\n" + getString(R.string.update_download_now);
		}
		DialogInterface.OnClickListener onUpdateConfirmed = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				startContentUpdate(updates);
			}
		};
		final StartActivity activity = this;
		DialogInterface.OnClickListener onUpdateCanceled = new DialogInterface.OnClickListener() {
		@Override public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			activity.checkFavoriteTakeOver();
		}
		};
		return ConfirmDialogs.createConfirmDialog(this, messageNoticeText, onUpdateConfirmed, onUpdateCanceled);
	}

	private Dialog createPlayStoreDialog() {
		// Leave opens the store and finishes this activity; the other button continues with the
		// content list when online, or with the favourites step when offline.
		DialogInterface.OnClickListener onLeaveClicked = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				openPlayStore();
				finish();
			}
		};
		final StartActivity activity = this;
		DialogInterface.OnClickListener onReturnClicked = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (SymeVexCFApp.getInstance().isNetworkAvailable()) {
					SymeVexCFApp.getInstance().getContentCache().requestContentList(activity);
				} else {
					checkFavoriteTakeOver();
				}
			}
		};
		return MarketUpdateDialogs.createMarketUpdateDialog(this, onLeaveClicked, onReturnClicked);
	}

	private void openPlayStore() {
		final String packageName;
		try {
			// A failed package lookup is logged and no store page opens; createPlayStoreDialog
			// still finishes the activity afterwards.
			packageName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).packageName;
		} catch (final PackageManager.NameNotFoundException e) {
			AppLogger.error(StartActivity.class, e);
			return;
		}
		try {
			// The market: URI needs a store app to handle it; without one, the web store URL opens
			// instead.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
		} catch (final ActivityNotFoundException anfe) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
		}
	}

	/**
	 * Builds dialog 26 for an available immediate update: the first button starts the Play update
	 * flow, the second skips it and continues like the Play Store dialog.
	 */
	private Dialog createUpdateFailedDialog(final AppUpdateManager manager, final AppUpdateInfo info) {
		DialogInterface.OnClickListener onCancelled = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				startUpdateFlow(manager, info);
			}
		};
		final StartActivity activity = this;
		DialogInterface.OnClickListener onReturnClicked = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (SymeVexCFApp.getInstance().isNetworkAvailable()) {
					SymeVexCFApp.getInstance().getContentCache().requestContentList(activity);
				} else {
					checkFavoriteTakeOver();
				}
			}
		};
		return MarketUpdateDialogs.createMarketUpdateDialog(this, onCancelled, onReturnClicked);
	}

	/**
	 * Request code 1234 routes the flow's result to onActivityResult; a SendIntentException is
	 * treated like a failed check and continues through onSaveError.
	 */
	private void startUpdateFlow(final AppUpdateManager manager, final AppUpdateInfo info) {
		try {
			// request the update.
			manager.startUpdateFlowForResult(info, AppUpdateType.IMMEDIATE, this, 1234);
		} catch (IntentSender.SendIntentException t) {
			AppLogger.error("error sending app update intent", t);
			onSaveError(t);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result but RESULT_OK, such as backing out of the update screen, sets
		// updateInstallCanceled, so startLoading skips further checks in this instance.
		if (requestCode == 1234 && resultCode != RESULT_OK) {
			updateInstallCanceled = true;
		}
	}

	@Override
	protected Dialog createCustomDialog(final int dialogId, final Bundle args) {
		Dialog dialog;
		switch (dialogId) {
		case 2: // fatal error
			boolean uninstall = false;
			AlertDialog.Builder errorBuilder = new AlertDialog.Builder(this);
			String errorText;
			// Checks run in order, so a missing app instance wins over any initError. Only the
			// zip-exception case asks for uninstall, and only the generic case appends initError's
			// text and logs it.
			if (SymeVexCFApp.getInstance() == null) {
				errorText = getString(R.string.error_message_invalid_init_text);
			} else if (AppLogger.isZipException(initError)) {
				errorText = getString(R.string.error_message_invalid_installation_text);
				uninstall = true;
			} else if (AppLogger.isNativeLibraryLoadFailure(initError)) {
				errorText = getString(R.string.error_message_adoptable_storage);
			} else if (AppLogger.isDiskFullException(initError)) {
				errorText = getString(R.string.error_message_nospc);
			} else {
				errorText = getString(R.string.error_message_text);
				if (initError != null) {
					errorText = errorText + "\n\n" + initError.toString();
				}
				AppLogger.error(initError);
			}
			errorBuilder.setMessage(errorText);
			// The OK button is added only when the app instance is missing; otherwise back or an
			// outside touch closes the dialog.
			if (SymeVexCFApp.getInstance() == null) {
				errorBuilder.setPositiveButton(getString(R.string.ok_text), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
			}
			dialog = errorBuilder.create();
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			final boolean requestUninstall = uninstall;
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				@SuppressLint("ApplySharedPref")
				public void onDismiss(DialogInterface dialog) {
					// commit writes synchronously, which matters because System.exit follows at
					// once; the next onStart reads and removes this className entry.
					if (SymeVexCFApp.getInstance() == null) {
						// remember the application class so the next start can report the failure
						getApplication().getSharedPreferences("prefDebug", Context.MODE_PRIVATE).edit()
								.putString("className", getApplication().getClass().getCanonicalName())
								.commit();
					} else if (requestUninstall) {
						Intent intent = new Intent("android.intent.action.DELETE");
						intent.setData(Uri.parse("package:" + getPackageName()));
						startActivity(intent);
					}
					// Every dismissal ends the process, whichever branch ran before.
					finish();
					System.exit(0);
				}
			});
			return dialog;
		case 18: // first start notice
			AlertDialog.Builder firstStartBuilder = new AlertDialog.Builder(this);
			firstStartBuilder.setMessage(R.string.first_start_notice);
			dialog = firstStartBuilder.create();
			// Back and outside touches cannot close it; only a dismissCurrentDialog call does.
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			return dialog;
		case 21: // update progress
			// Storing the instance in progressDialog lets onStateChanged update it.
			dialog = progressDialog = new ProgressDialog2(this);
			return dialog;
		case 20: // ask to open the play store
			return createPlayStoreDialog();
		case 26: // in-app update available
			return createUpdateFailedDialog(appUpdateManager, appUpdateInfo);
		case 19: // confirm content update
			return createUpdateDialog(updateMessage, pendingUpdateItems);
		case 4: // favourite take over
            // OK transfers each resolved company through ExhibitorSync and marks the old database,
            // No marks it without transferring, and Decide later or cancel leave it unmarked. All
            // four paths continue with checkNotificationPermission.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.favorite_take_over));
            builder.setCancelable(true)
                    .setMessage(AppSettings.getFavouriteTakeOverText(favoriteTakeOverNames.size(), favoriteTakeOverItems.size()))
                    .setPositiveButton(getString(R.string.ok_text), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            AnalyticsTracker.getInstance().trackTakeover(favoriteTakeOverItems.size(), favoriteTakeOverNames.size());
                            for (Company item : favoriteTakeOverItems) {
                                ExhibitorSync.getInstance().updateItemState(item);
                            }
                            FavouritesDb.markOldDatabase();
                            dialog.dismiss();
                            checkNotificationPermission();
                        }
                    }).setNeutralButton(getString(R.string.decide_later), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            checkNotificationPermission();
                        }
                    })
                    .setNegativeButton(getString(R.string.no_take_over), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            FavouritesDb.markOldDatabase();
                            dialog.dismiss();
                            checkNotificationPermission();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            checkNotificationPermission();
                        }
                    });
            dialog = builder.create();
            return dialog;
		default:
			return super.createCustomDialog(dialogId, args);
		}
	}
	
	@SuppressLint("MissingSuperCall")
	@Override
	protected void onSaveInstanceState(Bundle inState) {
		// The superclass implementation is not called; the open dialog is only dismissed, so
		// nothing is added to the bundle here.
		dismissCurrentDialog();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		AppLogger.info("StartActivity::onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);    // turn off the window's title bar
		super.onCreate(savedInstanceState);
		// Without the application instance the method stops after super.onCreate, and onStart then
		// shows fatal dialog 2.
		if (SymeVexCFApp.getInstance() == null) {
			AppLogger.info("SymeVexCFApp.i() is null!?!");
			return;
		}
		AppSettings.setInstallTimeIfUnset(new Date());
		long tempPeriod = PermissionHelper.quarterDayMillis;
		PermissionHelper.clearIfExpired("bleBluetoothRequestTime", tempPeriod);
		PermissionHelper.clearIfExpired("bluetoothPermissionRequestTime", tempPeriod);
		PermissionHelper.clearIfExpired("locationPermissionRequestTime", PermissionHelper.refreshPeriod);
		PermissionHelper.clearIfExpired("locationBackgroundPermissionRequestTime", PermissionHelper.defaultPeriod);
		
		launchedFromEgcfUri = getIntent() != null && getIntent().getData() != null 
				&& SymeVexCFApp.getInstance().uriHostVideoIncomingCall.equals(getIntent().getData().getHost());
		autoUpdate = getIntent() != null && !TextUtils.isEmpty(getIntent().getStringExtra("SymeVexCFActivity.EXTRA_AUTO_UPDATE"));
		AppLogger.info("StartActivity::onCreate done");
	}

	@Override
	public void onStart() {
		super.onStart();
		if (SymeVexCFApp.getInstance() == null) {
			showDialog(2);
		} else if (!StorageManager.INSTANCE.isStorageAvailable()) {
			AppLogger.info("SDCard not fully accessible");
			showDialog(3);
		} else {
			// recover from failure handling
			String className = getApplication().getSharedPreferences("prefDebug", Context.MODE_PRIVATE).getString("className", null);
			if (className != null) {
				AppLogger.warn("recovered from failure: " + className);
				getApplication().getSharedPreferences("prefDebug", Context.MODE_PRIVATE).edit().remove("className").apply();
			}
			startLoading();
		}
	}

	@Override
	public void onStop() {
		// Setting updateCheckTimedOut abandons an in-flight Play check so its listeners do nothing
		// later; the cache listener, wake lock and dialog are also released here.
		super.onStop();
		if (SymeVexCFApp.getInstance() != null) {
			SymeVexCFApp.getInstance().getContentCache().removeListener(this);
		}
		if (updateCheckRunning) {
			updateLock.lock();
			updateCheckTimedOut = true;
			updateCheckRunning = false;
			handler.removeCallbacks(updateTimeoutRunnable);
			updateLock.unlock();
		}
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		dismissCurrentDialog();
	}

	/**
	 * Returns true when a request is needed: beacon legacy mode is on and the location permission
	 * is not yet granted.
	 */
	private boolean hasLocationPermission() {
		return BeaconManager.isLegacyMode() && ContextCompat.checkSelfPermission(this,
				PermissionHelper.getLocationPermission()) != PackageManager.PERMISSION_GRANTED;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		AppLogger.info("StartActivity::onRequestPermissionsResult " + requestCode + " requested " + pendingPermissionRequest);
		// A null wakeLock means startLoading has not assigned one, and the result is then ignored.
		if (wakeLock == null) {
			if (warningCount < 2) {
				AppLogger.error("wtf? wakeLock is null " + warningCount);
				warningCount++;
			}
			return;
		}
		if (pendingPermissionRequest > 0) {
			// On Android 11 and later, after a foreground result (4 or 5) with fine location
			// granted but background not, and the background request time expired, background
			// location is asked separately as request 6 before startup continues.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && (requestCode == 4 || requestCode == 5)) {
				if (ContextCompat.checkSelfPermission(this, ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						PermissionHelper.isExpired("locationBackgroundPermissionRequestTime", PermissionHelper.dayPeriod)) {
					pendingPermissionRequest = 6;
					PermissionHelper.requestBackgroundLocation(this);
					return;
				}
			}
			// Codes 4, 5 and 6 all end in continueStartup; only 4 also starts background sync, and
			// only when fine location was granted.
			if (requestCode == 4) {
				if (ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					ContentSyncManager.startBackgroundSync();
				}
				continueStartup();
			} else if (requestCode == 5) {
				continueStartup();
			} else if (requestCode == 6) {
				ContextCompat.checkSelfPermission(this, ACCESS_BACKGROUND_LOCATION);
				continueStartup();
			} else if (requestCode == 7) {
				// Granted write permission retries cache initialization; denial closes the
				// activity.
				if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
					writePermissionGranted = true;
					SymeVexCFApp.getInstance().getContentCache().initialize(this);
				} else {
					finish();
				}
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		AppLogger.info("StartActivity::onRequestPermissionsResult done");
	}

	private void checkNotificationPermission() {
        // The prompt shows only when AppSettings.isAlwaysAllowed() is true and notifications are
        // neither enabled nor already requested. Both buttons set the requested flag tested here,
        // and both continue to the location step.
        if (!AppSettings.isAlwaysAllowed() || AppSettings.isPushNotificationsEnabled() || AppSettings.isPushNotificationsRequested()) {
			checkLocationPermissions();
		} else {
			AlertDialog.Builder notificationsBuilder = new AlertDialog.Builder(this);
			notificationsBuilder.setCancelable(false)
					.setTitle(R.string.notifications_request_title)
					.setMessage(R.string.notifications_request_message)
					.setPositiveButton(R.string.notifications_request_allow, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AppSettings.setPushNotificationsEnabled(true);
							AppSettings.setPushNotificationsRequested(true);
							PushHelper.verifyRegistration();
							AnalyticsTracker.getInstance().trackPushPermission(true);
							checkLocationPermissions();
						}
					})
					.setNegativeButton(R.string.notifications_request_deny, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AppSettings.setPushNotificationsEnabled(false);
							AppSettings.setPushNotificationsRequested(true);
							AnalyticsTracker.getInstance().trackPushPermission(false);
							checkLocationPermissions();
						}
					});
			AlertDialog alertDialog = notificationsBuilder.create();
			alertDialog.show();
		}
	}

	private void checkLocationPermissions() {
		// Foreground location is requested first (code 5) when needed and its last request is
		// older than dayWindow. Otherwise, on Android 10 and later in legacy beacon mode, missing
		// background location is requested when its day period has expired. With nothing to ask,
		// startup continues.
		if (hasLocationPermission() && PermissionHelper.isExpired("locationPermissionRequestTime", PermissionHelper.dayWindow)) {
			AppLogger.info("requesting coarse/fine location permission");
			pendingPermissionRequest = 5;
			PermissionHelper.requestPermission(this, PermissionHelper.getLocationPermission(), 5);
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && BeaconManager.isLegacyMode() &&
					ContextCompat.checkSelfPermission(this, ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED &&
					PermissionHelper.isExpired("locationBackgroundPermissionRequestTime", PermissionHelper.dayPeriod)
			) {
				pendingPermissionRequest = 6;
				PermissionHelper.requestBackgroundLocation(this);
			} else {
				continueStartup();
			}
		}
	}


	private void launchMainActivity() {
		final Uri viewUri = getIntent().getData();
		Intent fragmentIntent = new Intent(getApplicationContext(), EgcfFragmentActivity.class);
		// Only app-scheme and http-scheme URIs are forwarded as VIEW intents; scheme-less URIs are
		// logged, other schemes dropped, and the main screen then opens without data.
		if (viewUri != null) {
			AppLogger.info("viewUri: " + viewUri.toString());
			final String scheme = viewUri.getScheme();
			if (scheme == null) {
				AppLogger.info("viewUri: getScheme() returned null");
			} else if (UriUtils.isAppScheme(scheme) || UriUtils.isHttpScheme(scheme)) {
				fragmentIntent.setAction("android.intent.action.VIEW");
				fragmentIntent.setData(viewUri);
			}
		}
		SymeVexCFApp.initFlag = false;
		fragmentIntent.putExtra("fade_in_center", "fade_in_center");
		AppLogger.info("starting EgcfFragmentActivity");
		if (startedAnyway) {
			startedAnyway = false;
			AppLogger.error("made it anyway?!?");
		}
		startActivity(fragmentIntent);
		// finish removes the splash from the back stack, and the transition override applies to
		// this start and finish pair.
		finish();
		overridePendingTransition(R.anim.fade_in_center, R.anim.slide_middle_to_bottom);
	}
	
    @Override
	protected void initializeUi(final Bundle savedInstanceState) {
		overridePendingTransition(R.anim.slide_bottom_to_middle, R.anim.fade_out_center);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		setContentView(R.layout.start);
		progressBar = (ProgressBar) findViewById(R.id.start_progressbar);
		Drawable progressDrawable = getResources().getDrawable(R.drawable.progress_drawable);
		progressBar.setProgressDrawable(progressDrawable);
		progressBar.setVisibility(View.VISIBLE);
		startTime = System.currentTimeMillis();
		currentUpdateItem = null;
		handler = new Handler();
	}

}
