/*
 * Builds calendar appointments from server JSON and presents them as talks. fromJson maps
 * block_state to a Status and resolves the requesting user and each listed participant against the
 * current user's contacts, copying each match with organiser or participant labels. It then builds
 * the category line from their names and parses UTC start and end times. getRawTitle puts the
 * status label in front of the title when one exists, and setStatus lets callers change the status
 * afterwards.
 */
package app.model4;

import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.lecture.Talk;
import app.util.AppUtils;

public class Appointment extends Talk {

    /**
     * Appointment states read from block_state; only Requested and Cancelled carry a label, so
     * getLabel returns null for Confirmed.
     */
    public enum Status {
        MAStatusRequested,
        MAStatusConfirmed,
        MAStatusCancelled;

        public String getLabel() {

            switch (this) {
                case MAStatusRequested:
                    return SymeVexCFApp.getInstance().getString(R.string.ca_status_requested_text);
                case MAStatusCancelled:
                    return SymeVexCFApp.getInstance().getString(R.string.ca_status_cancelled_text);
            }

            return null;
        }

    }

    protected Status status;
    protected String id;
    protected String occupancyId;
    protected boolean requestedByOther;
    protected Person organiser;
    protected ArrayList<Person> participants;

    public Appointment() {

    }

    /**
     * Each getString, getInt and getJSONArray call throws JSONException when its key is missing,
     * so the appointment fails as a whole rather than being built partly; only room_occupancy_id
     * is optional here.
     */
    static public Appointment fromJson(JSONObject jo, UserProfile currentUser, List<Person> currentContacts)
            throws JSONException {

        Appointment a = new Appointment();

        // itemId gets an "MA." prefix, e.g. "42" becomes "MA.42"; id keeps the bare value for
        // getAppointmentId().
        a.itemId = "MA." + jo.getString("id");
        a.id = jo.getString("id");
        a.occupancyId = jo.optString("room_occupancy_id");

        // Subject
        a.title = jo.getString("name");

        // Details
        a.info = jo.getString("description");

        a.location = jo.getString("custom_room");

        // Codes 2 and 3 map to Requested and Confirmed; every other value, unknown ones included,
        // counts as Cancelled.
        switch (jo.getInt("block_state")) {
            case 2:
                a.status = Status.MAStatusRequested;
                break;
            case 3:
                a.status = Status.MAStatusConfirmed;
                break;
            default:
                a.status = Status.MAStatusCancelled;
        }

        a.participants = new ArrayList<Person>();

        // requesting person is organiser
        String organiser = jo.getString("requesting_user");

        // The organiser is only looked up when someone else requested the appointment; if the
        // requester is not among the contacts, organiser stays null but requestedByOther is still
        // true.
        if (!organiser.equals(currentUser.getId())) {
            a.requestedByOther = true;

            for (Person c : currentContacts) {
                if (organiser.equals(c.getId())) {
                    // The contact is copied so the organiser labels set on it do not change the
                    // shared contact object.
                    a.organiser = new Person(c);
                    a.organiser.setSingularText(SymeVexCFApp.getInstance().getResources().getQuantityString(R.plurals.mm_appointment_organisers, 1));
                    a.organiser.setPluralText(SymeVexCFApp.getInstance().getResources().getQuantityString(R.plurals.mm_appointment_organisers, 2));
                    // The organiser goes into participants first, so the category line names them
                    // first.
                    a.participants.add(a.organiser);
                    break;
                }
            }
        }

        // Participants whose user_id matches no contact are dropped, so the list only holds people
        // the user already knows.
        JSONArray participants = jo.getJSONArray("participants");

        for (int i = 0; i < participants.length(); i++) {
            String id = participants.getJSONObject(i).getString("user_id");

            // Make sure we don't add the local user to the list of participants
            if (id.equals(currentUser.getId())) continue;

            for (Person c : currentContacts) {
                if (id.equals(c.getId())) {
                    Person p = new Person(c);
                    p.setSingularText(SymeVexCFApp.getInstance().getResources().getQuantityString(R.plurals.mm_appointment_participants, 1));
                    p.setPluralText(SymeVexCFApp.getInstance().getResources().getQuantityString(R.plurals.mm_appointment_participants, 2));
                    a.participants.add(p);
                    break;
                }
            }
        }

        // With participants, category is the mm_appointment_with text filled with names joined by
        // ", ", e.g. "Ann, Bob"; with none it falls back to the singular appointments label.
        if (a.participants != null && a.participants.size() > 0) {
            StringBuilder plist = new StringBuilder();
            for (Person p : a.participants) {
                if (plist.length() > 0) plist.append(", ");
                plist.append(p.getDisplayName());
            }

            a.category = SymeVexCFApp.getInstance().getString(R.string.mm_appointment_with, plist.toString());
        } else {
            a.category = SymeVexCFApp.getInstance().getResources().getQuantityString(R.plurals.appointments, 1);
        }

        String startDate = jo.getString("from");
        String endDate = jo.getString("to");

        a.startDate = AppUtils.parseUtcDate(startDate);
        a.endDate = AppUtils.parseUtcDate(endDate);

        a.flags = 256;

        return a;
    }

    @Override
    public String getRawTitle() {
        // Confirmed has no label, so its raw title is the bare title; a requested one becomes the
        // requested label, a space, then the title. status must be set, which fromJson always
        // does.
        String status = this.status.getLabel();
        if (!TextUtils.isEmpty(status)) {
            return status + " " + title;
        } else {
            return title;
        }
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    /**
     * The bare server id, without the "MA." prefix that itemId carries.
     */
    public String getAppointmentId() {
        return id;
    }

    public Person getOrganiser() {
        return organiser;
    }

    public List<Person> getParticipants() {
        return participants;
    }

    public Status getStatus() {
        return status;
    }

    public boolean isRequestedByOther() {
        return requestedByOther;
    }

    public void setStatus(Status status) {
        this.status = status;
    }
}
