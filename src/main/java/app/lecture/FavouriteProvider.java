/*
 * Builds the favourites list by merging favourited talks with private calendar talks, company
 * appointments and networker appointments, in the order stored in the FAVOURITES table. loadItems
 * first takes the talks from the inherited favourites query, then walks FAVOURITES rows by
 * S_ORDER. Each talk row moves an insertion position to just after that talk, and each non-talk
 * row is inserted at that position and advances it. Appointments and tags are each loaded at most
 * once per call and reused for later rows.
 */
package app.lecture;

import android.database.Cursor;
import android.text.TextUtils;

import app.api.ExhibitorSync;
import app.database.CursorHelper;
import app.database.SqlBuilder;
import app.database.SqlDatabase;
import app.database.SqlStatement;
import app.favourites.EntityType;
import app.favourites.FavouritesDb;
import app.lookup.RequestFactory;
import app.model2.FavouritesRepository;
import app.model2.Item;
import app.model2.LoadMode;
import app.settings.AppLogger;
import app.util.PermissionHelper;
import de.teldatix.android.eyeguidecf.SymeVexCFApp;

import java.util.ArrayList;
import java.util.List;

public final class FavouriteProvider extends FavouritesRepository {

    @Override
    public Class getEntityClass() {
        return Talk.class;
    }

    final boolean enabled;

    public FavouriteProvider() {
        super();
        enabled = false;
    }

    /**
     * Selects favourites of the three non-talk types, plus talk favourites whose STATE passes the
     * bit-mask check for 4 or for 8. Rows come back ordered by S_ORDER, so loadItems sees them in
     * stored order.
     */
    private SqlStatement buildFavouriteQuery() {

        String table = "FAVOURITES";
        return new SqlBuilder()
                .selectColumns(
                        new String[]{
                                "ENTITY_ID",
                                "ENTITY_TYPE",
                                "S_ORDER"
                        })
                .fromTable(table)
                .whereClause()
                .whereColumnEquals(table, "ENTITY_TYPE", EntityType.PRIVATE_TALK.toString())
                .or().whereColumnEquals(table, "ENTITY_TYPE", EntityType.COMPANY_APPOINTMENT.toString())
                .or().whereColumnEquals(table, "ENTITY_TYPE", EntityType.NETWORKER_APPOINTMENT.toString())
                .or().appendToken("(")
                .whereColumnEquals(table, "ENTITY_TYPE", EntityType.TALK.toString())
                .and().appendToken("(")
                .whereColumnBitMask(table, "STATE", 4)
                .or().whereColumnBitMask(table, "STATE", 8)
                .appendToken("))")
                .orderByColumn(table, "S_ORDER")
                .build();
    }

    /**
     * Returns the index of the first item with this id that is neither a PrivateTalk nor an
     * Appointment, so an inserted entry sharing a talk's id is not taken for the talk; returns -1
     * if nothing matches.
     */
    private int indexOfEntity(ArrayList<Item> talks, String id) {

        for (int i = 0; i < talks.size(); i++) {
            Item objTalk = talks.get(i);
            if (objTalk.getId().equals(id) && !(objTalk instanceof PrivateTalk) && !(objTalk instanceof Appointment)) {
                return i;
            }

        }

        return -1;
    }

