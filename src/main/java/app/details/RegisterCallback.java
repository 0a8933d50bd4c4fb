/*
 * Handles the reply to a reservation request. On success it marks the fragment registered, redraws
 * the reservation text and shows a toast. On an error status it shows the base class's dialog and
 * then reloads the reservation statuses.
 */
package app.details;

import android.widget.Toast;

import de.teldatix.android.eyeguidecf.bauma16.R;

class RegisterCallback extends TalkDetailsFragment.ReservationCallback {

    final TalkDetailsFragment outer;
    final String talkId;

    @Override
    public void onStatus(int status, String error) {
        super.onStatus(status, error);
        outer.loadReservation(talkId, false);
    }

    @Override
    public void onSuccess(String str) {
        outer.registered = true;
        outer.updateReservationText();
        Toast.makeText(outer.getContext(), R.string.reservation_register_success, Toast.LENGTH_LONG).show();
    }

    RegisterCallback(TalkDetailsFragment fragment, String talkId) {
        // ReservationCallback is a non-static inner class, so this qualified super call makes
        // fragment its enclosing instance.
        fragment.super();
        outer = fragment;
        this.talkId = talkId;
    }
}
