/*
 * A form for proposing an appointment: createContentView seeds a default start and end from the
 * matchmaking rooms' open hours, inflates the layout and wires the start, end and submit buttons.
 * Each date button opens a date picker and then a time picker. The chosen time is checked against
 * the first room's open hours by isAvailable before it reaches setStartDate or setEndDate. On
 * submit, validateAndSubmit requires the three text fields and two valid times, then sendRequest
 * posts the request. The reply is parsed into MatchmakingManager, and the success dialog navigates
 * back. startDate and endDate are the shared state, and initDefaultTimes must run before
 * updateDateButtons first reads them.
 */
package app.matchmaking;

import app.ui.components.ValidatingTimePickerDialog;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import de.teldatix.android.eyeguidecf.bauma16.R;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import app.model4.CalendarRange;
import app.model4.Room;
import app.model4.TimeSlot;

import app.ui2.BaseWebFragment;

import app.util.AppUtils;
import app.util.FragmentRouter;
import app.util.MatchmakingUtils;
import app.util.SlotFinder;

import app.matchmaking2.AppointmentRequests;

/**
 * Shows a form to send appointment requests.
 */
public class AppointmentRequestFragment extends BaseWebFragment {

    /**
     * Receives the date and time chosen in showDatePicker; onStartClicked and onEndClicked supply
     * setStartDate or setEndDate as the implementation.
     */
    interface DateCallback {
        void onDateSelected(Date startDate);
    }

    /**
     * Assigned in createContentView; markRequired and validateAndSubmit look up labels in it, so
     * they only work after inflation.
     */
    protected View rootView;
    protected EditText titleInput;
    protected EditText locationInput;
    protected EditText descriptionInput;
    /**
     * Seeded by initDefaultTimes, changed through setStartDate and setEndDate, shown by
     * updateDateButtons and sent by sendRequest. Both stay null when no free range is found and
     * there are no rooms.
     */
    protected Date startDate;
    protected Date endDate;
    protected Button startButton;
    protected Button endButton;
    protected Button submitButton;

    @Override
    protected boolean isReady() {
        return false;
    }

    @Override
    protected boolean requiresLogin() {
        return false;
    }

