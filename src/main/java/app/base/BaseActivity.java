/*
 * Base for the app's screens. On create it sets orientation and transition animations, registers a
 * receiver that finishes the screen when external storage goes away, and then hands UI setup to
 * the subclass's initializeUi. It also drives a permission chain of location, background location,
 * Bluetooth connect and Bluetooth enabled, one step at a time. Each step that launches a system
 * request returns, and onRequestPermissionsResult or onActivityResult resumes the chain at the
 * next PermissionStep through continuePermissionFlow. Managed dialogs are built in onCreateDialog
 * by numeric id, and currentDialog with dialogId record the open one so dismissCurrentDialog can
 * close and discard it.
 */
package app.base;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.teldatix.android.eyeguidecf.AppConstants;
import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;
import de.teldatix.android.eyeguidecf.views.AnimatedFileImageView;

import app.dialog.DialogFactory;
import app.feed.AppSession;
import app.settings.AppLogger;
import app.settings.AppSettings;

import app.util.AnalyticsTracker;
import app.util.DisplayUtils;
import app.util.FontUtils;
import app.util.PermissionHelper;
import app.util.UriUtils;

import beacon.BeaconManager;

import java.io.File;

/**
 * Base class for activities, provides a broadcast receiver to react to SD card media state changes and initializes the
 * UI.
 */