    @Override
    public ArrayList<Item> loadItems(LoadMode mode) {

        // The talk part is always read in LIST mode, whatever mode is requested; the given mode
        // only reaches the appointment load below.
        ArrayList<Item> result = super.loadItems(LoadMode.LIST);
        if (result == null) result = new ArrayList<Item>();

        SqlStatement statement = buildFavouriteQuery();
        Cursor cursor = SqlDatabase.getInstance().rawQuery(statement.getSql(), statement.getArgs());
        // Without a cursor the talks are returned with nothing merged in.
        if (cursor == null) return result;


        // Example with talks [T1, T2] and rows T1, P1, T2, A1: T1 sets the position to 1, and P1
        // goes in at 1, giving [T1, P1, T2] with position 2. T2 is then found at index 2, so the
        // position becomes 3, and A1 ends up last.
        int insertPos = 0;
        ArrayList<Item> cacheAppointments = null;
        List<app.model4.Appointment> cacheTags = null;

        while (cursor.moveToNext()) {

            String entityId = CursorHelper.getString(cursor, "ENTITY_ID", "");
            String entityType = CursorHelper.getString(cursor, "ENTITY_TYPE", "");

            // Rows lacking either an id or a type are skipped.
            if (TextUtils.isEmpty(entityId) || TextUtils.isEmpty(entityType)) {
                continue;
            }
            // Private talks are read from the calendar only when read-calendar permission is
            // granted. Without it, such a row reaches the final branch and is looked up among the
            // talks like a talk row.
            if (EntityType.PRIVATE_TALK.toString().equals(entityType) && PermissionHelper.hasReadCalendar(SymeVexCFApp.getInstance().getApplicationContext())) {

                PrivateTalk privateTalk = ExhibitorSync.getInstance().readCalendarEvent(entityId);
                if (privateTalk != null) {
                    result.add(insertPos, privateTalk);
                    insertPos++;
                }

            } else if (EntityType.COMPANY_APPOINTMENT.toString().equals(entityType)) {

                // The appointment list is loaded lazily on the first company-appointment row and
                // reused for the rest of the loop.
                if (cacheAppointments == null) {

                    AppointmentProvider appointmentProvider = new AppointmentProvider();
                    cacheAppointments = appointmentProvider.loadItems(mode);
                }
                boolean success = false;
                for (Item aCacheAppointments : cacheAppointments) {

                    Appointment objAppointment = (Appointment) aCacheAppointments;
                    if (entityId.equals(objAppointment.getId())) {
                        result.add(insertPos, objAppointment);
                        insertPos++;
                        success = true;
                        break;
                    }
                }
                // A favourite with no matching appointment is logged, and the statement that
                // FavouritesDb.FavouriteQueries.selectFavourite builds for Appointment and this id
                // is executed.
                if (!success) {

                    AppLogger.error("company appointment not found: " + entityId);
                    statement = FavouritesDb.FavouriteQueries.selectFavourite(Appointment.class, entityId);
                    SqlDatabase.getInstance().execSqlWithArgs(statement.getSql(), statement.getArgs());

                }


            } else if (EntityType.NETWORKER_APPOINTMENT.toString().equals(entityType)) {

                // Tags are fetched once; if the fetch yields null, every networker row is skipped.
                if (cacheTags == null) cacheTags = RequestFactory.fetchAllTags();
                if (cacheTags == null) continue;

                for (app.model4.Appointment objTag : cacheTags) {

                    if (entityId.equals(objTag.getId())) {

                        result.add(insertPos, objTag);
                        insertPos++;
                        break;
                    }
                }

            } else {

                // Talk rows add nothing to the result; they only move the insertion point to just
                // after the matching talk, and an unmatched id leaves the point where it was.
                ArrayList<Item> talks = result;
                int pos = indexOfEntity(talks, entityId);

                if (pos != -1) {
                    insertPos = pos;
                    insertPos++;
                }
            }
        }

        cursor.close();
        return result;
    }

    @Override
    protected Item readItem(LoadMode mode, Cursor cursor) {

        // LIST mode reads the common columns; any other mode reads the detail columns.
        return (mode == LoadMode.LIST ? new Talk().readCommon(cursor) : new Talk().readDetails(cursor));
    }

    @Override
    protected SqlStatement buildListQuery(LoadMode mode) {
        // The column set follows the mode so it matches what readItem reads.
        String columns = mode == LoadMode.LIST ? TalkProvider.LIST_COLUMNS : TalkProvider.DETAIL_COLUMNS;
        return buildFavourites(columns, "VORTRAEGE", "ID").build();
    }

    @Override
    protected SqlStatement buildDetailQuery(LoadMode mode, String talkId) {
        // Single-item lookup is not available here; it always throws.
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