    /**
     * The label still carries the "*" appended by markRequired, because Spanned.toString keeps the
     * star as plain text. The star is stripped first and the colon second, so "Title:*" becomes
     * "Title". "Title*:" only loses its colon and becomes "Title*".
     */
    private void showMandatoryDialog(int msgId, String fieldName, EditText input) {

        // strip trailing marker characters from the label
        if (fieldName.endsWith("*")) {
            fieldName = fieldName.substring(0, fieldName.length() - 1);
        }
        if (fieldName.endsWith(":")) {
            fieldName = fieldName.substring(0, fieldName.length() - 1);
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // msgId is a format string that receives the cleaned field name as its argument.
        builder.setMessage(getString(msgId, fieldName));
        builder.setTitle(R.string.mm_matchmaking);
        builder.setPositiveButton(R.string.ok_text, (dialog, id) -> focusField(input, dialog, id));
        builder.create().show();
    }

    /**
     * Modal message for a start or end time outside open hours; OK only closes it. setStartDate
     * and validateAndSubmit use it, while the time picker shows a toast instead.
     */
    private void showInvalidTimeDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.mm_appointment_time_invalid);
        builder.setTitle(R.string.mm_matchmaking);
        builder.setPositiveButton(R.string.ok_text, null);
        builder.create().show();
    }

    /**
     * No layout id is given here; createContentView inflates fragment_appointment_request itself.
     */
    @Override
    public int getLayoutId() {
        return -1;
    }

    /**
     * Runs before the view exists and fills both dates. The search starts from a point 24 hours
     * ahead. If SlotFinder returns no range, start and end both become the latest slot end of the
     * first room, which is a zero-length range at its last closing time. If that room has no open
     * hours, both become the epoch.
     */
    private void initDefaultTimes() {
        // find earliest free slot starting at the next full hour one day ahead
        final Date now = AppUtils.addTime(new Date(), 24, 0, 0);
        final Date nextHour = AppUtils.nextHour(now);
        final Calendar cal = Calendar.getInstance();
        cal.setTime(nextHour);

        // load available slots data structure, set start slot (must be free)
        final CalendarRange freeRange = SlotFinder.findFreeSlot(cal, MatchmakingManager.getInstance().rooms);
        if (freeRange != null) {
            startDate = freeRange.getBegin().getTime();
            endDate = freeRange.getEnd().getTime();
        } else if (!MatchmakingManager.getInstance().rooms.isEmpty()) {
            final Room room = MatchmakingManager.getInstance().rooms.get(0);
            // The epoch serves as a floor, so the first slot end replaces it.
            Date lastEnd = new Date(0);
            for (final TimeSlot slot : room.getOpenHours()) {
                if (slot.getTo().after(lastEnd)) {
                    lastEnd = slot.getTo();
                }
            }
            if (lastEnd != null) {
                startDate = lastEnd;
                endDate = lastEnd;
            }
        }
    }

    /**
     * Only the first room's open hours count. With no rooms, every date is accepted. Otherwise the
     * first slot whose start falls on the same day decides, and later slots on that day are never
     * consulted. A day with no slot is rejected. For a slot 09:00–18:00, 18:00:40 clears to 18:00
     * and is accepted because both bounds are inclusive, while 18:01 is rejected.
     */
    private boolean isAvailable(Date date) {

        final List<Room> rooms = MatchmakingManager.getInstance().rooms;
        if (rooms.isEmpty()) {
            return true;
        }

        final Room room = rooms.get(0);
        final int numSlots = room.getOpenHours().size();
        for (int i = 0; i < numSlots; i++) {
            final TimeSlot slot = room.getOpenHours().get(i);
            if (!SlotFinder.isSameDay(slot.getFrom(), date))
                continue;

            // Times from the picker keep the current seconds from Calendar.getInstance(), so the
            // seconds are dropped before comparing against the slot bounds.
            final Date checkDate = clearSeconds(date);

            if (checkDate.before(slot.getFrom()) || checkDate.after(slot.getTo())) {
                return false;
            }

            return true;
        }

        // no open hours on that day
        return false;
    }

    /**
     * Needs endDate to be non-null. When the new start passes the end, the end moves to start plus
     * 30 minutes and must itself be available. Otherwise the whole change is refused and the start
     * stays as it was. With end 10:00, a new start of 17:45 and closing at 18:00, the auto end
     * 18:15 fails and the dialog appears.
     */
    private void setStartDate(Date date) {

        date = clearSeconds(date);

        // if the current end date is before the start date we set the end
        // time automatically to 30 minutes later
        if (endDate.before(date)) {
            final Date autoEnd = AppUtils.addTime(date, 0, 30, 0);
            if (!isAvailable(autoEnd)) {
                showInvalidTimeDialog();
                return;
            }
            endDate = autoEnd;
        }

        startDate = date;
        updateDateButtons();
    }

    /**
     * No availability check is made here, because the picker already checked the time. An end
     * before the start pulls the start down to it, giving a zero-length range.
     */
    private void setEndDate(Date date) {
        endDate = date;
        if (endDate.before(startDate)) {
            startDate = endDate;
        }
        updateDateButtons();
    }

    /**
     * Builds a new Date from a fresh Calendar, so the argument itself is left as it was.
     */
    private Date clearSeconds(Date date) {
        // clear seconds and milliseconds
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * The poster id comes from this fragment's uri. Text is sent as typed, without trimming, and
     * error handling is delegated to MatchmakingUtils.ErrorHandlingCallback, which calls
     * onRequestSent on success.
     */
    private void sendRequest() {
        final String posterId = FragmentRouter.getId(uri);
        AppointmentRequests.suggestAppointment(getContext(), posterId, titleInput.getText().toString(),
            locationInput.getText().toString(), descriptionInput.getText().toString(), startDate,
            endDate, new MatchmakingUtils.ErrorHandlingCallback(this.getContext(), this::onRequestSent));
    }

    private void validateAndSubmit(View v) {

        // labels[i] must stay paired with fields[i], so both arrays have to keep the same order:
        // title, location, description.
        final EditText[] fields = {titleInput, locationInput, descriptionInput};
        final TextView[] labels = {(TextView)rootView.findViewById(R.id.fragment_appointment_request_title_text),
            (TextView)rootView.findViewById(R.id.fragment_appointment_request_location_text),
            (TextView)rootView.findViewById(R.id.fragment_appointment_request_description_text)};

        for (int i = 0; i < fields.length; i++) {
            final EditText input = fields[i];
            // Only the first empty field is reported. TextUtils.isEmpty checks length, so text
            // made only of spaces passes.
            if (TextUtils.isEmpty(input.getText())) {
                showMandatoryDialog(R.string.mm_appointment_mandatory_field,
                    labels[i].getText().toString(), input);
                return;
            }
        }

        // Both bounds are rechecked, because setEndDate and initDefaultTimes can leave a date that
        // was never validated.
        if (!isAvailable(startDate) || !isAvailable(endDate)) {
            showInvalidTimeDialog();
            return;
        }

        sendRequest();
    }

    private void onRequestSent(JSONObject data) {
        // handle response
        final MatchmakingManager manager = MatchmakingManager.getInstance();
        // The response is parsed even when getContext() is null and no dialog can be shown.
        manager.parseMatchesResponse(data);
        // show success dialog
        if (getContext() != null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.mm_matchmaking);
            builder.setMessage(R.string.mm_appointment_request_successfully_sent);
            builder.setPositiveButton(R.string.ok_text, (dialog, id) -> onOkClicked(dialog, id));
            builder.create().show();
        }
    }

    /**
     * dialog and id only match the click-listener signature; a null input is tolerated.
     */
    private static void focusField(EditText input, DialogInterface dialog, int id) {
        if (input != null) {
            input.requestFocus();
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState) {

        // Runs before inflation so that updateDateButtons at the end already has dates to show.
        initDefaultTimes();


        // Inflated without attaching, since the method returns the view to its caller.
        rootView = inflater.inflate(R.layout.fragment_appointment_request, container, false);

        // mark mandatories
        markRequired(R.id.fragment_appointment_request_title_text);
        // Each call appends one star, so marking the same label twice would show two.
        markRequired(R.id.fragment_appointment_request_location_text);
        markRequired(R.id.fragment_appointment_request_start_text);
        markRequired(R.id.fragment_appointment_request_end_text);
        markRequired(R.id.fragment_appointment_request_description_text);

        // keep text fields
        titleInput = (EditText)rootView.findViewById(R.id.fragment_appointment_request_title);
        locationInput =
            (EditText)rootView.findViewById(R.id.fragment_appointment_request_location);
        descriptionInput = (EditText)rootView.findViewById(R.id.fragment_appointment_request_description);

        // set button handlers
        startButton = (Button)rootView.findViewById(R.id.fragment_appointment_request_start);
        startButton.setOnClickListener(v -> onStartClicked(v));
        endButton = (Button)rootView.findViewById(R.id.fragment_appointment_request_end);
        endButton.setOnClickListener(v -> onEndClicked(v));

        // handle submit button
        submitButton = (Button)rootView.findViewById(R.id.fragment_appointment_request_button);
        submitButton.setOnClickListener(v -> validateAndSubmit(v));

        // set initial date button titles
        updateDateButtons();

        return rootView;
    }

    /**
     * A null date leaves that button with the text from the layout.
     */
    private void updateDateButtons() {
        if (startDate != null) {
            startButton.setText(AppUtils.formatDateOptionalTime(startDate, false));
        }
        if (endDate != null) {
            endButton.setText(AppUtils.formatDateOptionalTime(endDate, false));
        }
    }

    protected void markRequired(int labelId) {
        final TextView label = (TextView)rootView.findViewById(labelId);
        if (label != null) {
            final String text = label.getText().toString();
            label.setText(Html.fromHtml(text + "<sup>*</sup>"));
        }
    }

    @Override
    public void buildMenu(Menu menu) {
    }

    /**
     * A date dialog leads into a time dialog. Both listeners write into the same dateCal: the date
     * listener sets year, month and day, and the time listener adds hour and minute. The time
     * picker is dismissed and the callback called only after isAvailable accepts the combined
     * value. A rejected time shows a toast and skips dismiss.
     */
    public void showDatePicker(Date initialDate, DateCallback callback) {
        final Calendar initialCal = Calendar.getInstance();
        initialCal.setTime(initialDate);
        final Calendar dateCal = Calendar.getInstance();

        // setup time picker
        final ValidatingTimePickerDialog timePicker = new ValidatingTimePickerDialog(getContext(),
            R.style.DateTimePickerTheme,
            initialCal.get(Calendar.HOUR_OF_DAY),
            initialCal.get(Calendar.MINUTE),
            true);

        timePicker.setTimeSetListener((view, hour, min) -> {
            dateCal.set(Calendar.HOUR_OF_DAY, hour);
            dateCal.set(Calendar.MINUTE, min);
            if (!isAvailable(dateCal.getTime())) {
                showInvalidTimeToast();
                return;
            }
            timePicker.dismiss();
            callback.onDateSelected(dateCal.getTime());
        });

        // setup date picker - ensure valid date
        final DatePickerDialog dialog =
            new DatePickerDialog(getContext(), R.style.DateTimePickerTheme,
                (view, year, month, day) -> {
                    // The month from DatePickerDialog is zero-based, as Calendar.set expects.
                    dateCal.set(year, month, day);
                    timePicker.show();
                },
                initialCal.get(Calendar.YEAR), initialCal.get(Calendar.MONTH),
                initialCal.get(Calendar.DAY_OF_MONTH));

        // ensure there is no past date selected
        final long now = new Date().getTime();
        // The range is then narrowed using the first room, taking its first slot's start as the
        // earliest date and its last slot's end as the latest date.
        dialog.getDatePicker().setMinDate(now);

        // ensure that no date before earliest or after latest time slot
        final List<Room> rooms = MatchmakingManager.getInstance().rooms;
        if (!rooms.isEmpty()) {
            final Room room = rooms.get(0);
            final Date firstOpen = room.getOpenHours().get(0).getFrom();
            if (now < firstOpen.getTime()) {
                dialog.getDatePicker().setMinDate(firstOpen.getTime());
            }
            final int numSlots = room.getOpenHours().size();
            final Date latestTo = room.getOpenHours().get(numSlots - 1).getTo();
            dialog.getDatePicker().setMaxDate(latestTo.getTime());
            // Once the last slot has ended, now exceeds the max date, so the minimum is set to
            // that end and only its day stays selectable.
            if (now > latestTo.getTime()) {
                dialog.getDatePicker().setMinDate(latestTo.getTime());
            }
        }

        // show date dialog
        dialog.show();
    }

    /**
     * A toast is used here, so the message appears over the time picker rather than as a second
     * dialog.
     */
    private void showInvalidTimeToast() {
        Toast.makeText(getContext(), R.string.mm_appointment_time_invalid, Toast.LENGTH_LONG).show();
    }

    private void onStartClicked(View v) {
        showDatePicker(startDate, this::setStartDate);
    }

    private void onEndClicked(View v) {
        showDatePicker(endDate, this::setEndDate);
    }

    private void onOkClicked(DialogInterface dialog, int id) {
        // Leaves the form once the success dialog is confirmed.
        listener.navigateBack();
    }
}
