/*
 * Extends the talk details screen so that the user can act on an appointment. populateViews shows
 * an action area only for requested or confirmed appointments. A request made by the other side
 * gets accept and reject buttons, the user's own request shows a pending notice, and a confirmed
 * appointment gets a cancel button. Each button first asks for confirmation in a dialog, then
 * sends the matching AppointmentRequests call. The response leads to updateStatus, which changes
 * the local status, resets the subtitle, hides the action area and asks MatchmakingManager to
 * refresh matches. The loaded talk is treated as an Appointment throughout.
 */
package app.matchmaking;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import de.teldatix.android.eyeguidecf.bauma16.R;

import java.util.List;

import org.json.JSONObject;

import app.details.TalkDetailsFragment;
import app.lecture.Talk;
import app.lookup.RequestFactory;
import app.matchmaking2.AppointmentRequests;
import app.model4.Appointment;
import app.util.MatchmakingUtils;
import symevex.person.Person;

public class AppointmentFragment
        extends TalkDetailsFragment {

    /**
     * message, positiveButton and negativeButton are string resource ids. Only the positive button
     * runs the given listener; the negative button just cancels the dialog, so nothing is sent
     * unless the user confirms.
     */
    private void showConfirmDialog(int message, int positiveButton, int negativeButton, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(getContext())
                .setMessage(getString(message))
                .setPositiveButton(positiveButton, listener)
                .setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setCancelable(true)
                .show();
    }

    @Override
    protected void populateViews() {
        super.populateViews();
        // getAppointment casts the loaded talk, so a missing talk returns here before any
        // appointment views are touched. Statuses other than requested or confirmed get no
        // controls and no listeners.
        Appointment appointment = getAppointment();
        if (appointment == null) {
            return;
        }
        if (appointment.getStatus() == Appointment.Status.MAStatusRequested || appointment.getStatus() == Appointment.Status.MAStatusConfirmed) {
            rootView.findViewById(R.id.talk_details_appointment_container).setVisibility(View.VISIBLE);
            if (appointment.getStatus() == Appointment.Status.MAStatusRequested) {
                // Only the side that did not send the request can accept or decline it; the
                // requester just sees the pending notice.
                if (appointment.isRequestedByOther()) {
                    Button accept = rootView.findViewById(R.id.talk_details_appointment_accept);
                    Button decline = rootView.findViewById(R.id.talk_details_appointment_reject);
                    accept.setVisibility(View.VISIBLE);
                    decline.setVisibility(View.VISIBLE);
                    accept.setOnClickListener(new View.OnClickListener() {

                        private void onRequestSucceeded(JSONObject response) {
                            updateStatus(Appointment.Status.MAStatusConfirmed);
                        }

                        private void onConfirmClicked(DialogInterface dialog, int which) {
                            // The appointment id is read when the dialog is confirmed rather than
                            // when the listener is built. The lambda given to
                            // ErrorHandlingCallback forwards the JSON response to
                            // onRequestSucceeded.
                            AppointmentRequests.confirmAppointment(getContext(), getAppointment().getAppointmentId(), new MatchmakingUtils.ErrorHandlingCallback(getContext(), response -> onRequestSucceeded(response)));
                        }

                        @Override
                        public void onClick(View v) {
                            showConfirmDialog(R.string.mm_accept_dialog_text, R.string.mm_accept_text, R.string.cancel_text, (dialog, which) -> {
                                onConfirmClicked(dialog, which);
                            });
                        }
                    });
                    decline.setOnClickListener(new View.OnClickListener() {
                        private void onRequestSucceeded(JSONObject response) {
                            updateStatus(Appointment.Status.MAStatusCancelled);
                        }

                        private void onConfirmClicked(DialogInterface dialog, int which) {
                            // Declining a request uses the same cancelAppointment call as
                            // cancelling a confirmed appointment, and both end in the cancelled
                            // status.
                            AppointmentRequests.cancelAppointment(getContext(), getAppointment().getAppointmentId(), new MatchmakingUtils.ErrorHandlingCallback(getContext(), response -> onRequestSucceeded(response)));
                        }

                        @Override
                        public void onClick(View v) {
                            showConfirmDialog(R.string.mm_reject_dialog_text, R.string.mm_reject_text, R.string.cancel_text, (dialog, which) -> {
                                onConfirmClicked(dialog, which);
                            });
                        }
                    });
                } else {
                    rootView.findViewById(R.id.talk_details_appointment_pending).setVisibility(View.VISIBLE);
                }
            } else {// confirmed
                // A confirmed appointment offers only cancellation, with its own dialog texts and
                // a no-cancel button in place of the plain cancel label.
                Button cancel = rootView.findViewById(R.id.talk_details_appointment_cancel);
                cancel.setVisibility(View.VISIBLE);
                cancel.setOnClickListener(new View.OnClickListener() {

                    private void onRequestSucceeded(JSONObject data) {
                        updateStatus(Appointment.Status.MAStatusCancelled);
                    }

                    private void onConfirmClicked(DialogInterface dialog, int which) {
                        AppointmentRequests.cancelAppointment(getContext(), getAppointment().getAppointmentId(), new MatchmakingUtils.ErrorHandlingCallback(getContext(), response -> onRequestSucceeded(response)));
                    }

                    @Override
                    public void onClick(View v) {
                        showConfirmDialog(R.string.mm_cancel_dialog_text, R.string.mm_cancel_text, R.string.mm_no_cancel_text, (dialog, which) -> {
                            onConfirmClicked(dialog, which);
                        });
                    }
                });
            }
        }
    }

    @Override
    protected void loadInBackground() {
        super.loadInBackground();
        Appointment appointment = getAppointment();
        if (appointment != null) {
            // The participants replace the inherited speaker list so the base views show them. The
            // cast goes through the raw List type because the compiler rejects a direct cast
            // between the two declared generic types.
            super.speakers = (List<Person>) (List) appointment.getParticipants();
        }
    }

    /**
     * Runs after a successful request. Hiding the whole container removes every action button at
     * once, so the same appointment cannot be acted on twice from this screen.
     */
    public void updateStatus(Appointment.Status status) {
        this.getAppointment().setStatus(status);
        super.subtitleView.setText(getAppointment().getRawTitle());
        rootView.findViewById(R.id.talk_details_appointment_container).setVisibility(View.GONE);
        MatchmakingManager.getInstance().refreshMatches();
    }

    /**
     * Assumes talk holds an Appointment; any other non-null Talk would throw ClassCastException
     * here.
     */
    private Appointment getAppointment() {
        return (Appointment) talk;
    }

    @Override
    protected Talk loadTalk(String id) {
        return RequestFactory.fetchTag(id);
    }
}
