/*
 * Runs after all reservation statuses are refreshed. It re-reads the cached entry for talkId; a
 * found entry sets the fragment's registered flag from isEnabled(), and the reservation text is
 * redrawn either way.
 */
package app.details;

import app.api.DownloadEntry;
import app.api.EventRegistration;

class SignUpCallback extends TalkDetailsFragment.ReservationCallback {

    final TalkDetailsFragment outer;
    final String talkId;

    @Override
    public void onSuccess(String response) {
        final DownloadEntry status = EventRegistration.getStatus(talkId);
        if (status != null)
            outer.registered = status.isEnabled();
        outer.updateReservationText();
    }

    SignUpCallback(TalkDetailsFragment fragment, String talkId) {
        fragment.super();
        outer = fragment;
        this.talkId = talkId;
    }
}
