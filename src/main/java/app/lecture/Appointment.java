/*
 * Represents an appointment with an exhibiting company as a Talk, so it can sit in talk lists
 * beside ordinary talks. The constructor fills the inherited talk fields from the company, an
 * optional contact person and the raw row values. The status later decides the prefix shown before
 * the title. AppointmentProvider builds instances from database rows and picks the status by its
 * position in AppointmentStatus.
 */
package app.lecture;

import android.text.TextUtils;

import app.data.Stand2;
import app.exhibitor.Company;
import symevex.person.Person;
import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;

import java.util.List;

public class Appointment extends Talk {

    private String companyId;
    private Company company;
    private AppointmentStatus status;

    private Person contactPerson;
    private String contactPersonId;

    public Appointment(String objectId, Company company, Person contactPerson, String title, String location, String start, String end, AppointmentStatus status, String info) {
        super();
        this.itemId = objectId;
        this.company = company;
        if (company != null)
            this.companyId = company.getId();
        this.contactPerson = contactPerson;
        if (contactPerson != null)
            contactPersonId = contactPerson.getId();

        // An empty title falls back to the company's own title, so this path needs a company
        // whenever the title is empty.
        if (!TextUtils.isEmpty(title))
            this.title = title;
        else
            this.title = company.getTitle();
        this.location = location;
        this.status = status;
        this.beginText = start;
        // An appointment without an end text takes its start text as the end, making it a
        // zero-length entry rather than one with no end.
        if (TextUtils.isEmpty(end))
            endText = start;
        else
            endText = end;
        // Primary and secondary values come from the company; without a company they keep whatever
        // Talk's constructor left in them.
        if (company != null) {
            primaryValues = company.getPrimaryValues();
            secondaryValues = company.getSecondaryValues();
        }

        this.category = SymeVexCFApp.getInstance().getString(R.string.appointment_text);
        this.info = info;
        // Flag value 256 is set on every appointment built here; its meaning is defined by Talk's
        // flag handling.
        this.flags = 256;
    }

    public Appointment(String objectId, Company company, String title, String start, String end, AppointmentStatus status, String info) {
        this(objectId, company, null, title, null, start, end, status, info);
    }


    /**
     * Prepends "CA." to an id, so "42" becomes "CA.42".
     */
    public static String withCaPrefix(String id) {
        return "CA." + id;
    }

    public String getCompanyId() {
        return companyId;
    }

    public Person getContactPerson() {
        return contactPerson;
    }

    public String getContactPersonId() {
        return contactPersonId;
    }

    @Override
    public List<Stand2> loadEntries() {
        // Stand entries are taken from the company; with no company the result is null rather than
        // an empty list.
        if (company != null)
            return company.loadEntries();
        else
            return null;
    }

    public AppointmentStatus getStatus() {
        return status;
    }

    @Override
    public String getRawTitle() {

        // A status whose text is null or empty leaves the title bare. A requested appointment
        // shows the requested text, a space, then the title; a confirmed one shows the title
        // alone.
        String statusText = status.getStatusText();
        if (!TextUtils.isEmpty(statusText))
            return statusText + " " + title;
        else
            return title;
    }

    /**
     * Returns the title without any status prefix, unlike getRawTitle.
     */
    public String getAppointmentTitle() {
        return title;

    }


    /**
     * AppointmentProvider looks constants up by ordinal from the STATUS column, so reordering or
     * inserting constants changes how stored rows are read.
     */
    public static enum AppointmentStatus {
        CAStatusRequested,
        CAStatusConfirmed,
        CAStatusCancelled,

        CAStatusVMPPrivate,
        CAStatusVMPAccepted,
        CAStatusVMPPending,
        CAStatusVMPRejected,
        CAStatusVMPRequested,
        CAStatusVMPRevoked;

        /**
         * Requested, VMP pending and VMP requested share the requested text, and cancelled, VMP
         * rejected and VMP revoked share the cancelled text. Confirmed, VMP private and VMP
         * accepted yield null, which means no prefix.
         */
        public String getStatusText() {
            switch (this) {
                case CAStatusRequested:
                    return SymeVexCFApp.getInstance().getString(R.string.ca_status_requested_text);
                case CAStatusConfirmed:
                    return null;
                case CAStatusCancelled:
                    return SymeVexCFApp.getInstance().getString(R.string.ca_status_cancelled_text);
                case CAStatusVMPPrivate:
                    return null;
                case CAStatusVMPAccepted:
                    return null;
                case CAStatusVMPPending:
                    return SymeVexCFApp.getInstance().getString(R.string.ca_status_requested_text);
                case CAStatusVMPRejected:
                    return SymeVexCFApp.getInstance().getString(R.string.ca_status_cancelled_text);
                case CAStatusVMPRequested:
                    return SymeVexCFApp.getInstance().getString(R.string.ca_status_requested_text);
                case CAStatusVMPRevoked:
                    return SymeVexCFApp.getInstance().getString(R.string.ca_status_cancelled_text);
            }
            return null;

        }
    }

}
