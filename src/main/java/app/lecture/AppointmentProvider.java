/*
 * Loads company appointments from the appointments table and turns each row into an Appointment.
 * List and detail loads use the same select of all columns, and the detail load narrows it to one
 * ID. readItem resolves the row's company and contact person by id before building the object.
 */
package app.lecture;

import android.database.Cursor;

import app.api.AppointmentsDatabase;
import app.database.CursorHelper;
import app.database.SqlBuilder;
import app.database.SqlStatement;
import app.exhibitor.Company;
import app.lookup.RequestFactory;
import app.model2.CursorRepository;
import app.model2.Item;
import app.model2.LoadMode;
import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;
import symevex.person.Person;

public class AppointmentProvider extends CursorRepository {

    @Override
    public Class getEntityClass() {
        return Appointment.class;
    }

    @Override
    protected Item readItem(LoadMode mode, Cursor cursor) {
        // Missing columns read as empty strings, and those strings are passed on to the lookups
        // unchanged.
        String companyId = CursorHelper.getString(cursor, "FIRMA_ID", "");
        String personId = CursorHelper.getString(cursor, "PERSON_ID", "");
        Company company = RequestFactory.fetchCompany(companyId);
        Person contactPerson = RequestFactory.fetchPerson(personId);
        // The contact person is relabelled with the contact-person singular and plural texts only
        // when the lookup found one.
        if (contactPerson != null) {
            contactPerson.setSingularText(SymeVexCFApp.getInstance().getString(R.string.contact_person_text));
            contactPerson.setPluralText(SymeVexCFApp.getInstance().getString(R.string.contact_persons_text));
        }

        // The STATUS integer is used as an index into AppointmentStatus.values() and defaults to
        // 0, which is CAStatusRequested; a stored 1 therefore reads as CAStatusConfirmed.
        return new Appointment(CursorHelper.getString(cursor, "ID", ""),
                company,
                contactPerson,
                CursorHelper.getString(cursor, "TITEL", ""),
                CursorHelper.getString(cursor, "ORT", ""),
                CursorHelper.getString(cursor, "START", ""),
                CursorHelper.getString(cursor, "END", ""),
                Appointment.AppointmentStatus.values()[CursorHelper.getInteger(cursor, "STATUS", 0)],
                CursorHelper.getString(cursor, "INFO", "")
        );
    }

    @Override
    protected SqlStatement buildListQuery(LoadMode mode) {
        return new SqlBuilder("select")
                .appendToken("*")
                .from().appendToken(AppointmentsDatabase.getTableName())
                .build();
    }

    @Override
    protected SqlStatement buildDetailQuery(LoadMode mode, String objectId) {


        // The list query narrowed to rows whose ID equals objectId.
        return new SqlBuilder("select")
                .appendToken("*")
                .from().appendToken(AppointmentsDatabase.getTableName())
                .whereClause().whereColumnEquals(AppointmentsDatabase.getTableName(), "ID", objectId)
                .build();
    }


}