public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Looked up in onCreate; stays null before that and when onCreate returns early because the
     * application instance is missing.
     */
    protected ConnectivityManager connectivityManager;

    /**
     * Set when runPermissionStep starts and cleared only when a run reaches its end without
     * handing off to a system request or the enable-Bluetooth screen.
     */
    protected boolean permissionFlowActive = false;

    // Broadcast Receiver to handle changes of the external media (SD card)
    MediaReceiver mediaReceiver;
    private final boolean initialized = false;
    /**
     * The dialog produced by the latest onCreateDialog call; null when none is open or after
     * dismissCurrentDialog.
     */
    private Dialog currentDialog;
    /**
     * Id passed to onCreateDialog for currentDialog; -1 means no dialog is tracked.
     */
    private int dialogId;
    private final IntentFilter intentFilter = new IntentFilter();

    public static synchronized void ensureInitialized() {
    }

    protected void onAdDismissed() {}

    protected void onAdShown() {}

    public Dialog getCurrentDialog() {
        return currentDialog;
    }

    public int getDialogId() {
        return dialogId;
    }

    /**
     * Runs only when initializeUi throws. It closes any open dialog, logs, gives subclasses
     * onPreloadError, and then always throws, so activity creation fails with the original
     * exception wrapped, or with the hook's exception if the hook itself fails.
     */
    private void onPreloadFailed(final Exception e) {
        dismissCurrentDialog();
        AppLogger.info(getClass() + " Preload task failed");
        AppLogger.logNetworkError(getClass(), e);
        try {
            onPreloadError(e);
        } catch (final Exception inner) {
            throw new RuntimeException(inner);
        }
        throw new RuntimeException(e);
    }

    /**
     * Walks the steps from requestedStep onward and stops at the first one that launches a system
     * request; that request's result callback later re-enters here at the following step.
     */
    private void runPermissionStep(final boolean force, final PermissionStep requestedStep) {
        permissionFlowActive = true;

        // Each block advances step to the next value, so control falls through the blocks in
        // order, and a run that starts at a later step skips the earlier blocks.
        PermissionStep step = requestedStep;

        // --- Location ---
        if (step == PermissionStep.NeedLocation) {
            // Without force, location is only asked in legacy beacon mode; otherwise the step
            // passes straight on.
            final boolean canAskLocation = force || BeaconManager.isLegacyMode();
            if (canAskLocation) {
                final String locationPerm = PermissionHelper.getLocationPermission();
                if (ContextCompat.checkSelfPermission(this, locationPerm) != PackageManager.PERMISSION_GRANTED) {
                    // Without force, a new request waits until the time stored under this key is
                    // outside PermissionHelper.dayWindow. Request code 5 is mapped back to
                    // NeedBackgroundLocation in onRequestPermissionsResult.
                    if (force || PermissionHelper.isExpired("locationPermissionRequestTime", PermissionHelper.dayWindow)) {
                        PermissionHelper.requestPermission(this, locationPerm, 5);
                        return; // resume in onRequestPermissionsResult
                    }
                }
            }
            // Reached when the permission is held, may not be asked, or was asked too recently.
            step = PermissionStep.NeedBackgroundLocation;
        }

        // --- Background Location (Android 11+) ---
        if (step == PermissionStep.NeedBackgroundLocation) {
            // Background location is checked only on Android 11 (R) and later, and again only with
            // force or in legacy mode.
            final boolean canAskBg = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && (force || BeaconManager.isLegacyMode());
            if (canAskBg) {
                final String bgPerm = "android.permission.ACCESS_BACKGROUND_LOCATION";
                // background mitte FINE voraussetzen
                if (ContextCompat.checkSelfPermission(this, bgPerm) != PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    // The background request is made only while ACCESS_FINE_LOCATION is already
                    // granted; without fine location this step is skipped.
                    if (force || PermissionHelper.isExpired("locationBackgroundPermissionRequestTime", PermissionHelper.dayPeriod)) {
                        PermissionHelper.requestBackgroundLocation(this);
                        return; // resume in onRequestPermissionsResult
                    }
                }
            }
            step = PermissionStep.NeedBluetoothPermission;
        }

        // --- Bluetooth Connect (Android 12+) ---
        if (step == PermissionStep.NeedBluetoothPermission) {
            // BLUETOOTH_CONNECT is a runtime permission from Android 12 (S). Unlike the location
            // steps, this one is not gated by legacy mode, only by force or the time window.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
                if (force || PermissionHelper.isExpired("bluetoothPermissionRequestTime", PermissionHelper.dayInterval)) {
                    PermissionHelper.requestBluetoothPermissions(this);
                    return; // resume in onRequestPermissionsResult
                }
            }
            step = PermissionStep.NeedBluetoothEnabled;
        }

        // --- Bluetooth enabled ---
        final var app = SymeVexCFApp.getInstance();
        // Runs for every step value that gets here, StartService included: if Bluetooth is already
        // on, the beacon service is launched and no prompt is needed.
        if (app.isBluetoothEnabled()) {
            app.launchBeaconService();
        } else if (step == PermissionStep.NeedBluetoothEnabled) {
            // With force the enable prompt is shown at once; without it, only in legacy mode after
            // the bleBluetoothRequestTime window has passed. On Android 12+ either path also needs
            // BLUETOOTH_CONNECT, else the run simply ends.
            if (force) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                        || ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED) {
                    // The result arrives in onActivityResult with request code 1, which resumes
                    // the chain at StartService.
                    requestEnableBluetooth(); // -> onActivityResult
                    return;
                }
            } else if (BeaconManager.isLegacyMode() && PermissionHelper.isExpired("bleBluetoothRequestTime", PermissionHelper.dayInterval)) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                        || ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED) {
                    requestEnableBluetooth(); // -> onActivityResult
                    return;
                }
            }
        }

        // Reached only when nothing more is asked in this run.
        permissionFlowActive = false;
    }

    /**
     * Registers on the application context, so unregisterMediaReceiver must use that same context.
     * The receiver is exported because the media broadcasts come from the system.
     */
    private void registerMediaReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_SHARED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // the system sends the media broadcasts with a file: URI
        filter.addDataScheme("file");

        // Each activity instance registers its own receiver, which finishes only that activity.
        mediaReceiver = new MediaReceiver();
        ContextCompat.registerReceiver(SymeVexCFApp.getInstance().getApplicationContext(), mediaReceiver, filter,
                ContextCompat.RECEIVER_EXPORTED);
    }

    /**
     * mediaReceiver is null when onCreate returned before registering, so nothing is unregistered
     * then.
     */
    private void unregisterMediaReceiver() {
        if (mediaReceiver != null) {
            SymeVexCFApp.getInstance().getApplicationContext().unregisterReceiver(mediaReceiver);
        }
    }

    /**
     * removeDialog drops the managed dialog from the activity's cache, so the next showDialog with
     * the same id calls onCreateDialog again and rebuilds it with the new bundle. Does nothing
     * when no dialog is tracked.
     */
    public final synchronized void dismissCurrentDialog() {
        if (currentDialog != null) {
            currentDialog.dismiss();
            removeDialog(dialogId);
            currentDialog = null;
            dialogId = -1;
        }
    }

    /**
     * Hook for ids onCreateDialog does not handle itself; returning null makes onCreateDialog
     * reset dialogId to -1.
     */
    protected Dialog createCustomDialog(final int id, final Bundle bundle) {
        return null;
    }

    /**
     * Called from onCreate after the media receiver is registered and with dialogId at -1; any
     * exception leads to onPreloadFailed.
     */
    protected abstract void initializeUi(Bundle restoredInstanceState);

    public void restartPermissionFlow() {
        // Non-forced run: legacy mode and the per-key time windows decide what is asked.
        startPermissionFlow(false);
    }

    public void startPermissionFlow(final boolean force) {
        // The stored flag keeps later steps forced after each grant. Example:
        // startPermissionFlow(true) stores true, location is granted, continuePermissionFlow reads
        // true and asks background location without waiting for its window.
        if (force) {
            SymeVexCFApp.getInstance().putSuffixedBoolean("bleBluetoothRequestAll", true);
        }
        runPermissionStep(force, PermissionStep.NeedLocation);
    }

    protected void continuePermissionFlow(final int grantResult, final PermissionStep nextStep) {
        // Force is only read back after a grant; a denial ends the chain and removes the flag, so
        // a later run falls back to the time windows.
        final boolean force = grantResult == PackageManager.PERMISSION_GRANTED ? SymeVexCFApp.getInstance().getBooleanSuffixed("bleBluetoothRequestAll", false) : false;
        if (grantResult == PackageManager.PERMISSION_GRANTED) {
            runPermissionStep(force, nextStep);
        } else {
            SymeVexCFApp.getInstance().removeSuffixed("bleBluetoothRequestAll");
        }
    }

    /**
     * Empty by default; subclasses can react to an initializeUi failure before onPreloadFailed
     * rethrows.
     */
    protected void onPreloadError(final Exception e) {

    }

    public void requestEnableBluetooth() {
        // The time is recorded before launching, so non-forced runs wait out the interval even if
        // the user backs out of the system screen. Request code 1 is the one onActivityResult
        // handles; a missing handler activity is caught here.
        PermissionHelper.recordRequestTime("bleBluetoothRequestTime");
        final Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        try {
            startActivityForResult(enableIntent, 1);
        } catch (final ActivityNotFoundException e) {
        }
    }

    protected void openUrl(String url) {
        String prefix = "http://";
        if (url.startsWith("http://") || url.startsWith("https://")) {
            prefix = "";
        }

        Intent intent = null;
        // A failure while tracking or parsing is logged and leaves intent null, so nothing is
        // opened. The start goes through this class's startActivity override.
        try {
            AnalyticsTracker.getInstance().trackUrlView(url, "");
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(prefix + url));
        } catch (final Exception e) {
            AppLogger.error(e);
        }

        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 is the enable-Bluetooth request from requestEnableBluetooth.
        if (requestCode == 1) {
            if (resultCode == RESULT_CANCELED) {
                // Bluetooth was not enabled, show dialog and inform user
                final AlertDialog bluetoothDialog = new AlertDialog.Builder(this)//
                        .setMessage(R.string.bleb_bluetooth_disabled)//
                        .setTitle(R.string.bleb_title)//
                        .setPositiveButton(android.R.string.ok, null)//
                        .setCancelable(true)//
                        .create();
                bluetoothDialog.setCanceledOnTouchOutside(true);
                bluetoothDialog.show();
            }
            // Any result other than cancel counts as granted. Resuming at StartService skips every
            // permission block and only runs the Bluetooth-enabled check, which launches the
            // service if Bluetooth is now on; a cancel removes the force flag instead.
            continuePermissionFlow((resultCode != RESULT_CANCELED ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED), PermissionStep.StartService);
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onCreate(final Bundle restoredInstanceState) {
        // Orientation is requested before super.onCreate; tablets follow the user's rotation
        // setting, other devices are held in portrait.
        if (DisplayUtils.isTablet()) {
            // nur auf Tablets so lockern
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(restoredInstanceState);

        // Leaving here skips the transition, connectivity lookup, media receiver and initializeUi.
        if (SymeVexCFApp.getInstance() == null) {
            // application not available
            return;
        }

        // Intent extras pick the enter animation; with neither extra the screen slides in from the
        // right.
        if (getIntent().hasExtra(AppConstants.EXTRA_SLIDE_IN_FROM_LEFT)) {
            overridePendingTransition(R.anim.slide_left_to_middle, R.anim.no_fade_center);
        } else if (getIntent().hasExtra(AppConstants.EXTRA_SLIDE_OUT_TO_LEFT)) {
            overridePendingTransition(R.anim.no_fade_center, R.anim.slide_middle_to_left);
        } else {
            overridePendingTransition(R.anim.slide_right_to_middle, R.anim.no_fade_center);
        }

        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        registerMediaReceiver();

        // Marks that no dialog is open before initializeUi, which may show one.
        dialogId = -1;
        try {
            initializeUi(restoredInstanceState);
        } catch (final Exception e) {
            AppLogger.error("initializeUI failed", e);
            // onPreloadFailed always throws, so the activity's creation aborts after logging.
            onPreloadFailed(e);
        }
    }

    /**
     * Only reached where the host calls the one-argument form (Robolectric's showDialog does); Android itself
     * calls onCreateDialog(int, Bundle) below.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        return onCreateDialog(id, null);
    }

    @Override
    protected Dialog onCreateDialog(final int id, final Bundle bundle) {
        // Recorded before building; reset to -1 at the end when the chosen case yields no dialog.
        dialogId = id;
        switch (id) {
            case 1: // loading progress
                // Without a bundle or with an empty message the generic loading text is used; for
                // example a bundle lacking "load_dialog_message" gives null, TextUtils.isEmpty is
                // true, and loading_text is shown. ProgressDialog.show displays the dialog
                // straight away.
                final String message = bundle != null ? bundle.getString("load_dialog_message") : "";
                currentDialog = !TextUtils.isEmpty(message) ? ProgressDialog.show(this, "", message,
                        true) : ProgressDialog.show(this, "", getString(R.string.loading_text), true);
                break;

            case 3: // SD card error
                final AlertDialog.Builder sdCardBuilder = new AlertDialog.Builder(this);
                // The dialog is not cancelable, so the Quit button, which ends the whole process,
                // is its only way out.
                final ProcessKillListener killListener = new BaseActivity.ProcessKillListener(this);
                sdCardBuilder.setMessage(getString(R.string.sdcard_error_text))//
                        .setPositiveButton(getString(R.string.quit_text), killListener)//
                        .setCancelable(false);
                currentDialog = sdCardBuilder.create();
                break;

            case 10: // connecting to wifi
                currentDialog = ProgressDialog.show(this, "", getString(R.string.connecting_wifi), true);
                break;

            case 17: // tagging code not supported
                final AlertDialog.Builder taggingCodeBuilder = new AlertDialog.Builder(this);
                taggingCodeBuilder.setMessage(R.string.tagging_code_not_supported);
                taggingCodeBuilder.setCancelable(true);
                currentDialog = taggingCodeBuilder.create();
                currentDialog.setCanceledOnTouchOutside(true);
                // Cancelling by back or an outside tap runs dismissCurrentDialog, so the managed
                // dialog is discarded and rebuilt next time.
                currentDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        dismissCurrentDialog();
                    }
                });
                break;

            case 13: // open url
                // The bundle carries the address under "uri"; a null or empty value builds no new
                // dialog in this case.
                final String url = bundle.getString("uri");
                if (url != null && !url.equals("")) {
                    final AlertDialog.Builder urlBuilder = new AlertDialog.Builder(this);
                    urlBuilder.setMessage(this.getString(R.string.open_website) + " " + url)//
                            .setPositiveButton(getString(R.string.yes_text), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialogInterface, final int i) {
                                    Intent intent = null;
                                    try {
                                        AnalyticsTracker.getInstance().trackUrlView(url, "");
                                        // Failures while building the intent are logged and
                                        // nothing opens; a failing start shows a toast and is
                                        // logged.
                                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(UriUtils.withHttp(url)));
                                    } catch (final Exception e) {
                                        AppLogger.error(e);
                                    }
                                    if (intent != null) {
                                        try {
                                            BaseActivity.this.startActivity(intent);
                                        } catch (final Exception e) {
                                            Toast.makeText(getApplicationContext(), R.string.opening_browser_failed, Toast.LENGTH_SHORT).show();
                                            AppLogger.error(e);
                                        }
                                    }
                                    // cancel rather than dismiss, so the cancel listener runs and
                                    // dismissCurrentDialog discards the managed dialog; the No
                                    // button does the same.
                                    dialogInterface.cancel();
                                }
                            })//
                            .setNegativeButton(getString(R.string.no_text), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialogInterface, final int i) {
                                    dialogInterface.cancel();
                                }
                            })//
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(final DialogInterface dialog) {
                                    dismissCurrentDialog();
                                }
                            });
                    currentDialog = urlBuilder.create();
                }
                break;

            case 22: // ask for bluetooth beacon usage
                // Yes stores the beacon setting and starts the permission chain, forced when
                // BeaconManager.isEventSoon() is true; No only records the refusal and starts
                // nothing.
                currentDialog = DialogFactory.createSimpleDialogFromResources(this, R.string.bleb_message, R.string.bleb_title,
                        R.string.yes_text, R.string.no_text, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, final int i) {
                                AppSettings.setBleServiceEnabled(true);
                                AnalyticsTracker.getInstance().trackBeaconPermission(true);
                                startPermissionFlow(BeaconManager.isEventSoon());
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, final int i) {
                                AnalyticsTracker.getInstance().trackBeaconPermission(false);
                                AppSettings.setBleServiceEnabled(false);
                            }
                        });
                break;

            case 24: // startup application not found
                final AlertDialog.Builder noAppBuilder = new AlertDialog.Builder(this);
                // The Quit button only cancels, and the cancel listener then runs
                // dismissCurrentDialog.
                noAppBuilder.setPositiveButton(this.getString(R.string.quit_text), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                        dialogInterface.cancel();
                    }
                });
                noAppBuilder.setCancelable(true);
                noAppBuilder.setMessage(this.getString(R.string.app_not_found));
                noAppBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        dismissCurrentDialog();
                    }
                });

                currentDialog = noAppBuilder.create();
                break;

            case 25: // talk update
                final AlertDialog.Builder updateBuilder = new AlertDialog.Builder(this);
                updateBuilder.setCancelable(true);
                updateBuilder.setMessage(R.string.update_talk_changes);
                updateBuilder.setTitle(R.string.update_talk_changes_info);
                updateBuilder.setPositiveButton(R.string.update_talk_changes_view, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // The URI is read from the bundle under "callUri" when the button is
                        // pressed and handed to openUri, which is empty here and left to
                        // subclasses.
                        final Uri callUri = bundle.getParcelable("callUri");
                        openUri(callUri);
                        dismissCurrentDialog();
                    }
                });
                updateBuilder.setNeutralButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dismissCurrentDialog();
                    }
                });
                currentDialog = updateBuilder.create();
                break;

            case 14: // startup ad
            case 23: { // closing ad
                // The startup and closing ads share one layout and differ in which file is shown
                // and, for the startup ad, in extra listeners.
                final LayoutInflater inflater = LayoutInflater.from(this);
                final View layout = inflater.inflate(R.layout.dialog_ad, null);

                File adFile = null;
                switch (id) {
                    case 14:
                        adFile = AppSession.getInstance().getStartupAdFile();
                        break;

                    case 23:
                        adFile = AppSession.getInstance().getFinalAdFile();
                        break;

                    default:
                        break;
                }

                // A null file means there is nothing to show, so onCreateDialog returns null.
                if (adFile == null) {
                    return null;// no ad -> nothing to show
                }

                final AnimatedFileImageView adImage = layout.findViewById(R.id.ad_dialog_image);
                adImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        dismissCurrentDialog();
                        if (id == 14) {
                            AppSession.getInstance().onAdClosed();
                        }

                    }
                });
                // Decoding a large image file can run out of memory; that is caught, logged, and
                // no dialog is returned.
                try {
                    adImage.setImageFile(adFile);
                } catch (final OutOfMemoryError e) {
                    AppLogger.info("out of memory while showing nag screen");
                    return null;
                }
                adImage.setStripeScale(false);
                final DisplayMetrics metrics = DisplayUtils.getWindowMetrics();
                // use just 80% of the screen space
                adImage.setLayoutParams(new LinearLayout.LayoutParams(8 * metrics.widthPixels / 10, 8 * metrics.heightPixels / 10));
                adImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

                layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                final Dialog dialog = new Dialog(this, R.style.ThemeDialogCustom);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(layout);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                // Only the startup ad is tracked and wired to the session and the onAdShown and
                // onAdDismissed hooks; the closing ad just closes.
                if (id == 14) {
                    AnalyticsTracker.getInstance().trackOverlayView(AppSession.getInstance().getStartupAdUrl());
                    // Back or an outside tap reports the close to the session; a tap on the image
                    // calls onAdClosed itself, because a plain dismiss does not fire this cancel
                    // listener.
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            AppSession.getInstance().onAdClosed();
                        }
                    });
                    // Fires on every dismiss, including the one from the image click, giving
                    // subclasses onAdDismissed and clearing the tracked dialog.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(final DialogInterface dialog) {
                            onAdDismissed();
                            dismissCurrentDialog();
                        }
                    });
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(final DialogInterface dialog) {
                            onAdShown();
                        }
                    });
                }
                currentDialog = dialog;
                break;
            }

            default:
                // Every other id is built by the subclass.
                currentDialog = createCustomDialog(id, bundle);
                break;
        }

        // Covers both a null from createCustomDialog and an empty url in case 13.
        if (currentDialog == null) {
            dialogId = -1;
        }
        return currentDialog;
    }

    /**
     * Empty here; subclasses decide how a call URI from the update dialog is opened.
     */
    public void openUri(final Uri callUri) {

    }

    /**
     * Empty here; the class registers as a click listener so subclasses can override this.
     */
    @Override
    public void onClick(final View view) {

    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy so the application context no longer holds this
        // activity's receiver.
        unregisterMediaReceiver();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                // The back key is consumed here: the normal back handling runs, then the exit
                // animation slides the screen to the right, and true stops further key processing.
                super.onBackPressed();
                overridePendingTransition(0, R.anim.slide_middle_to_right);
                return true;
            }

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Runs each time a managed dialog is shown, and only for AlertDialog instances once fonts
        // are initialized, restyling the message and up to three buttons.
        if (FontUtils.isInitialized() && dialog instanceof AlertDialog) {
            final AlertDialog alertDialog = (AlertDialog) dialog;

            final TextView message = (TextView) alertDialog.findViewById(android.R.id.message);
            final Button button1 = (Button) alertDialog.findViewById(android.R.id.button1);
            final Button button2 = (Button) alertDialog.findViewById(android.R.id.button2);
            final Button button3 = (Button) alertDialog.findViewById(android.R.id.button3);

            FontUtils.applyFont(message);
            FontUtils.applyFont(button1);
            FontUtils.applyFont(button2);
            FontUtils.applyFont(button3);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        String perm;
        switch (requestCode) {
            // Code 5 comes from the location step. The grant is read from the current permission
            // state rather than from grantResults, and the chain resumes at background location.
            case 5:
                perm = PermissionHelper.getLocationPermission();
                continuePermissionFlow(ContextCompat.checkSelfPermission(this, perm), PermissionStep.NeedBackgroundLocation);
                break;
            // Code 6 always resumes at the Bluetooth permission step as if granted, without
            // checking any result.
            case 6:
                continuePermissionFlow(PackageManager.PERMISSION_GRANTED, PermissionStep.NeedBluetoothPermission);
                break;
            // Code 10 resumes at the Bluetooth-enabled step when BLUETOOTH_CONNECT is now held.
            case 10:
                perm = "android.permission.BLUETOOTH_CONNECT";
                continuePermissionFlow(ContextCompat.checkSelfPermission(this, perm), PermissionStep.NeedBluetoothEnabled);
                break;
            default:
                // Any other request code is passed on unchanged to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void startActivity(final Intent intent) {
        // Wraps every start made through this activity, including openUrl and the url dialog.
        try {
            super.startActivity(intent);
        } catch (final Exception e) {
            // Only a failed view intent whose URI scheme is in the table below gets a store offer;
            // for example an unresolved view intent with one of these schemes shows the
            // not-installed dialog and returns normally instead of throwing.
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                final Uri data = intent.getData();
                if (data != null) {
                    final String targetMarketUri;
                    final String scheme = data.getScheme();
                    if (scheme != null) {
                        switch (scheme) {
                            case "zoomus" -> targetMarketUri = "us.zoom.videomeetings";
                            case "msteams" -> targetMarketUri = "com.microsoft.teams";
                            case "whatsapp" -> targetMarketUri = "com.whatsapp";
                            default -> targetMarketUri = null;
                        }

                        if (targetMarketUri != null) {
                            new AlertDialog.Builder(this)//
                                    .setMessage(getString(R.string.app_not_installed))//
                                    .setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog, final int which) {
                                            // Calls the superclass directly, so a failure to open
                                            // the store page is not caught by this override.
                                            BaseActivity.super.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + targetMarketUri)));
                                        }
                                    })//
                                    .setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog, final int which) {
                                            dialog.cancel();
                                        }
                                    }).setCancelable(true).show();
                            return;
                        }
                    }
                }
            }
            // This rethrow compiles without a throws clause because only unchecked exceptions can
            // come out of the try block.
            throw e;
        }
    }

    /**
     * The order of the chain; StartService has no block of its own in runPermissionStep and only
     * leads to the Bluetooth-enabled check and service launch.
     */
    enum PermissionStep {
        NeedLocation,
        NeedBackgroundLocation,
        NeedBluetoothPermission,
        NeedBluetoothEnabled,
        StartService
    }

    /**
     * An inner class, so finish() ends the activity that registered it; the action check repeats
     * the filter's four media actions.
     */
    public final class MediaReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Intent.ACTION_MEDIA_BAD_REMOVAL.equals(action) //
                    || Intent.ACTION_MEDIA_REMOVED.equals(action) //
                    || Intent.ACTION_MEDIA_SHARED.equals(action) //
                    || Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
                AppLogger.info(BaseActivity.this.getClass(), "closing due to " + action);
                finish();
            }
        }
    }

    /**
     * Ends the app's own process by its pid when the quit button is pressed.
     */
    private final class ProcessKillListener implements DialogInterface.OnClickListener {

        final BaseActivity owner;

        public ProcessKillListener(final BaseActivity owner) {
            this.owner = owner;
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            Process.killProcess(Process.myPid());
        }
    }
}
