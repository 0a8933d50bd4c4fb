/*
 * Drives runtime permission requests for storage, location, Bluetooth, calendar, camera, contacts
 * and audio. Each fragment-based request first checks the grant and calls the fragment's
 * onPermissionGranted with the request code when the permission is already granted. Otherwise it
 * shows a MessageDialogFragment rationale, requesting only after confirmation, when the platform
 * asks for one and the message id is not -1, or it requests at once. The location and Bluetooth
 * requests store their request time in app preferences, which clearIfExpired and isExpired compare
 * against a period. Custom dialogs report a denial by calling the activity's
 * onRequestPermissionsResult with PERMISSION_DENIED.
 */
package app.util;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;

import app.dialog2.MessageDialogFragment;
import app.settings.AppLogger;
import app.ui2.PermissionResultFragment;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;

import java.util.concurrent.TimeUnit;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionHelper {

    /**
     * Millisecond durations: dayMillis is 86,400,000, and each of the following day names aliases
     * it.
     */
    public final static long dayMillis = TimeUnit.DAYS.toMillis(1);
    public final static long dayInterval = dayMillis;
    public final static long dayPeriod = dayInterval;
    public final static long dayWindow = dayPeriod;
    public final static long halfDayMillis = TimeUnit.HOURS.toMillis(12);
    /**
     * Three hours, which is 10,800,000 ms.
     */
    public final static long quarterDayMillis = TimeUnit.HOURS.toMillis(3);
    /**
     * Both the default and the refresh period alias the 12-hour value of 43,200,000 ms.
     */
    public final static long defaultPeriod = halfDayMillis;
    public final static long refreshPeriod = defaultPeriod;

    /**
     * Requests READ_EXTERNAL_STORAGE under request code 8; a msgId of -1 suppresses the rationale.
     * When the permission is already granted, onPermissionGranted(8) is called synchronously, so
     * the fragment gets a callback either way.
     */
    public static void requestReadStorage(
            PermissionResultFragment fragment, int msgId) {

        if (ContextCompat.checkSelfPermission(fragment.getContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // The rationale dialog appears only when the platform says a rationale is due and a
            // message id is supplied; otherwise the system prompt is requested directly.
            if (fragment.shouldShowRequestPermissionRationale(
                    Manifest.permission.READ_EXTERNAL_STORAGE) && msgId != -1) {
                MessageDialogFragment dlg = new MessageDialogFragment();
                dlg.setMessageResId(msgId);
                dlg.setListener(new MessageDialogFragment.ConfirmListener() {
                    @Override
                    public void onConfirmed() {
                        // The request is made only from the confirm callback.
                        fragment.requestPermissions(
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 8);
                    }
                });
                dlg.show(fragment.getParentFragmentManager(), "");
            } else {
                fragment.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 8);
            }
        } else {
            // When the permission is already granted, code 8 is reported through the fragment's
            // own callback rather than through the permission-result path.
            fragment.onPermissionGranted(8);
        }
    }

    /**
     * Same flow as requestReadStorage, but for WRITE_EXTERNAL_STORAGE under request code 7.
     */
    public static void requestWriteStorage(PermissionResultFragment fragment, int msgId) {
        if (ContextCompat.checkSelfPermission(fragment.getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (fragment.shouldShowRequestPermissionRationale(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) && msgId != -1) {
                MessageDialogFragment dlg = new MessageDialogFragment();
                dlg.setMessageResId(msgId);
                dlg.setListener(new MessageDialogFragment.ConfirmListener() {
                    @Override
                    public void onConfirmed() {
                        fragment.requestPermissions(
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 7);
                    }
                });
                dlg.show(fragment.getParentFragmentManager(), "");
            } else {
                fragment.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 7);
            }
        } else {
            fragment.onPermissionGranted(7);
        }
    }

    /**
     * Activity variant using request code 7 and a fixed rationale message. It does not check
     * whether the permission is already granted, so the outcome always arrives through the
     * activity's permission-result callback.
     */
    public static void requestWriteStorageFromActivity(AppCompatActivity activity) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            MessageDialogFragment dlg = new MessageDialogFragment();
            dlg.setMessageResId(R.string.permission_desc_storage);
            dlg.setListener(new MessageDialogFragment.ConfirmListener() {
                @Override
                public void onConfirmed() {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 7);
                }
            });
            dlg.show(activity.getSupportFragmentManager(), "");
        } else {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 7);
        }
    }

    /**
     * Stores the current epoch time in milliseconds as a decimal string under key, which
     * clearIfExpired and isExpired parse back.
     */
    public static void recordRequestTime(String key) {
        SymeVexCFApp.getInstance().putStringPref(key,
                Long.toString(System.currentTimeMillis()));
    }

    /**
     * Removes key and returns true once the stored time plus period lies in the past; it returns
     * false when no time is stored or the period has not run out. Example: a stored 1,000,000 with
     * a period of 43,200,000 expires once the clock passes 44,200,000. A stored value that is not
     * a number makes parseLong throw NumberFormatException.
     */
    public static boolean clearIfExpired(String key, long period) {
        String time = SymeVexCFApp.getInstance().getStringPrefs(key);
        if (time != null) {
            long lastTime = Long.parseLong(time);
            if (lastTime + period < System.currentTimeMillis()) {
                SymeVexCFApp.getInstance().removePref(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Same comparison as clearIfExpired, but the key is kept, and a missing key returns true.
     */
    public static boolean isExpired(String key, long period) {
        String time = SymeVexCFApp.getInstance().getStringPrefs(key);
        if (time != null) {
            long lastTime = Long.parseLong(time);
            return lastTime + period < System.currentTimeMillis();
        }
        return true;
    }

    /**
     * Records the time before branching, so a dialog that is later declined still counts as a
     * request. From R on, the custom dialog decides the outcome; below R, the method shows the
     * rationale fragment when one is due or requests code 6 directly.
     */
    public static void requestBackgroundLocation(AppCompatActivity activity) {
        recordRequestTime("locationBackgroundPermissionRequestTime");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            showBackgroundLocationDialog(activity);
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            MessageDialogFragment dlg = new MessageDialogFragment();
            dlg.setMessageResId(R.string.permission_desc_background_location);
            dlg.setListener(() -> requestBackgroundLocationAfterRationale(activity));
            dlg.show(activity.getSupportFragmentManager(), "");
        } else {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 6);
        }
    }

    /**
     * Shown only when a rationale is due; its message embeds the system label for the background
     * permission option. Otherwise code 6 is reported to the activity as denied without asking the
     * system, so from R on no system prompt appears unless a rationale is due.
     */
    protected static void showBackgroundLocationDialog(AppCompatActivity activity) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(false)
                    .setTitle(R.string.permission_desc_background_location_title)
                    .setMessage(activity.getString(
                            R.string.permission_desc_background_location_android11,
                            activity.getPackageManager().getBackgroundPermissionOptionLabel()));
            // Positive requests code 6, and negative simulates a denial, so the activity handles
            // both outcomes in onRequestPermissionsResult.
            builder.setPositiveButton(R.string.ok_text,
                    (dialogInterface, id) ->
                            onBackgroundDialogPositive(activity, dialogInterface, id));
            builder.setNegativeButton(R.string.deny_text,
                    (dialogInterface, id) ->
                            onBackgroundDialogNegative(activity, dialogInterface, id));
            // Together with setCancelable(false), this leaves the two buttons as the only ways to
            // close the dialog.
            Dialog dialog = builder.create();
            // Disable user click outside the dialog
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } else {
            activity.onRequestPermissionsResult(6, new String[]{
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
            }, new int[]{
                    PackageManager.PERMISSION_DENIED
            });
        }
    }

    /**
     * Called after the rationale fragment is confirmed, using the same code 6.
     */
    private static void requestBackgroundLocationAfterRationale(AppCompatActivity activity) {
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 6);
    }

    /**
     * Requests BLUETOOTH_SCAN and BLUETOOTH_CONNECT together under code 10 after recording the
     * time; a rationale due for either permission shows the non-cancelable dialog.
     */
    public static void requestBluetoothPermissions(AppCompatActivity activity) {
        recordRequestTime("bluetoothPermissionRequestTime");
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.BLUETOOTH_SCAN)
                || ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.BLUETOOTH_CONNECT)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(false)
                    .setTitle(R.string.bleb_title)
                    .setMessage(activity.getString(
                            R.string.permission_desc_bluetooth));
            builder.setPositiveButton(R.string.ok_text,
                    (dialogInterface, id) ->
                            onBluetoothDialogPositive(activity, dialogInterface, id));
            builder.setNegativeButton(R.string.deny_text,
                    (dialogInterface, id) ->
                            onBluetoothDialogNegative(activity, dialogInterface, id));
            Dialog dialog = builder.create();
            // Disable user click outside the dialog
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } else {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, 10);
        }
    }

    private static void onBluetoothDialogPositive(AppCompatActivity activity, DialogInterface
            dialogInterface, int id) {
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, 10);
    }

    /**
     * Builds a two-entry denied result in the same order as the requested permissions, so the
     * activity sees the same shape as a system result.
     */
    private static void onBluetoothDialogNegative(AppCompatActivity activity, DialogInterface
            dialogInterface, int id) {
        activity.onRequestPermissionsResult(10, new String[]{
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT
        }, new int[]{
                PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_DENIED
        });
    }

    private static void onBackgroundDialogPositive(AppCompatActivity activity, DialogInterface
            dialogInterface, int id) {
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 6);
    }

    /**
     * Single-entry denial for code 6, matching the one permission requested.
     */
    private static void onBackgroundDialogNegative(AppCompatActivity activity, DialogInterface
            dialogInterface, int id) {
        activity.onRequestPermissionsResult(6, new String[]{
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
        }, new int[]{
                PackageManager.PERMISSION_DENIED
        });
    }

    /**
     * Requests READ_CALENDAR and WRITE_CALENDAR together under the caller's code when either is
     * missing, but only READ_CALENDAR decides whether the rationale shows. When both are granted,
     * onPermissionGranted(code) is called directly.
     */
    public static void requestCalendarPermissions(PermissionResultFragment fragment, int code, int rationaleMsgId) {
        if (!hasReadCalendar(fragment.getContext())
                || !hasWriteCalendar(fragment.getContext())) {
            if (fragment.shouldShowRequestPermissionRationale(
                    Manifest.permission.READ_CALENDAR) && rationaleMsgId != -1) {
                MessageDialogFragment dlg = new MessageDialogFragment();
                dlg.setMessageResId(rationaleMsgId);
                dlg.setListener(new MessageDialogFragment.ConfirmListener() {
                    @Override
                    public void onConfirmed() {
                        fragment.requestPermissions(new String[]{
                                Manifest.permission.READ_CALENDAR,
                                Manifest.permission.WRITE_CALENDAR
                        }, code);
                    }
                });
                dlg.show(fragment.getParentFragmentManager(), "");
            } else {
                fragment.requestPermissions(new String[]{
                        Manifest.permission.READ_CALENDAR,
                        Manifest.permission.WRITE_CALENDAR
                }, code);
            }
        } else {
            fragment.onPermissionGranted(code);
        }
    }

    /**
     * Camera flow under the fixed request code 3, with the same structure as the storage requests.
     */
    public static void requestCameraPermission(PermissionResultFragment fragment, int rationaleMsgId) {
        if (ContextCompat.checkSelfPermission(fragment.getContext(),
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            if (fragment.shouldShowRequestPermissionRationale(
                    Manifest.permission.CAMERA) && rationaleMsgId != -1) {
                MessageDialogFragment dlg = new MessageDialogFragment();
                dlg.setMessageResId(rationaleMsgId);
                dlg.setListener(new MessageDialogFragment.ConfirmListener() {
                    @Override
                    public void onConfirmed() {
                        fragment.requestPermissions(new String[]{Manifest.permission.CAMERA}, 3);
                    }
                });
                dlg.show(fragment.getParentFragmentManager(), "");
            } else {
                fragment.requestPermissions(new String[]{Manifest.permission.CAMERA}, 3);
            }
        } else {
            fragment.onPermissionGranted(3);
        }
    }

    /**
     * Requests both READ_CONTACTS and WRITE_CONTACTS when either is missing, and only
     * READ_CONTACTS gates the rationale.
     */
    public static void requestContactsPermissions(PermissionResultFragment fragment, int code, int rationaleMsgId) {
        if (!hasReadContacts(fragment.getContext())
                || !hasWriteContacts(fragment.getContext())) {
            if (fragment.shouldShowRequestPermissionRationale(
                    Manifest.permission.READ_CONTACTS) && rationaleMsgId != -1) {
                MessageDialogFragment dlg = new MessageDialogFragment();
                dlg.setMessageResId(rationaleMsgId);
                dlg.setListener(new MessageDialogFragment.ConfirmListener() {
                    @Override
                    public void onConfirmed() {
                        fragment.requestPermissions(new String[]{
                                Manifest.permission.READ_CONTACTS,
                                Manifest.permission.WRITE_CONTACTS
                        }, code);
                    }
                });
                dlg.show(fragment.getParentFragmentManager(), "");
            } else {
                fragment.requestPermissions(new String[]{
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.WRITE_CONTACTS
                }, code);
            }
        } else {
            fragment.onPermissionGranted(code);
        }
    }

    /**
     * Passing true means that on Q, background location is requested along with the given
     * permission.
     */
    public static void requestPermission(AppCompatActivity activity, String permission, int code) {
        requestPermissionWithRationale(activity, permission, code, true);
    }

    /**
     * Records the time under the location key whatever permission is passed. The rationale flag
     * only decides whether background location is bundled on Q, meaning at least Q and below R.
     * Whether the dialog shows depends only on the platform check for the main permission, and the
     * dialog always uses the location message.
     */
    public static void requestPermissionWithRationale(
            AppCompatActivity activity, String permission, int code, boolean rationale) {
        recordRequestTime("locationPermissionRequestTime");
        String[] permissions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Build.VERSION.SDK_INT < Build.VERSION_CODES.R && rationale) {
            // on android 10 background location is requested together with location
            permissions = new String[]{permission, Manifest.permission.ACCESS_BACKGROUND_LOCATION};
        } else {
            permissions = new String[]{permission};
        }
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            MessageDialogFragment dlg = new MessageDialogFragment();
            dlg.setMessageResId(R.string.permission_desc_location);
            // An effectively final copy, so the anonymous listener can capture the array chosen in
            // the branches above.
            String[] done = permissions;
            dlg.setListener(new MessageDialogFragment.ConfirmListener() {
                @Override
                public void onConfirmed() {
                    AppLogger.info("requesting permission "
                            + permission + " with code " + code + " after rationale");
                    ActivityCompat.requestPermissions(activity, done, code);
                }
            });
            dlg.show(activity.getSupportFragmentManager(), "");
        } else {
            AppLogger.info("requesting permission " + permission + " with code " + code);
            ActivityCompat.requestPermissions(activity, permissions, code);
        }
    }

    /**
     * Only RECORD_AUDIO is checked for grant and rationale, but MODIFY_AUDIO_SETTINGS is requested
     * with it under code 9.
     */
    public static void requestRecordAudioPermission(PermissionResultFragment fragment, int rationaleMsgId) {
        if (ContextCompat.checkSelfPermission(fragment.getContext(),
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

            if (fragment.shouldShowRequestPermissionRationale(
                    Manifest.permission.RECORD_AUDIO) && rationaleMsgId != -1) {
                MessageDialogFragment dlg = new MessageDialogFragment();
                dlg.setMessageResId(rationaleMsgId);
                dlg.setListener(new MessageDialogFragment.ConfirmListener() {
                    @Override
                    public void onConfirmed() {
                        fragment.requestPermissions(new String[]{
                                Manifest.permission.RECORD_AUDIO,
                                Manifest.permission.MODIFY_AUDIO_SETTINGS
                        }, 9);
                    }
                });
                dlg.show(fragment.getParentFragmentManager(), "");
            } else {
                fragment.requestPermissions(new String[]{
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.MODIFY_AUDIO_SETTINGS
                }, 9);
            }
        } else {
            fragment.onPermissionGranted(9);
        }
    }

    /**
     * Returns fine location from Q onward and coarse location below it.
     */
    public static String getLocationPermission() {
        String locPerm;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            locPerm = Manifest.permission.ACCESS_FINE_LOCATION;
        } else {
            locPerm = Manifest.permission.ACCESS_COARSE_LOCATION;
        }
        return locPerm;
    }

    /**
     * Each has* check is true only when its single permission is granted; the calendar and
     * contacts requests call both the read and write checks.
     */
    public static boolean hasReadCalendar(Context context) {
        return (ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean hasWriteCalendar(Context context) {
        return (ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean hasReadContacts(Context context) {
        return (ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean hasWriteContacts(Context context) {
        return (ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED);
    }
}
