package app.util;

import android.content.Context;
import android.content.Intent;

import call.CallActivity;
import de.teldatix.android.eyeguidecf.gcm.ReceiverService;

public class PushHelper {
    /**
     * The stored registration is cleared first, so verifyRegistration runs without the old one.
     */
    public static void restartReceiver() {
        ReceiverService.clearRegistration();
        ReceiverService.verifyRegistration();
    }

    public static void onMessage(Context context, Intent intent) {
    }


    public static String getRegistrationId() {
        return ReceiverService.getSavedToken();
    }

    /**
     * The incoming-call service ReceiverService starts for a call push; stopping it ends the
     * ringing once the call screen is open.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, CallActivity.class);
    }

    public static void onResult(Context context, Intent data) {
    }

    public static void verifyRegistration() {
        ReceiverService.verifyRegistration();
    }
}
