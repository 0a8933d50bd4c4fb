/*
 * Reads jobs from the JOBS table for a cursor-based repository, and readItem turns each cursor row
 * into a Job. LIST mode selects LIST_COLUMNS and fills jobs with fromListCursor. Every other mode
 * selects DETAIL_COLUMNS and uses fromFullCursor. Subclasses narrow the rows by overriding
 * buildListQuery while reusing getColumns and readItem.
 */
package app.jobs;

import android.database.Cursor;

import java.util.ArrayList;

import app.database.CursorHelper;
import app.database.SqlBuilder;
import app.database.SqlStatement;
import app.model2.CursorRepository;
import app.model2.Item;
import app.model2.LoadMode;

public class JobQueryBase extends CursorRepository {

    /**
     * These are exactly the columns Job.fromListCursor reads, so a column added here needs a
     * matching read there, and the reverse.
     */
    public static final String LIST_COLUMNS
            = CursorHelper.qualifyColumn("JOBS", "ID") + ","
            + CursorHelper.qualifyColumn("JOBS", "FIRMA_ID") + ","
            + CursorHelper.qualifyColumn("JOBS", "TITEL") + ","
            + CursorHelper.qualifyColumn("JOBS", "LOGO") + ","
            + CursorHelper.qualifyColumn("JOBS", "S_ORDER") + ","
            + CursorHelper.qualifyColumn("JOBS", "FLAGS");

    /**
     * Adds the columns that fromFullCursor reads after the list columns.
     */
    public static final String DETAIL_COLUMNS
            = LIST_COLUMNS
            + ","
            + CursorHelper.qualifyColumn("JOBS", "INFO") + ","
            + CursorHelper.qualifyColumn("JOBS", "ORT") + ","
            + CursorHelper.qualifyColumn("JOBS", "GEHALT") + ","
            + CursorHelper.qualifyColumn("JOBS", "VDATUM") + ","
            + CursorHelper.qualifyColumn("JOBS", "SDATUM") + ","
            + CursorHelper.qualifyColumn("JOBS", "URL");

    @Override
    protected Item readItem(LoadMode loadMode, Cursor c) {
        return loadMode == LoadMode.LIST ? new Job().fromListCursor(c) : new Job().fromFullCursor(c);
    }

    @Override
    protected SqlStatement buildListQuery(LoadMode loadMode) {
        // Selects every job, sorted by S_ORDER.
        SqlBuilder builder = new SqlBuilder("select")
                .appendToken(getColumns(loadMode))
                .appendToken("from")
                .appendToken("JOBS")
                .appendToken("order by")
                .appendToken(CursorHelper.qualifyColumn("JOBS", "S_ORDER"));
        return builder.build();
    }

    @Override
    protected SqlStatement buildDetailQuery(LoadMode loadMode, String key) {

        // The key is bound as a parameter rather than placed in the SQL text, and is matched
        // against JOBS.ID.
        SqlBuilder builder = new SqlBuilder("select")
                .appendToken(getColumns(loadMode))
                .appendToken("from")
                .appendToken("JOBS")
                .appendToken("where")
                .appendToken(CursorHelper.qualifyColumn("JOBS", "ID"))
                .appendToken("=")
                .param(key);

        return builder.build();
    }

    protected String getColumns(LoadMode loadMode) {
        return loadMode == LoadMode.LIST ? LIST_COLUMNS : DETAIL_COLUMNS;
    }

    @Override
    public Class getEntityClass() {
        return Job.class;
    }

    public final ArrayList<String> queryIds(String where) {
        // Delegates to queryDistinct with the caller's where text and the JOBS table.
        return queryDistinct(where, "JOBS");
    }
}
