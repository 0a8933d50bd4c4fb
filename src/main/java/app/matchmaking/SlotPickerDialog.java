/*
 * Shows the given calendar slots as a single-choice list with the first one preselected, so it
 * needs at least one slot. OK books the selected slot for the person through
 * AppointmentRequests.requestAppointment and calls the listener only on success. The Cancel button
 * or dismissing the dialog asks the server to clear the unused slots instead.
 */
package app.matchmaking;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import de.teldatix.android.eyeguidecf.bauma16.R;

import java.text.SimpleDateFormat;
import java.util.List;

import app.model4.CalendarRange;
import app.model4.Person;

import app.util.MatchmakingUtils;

import app.matchmaking2.AppointmentRequests;

import network.ResultCallback;

public class SlotPickerDialog extends DialogFragment {

    private List<CalendarRange> slots;
    private Person user;
    private CalendarRange selectedSlot;
    private OnSlotBookedListener listener;

    public SlotPickerDialog(List<CalendarRange> slots, Person user, OnSlotBookedListener listener) {
        super();
        this.slots = slots;
        this.user = user;
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        String[] texts = new String[slots.size()];
        // Each entry reads "yyyy-MM-dd HH:mm - HH:mm": the begin date and time, then the end time.
        // The end's date is not shown.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

        // Matches the preselected index 0, so pressing OK without touching the list books the
        // first slot.
        selectedSlot = slots.get(0);
        for (int i = 0; i < slots.size(); i++)
            texts[i] = dateFormat.format(slots.get(i).getBegin().getTime()) + " " + timeFormat.format(slots.get(i).getBegin().getTime()) + " - " + timeFormat.format(slots.get(i).getEnd().getTime());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle("Pick slot")
                .setSingleChoiceItems(texts, 0, (dialog, which) -> selectSlot(dialog, which))
                .setPositiveButton(R.string.ok_text, (dialog, which) -> confirmSlot(dialog, which))
                .setNegativeButton(R.string.cancel_text, (dialog, which) -> onCancelClicked(dialog, which));

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Dismissing the dialog (back press or outside touch) clears the offered slots in the same
        // way as the Cancel button.
        declineSlot();
    }

    private void declineSlot () {
        // Every outcome of the clear request is ignored; nothing is shown to the user.
        AppointmentRequests.clearUnusedSlots(getContext(), user, new ResultCallback() {
            @Override
            public void onError(Exception e) {
            }

            @Override
            public void onStatus(int status, String json) {
            }

            @Override
            public void onSuccess(String json) {
            }
        });
    }

    private void selectSlot (DialogInterface dialog, int which) {
        selectedSlot = slots.get(which);
    }

    private void confirmSlot (DialogInterface dialog, int which) {
        // The button's index is ignored; the slot is the one saved by the last list selection.
        bookSlot(selectedSlot);
    }

    private void onCancelClicked (DialogInterface dialog, int which) {
        declineSlot();
    }


    private void bookSlot (CalendarRange slot) {

        AppointmentRequests.requestAppointment(getContext(), user, slot, new ResultCallback() {
            @Override
            public void onError(Exception e) {
                MatchmakingUtils.showNetworkError(getContext());
            }

            @Override
            public void onStatus(int status, String json) {
                // For a non-success status, the response body is shown as the error message.
                MatchmakingUtils.showErrorMessage(getContext(), json);
            }

            @Override
            public void onSuccess(String json) {
                // The listener is called only after the server has accepted the booking.
                listener.onSlotBooked();
            }
        });
    }



    public interface OnSlotBookedListener {
        void onSlotBooked ();
    }
}
