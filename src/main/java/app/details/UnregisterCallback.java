/*
 * On a successful cancellation, clears the fragment's registered flag, redraws the reservation
 * text and shows a toast. Errors and error statuses fall to the base ReservationCallback dialogs.
 */
package app.details;

import android.widget.Toast;

import de.teldatix.android.eyeguidecf.bauma16.R;

class UnregisterCallback extends TalkDetailsFragment.ReservationCallback {

    final TalkDetailsFragment outer;

    @Override
    public void onSuccess(String str) {
        outer.registered = false;
        outer.updateReservationText();
        Toast.makeText(outer.getContext(), R.string.reservation_unregister_success, Toast.LENGTH_LONG).show();
    }

    UnregisterCallback(TalkDetailsFragment fragment) {
        fragment.super();
        outer = fragment;
    }
}
