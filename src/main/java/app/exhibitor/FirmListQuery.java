/*
 * Builds SQL that loads companies from the FIRMEN table and reads the result rows back into
 * Company items. The fields mapId, standIds and firmIds are fixed at construction and choose the
 * list query in buildListQuery. getFlag() is checked first, then firm ids, then stand ids, and
 * otherwise the default returns top-level companies, narrowed by mapId when one is set. columnsFor
 * maps LIST mode to LIST_COLUMNS and every other mode to DETAIL_COLUMNS, and readItem parses rows
 * by the same mode. hasAnyFirm and loadEntities run their own queries directly on SqlDatabase and
 * close the cursor when they finish.
 */
package app.exhibitor;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.database.CursorHelper;
import app.database.SqlBuilder;
import app.database.SqlDatabase;
import app.database.SqlStatement;
import app.model2.Item;
import app.model2.LoadMode;
import app.roundtrip.SelectableBase;
import app.util.StringUtils;

/**
 * Builds the queries that load companies, optionally restricted to the stands
 * of a map, to given stand ids or to given company ids.
 */
public class FirmListQuery extends SelectableBase {
    /**
     * Column list for LIST mode: the plain FIRMEN FLAGS and S_ORDER columns fill the two
     * caller-supplied slots of buildColumns.
     */
    public static final String LIST_COLUMNS = buildColumns(
            CursorHelper.qualifyColumn("FIRMEN", "FLAGS"),
            CursorHelper.qualifyColumn("FIRMEN", "S_ORDER")
    );

    /**
     * Column list for every mode other than LIST: the list columns followed by address, contact
     * and profile fields, each qualified with FIRMEN.
     */
    public static final String DETAIL_COLUMNS = LIST_COLUMNS + "," +
            CursorHelper.qualifyColumn("FIRMEN", "ADRESSE") + "," +
            CursorHelper.qualifyColumn("FIRMEN", "STADT") + "," +
            CursorHelper.qualifyColumn("FIRMEN", "LAND") + "," +
            CursorHelper.qualifyColumn("FIRMEN", "FAX") + "," +
            CursorHelper.qualifyColumn("FIRMEN", "INFO") + "," +
            CursorHelper.qualifyColumn("FIRMEN", "PROFIL") + "," +
            CursorHelper.qualifyColumn("FIRMEN", "TELEFON") + "," +
            CursorHelper.qualifyColumn("FIRMEN", "MOBILTELEFON") + "," +
            CursorHelper.qualifyColumn("FIRMEN", "PROFILURL") + "," +
            CursorHelper.qualifyColumn("FIRMEN", "SPLASH_ID") + "," +
            CursorHelper.qualifyColumn("FIRMEN", "WEB") + "," +
            CursorHelper.qualifyColumn("FIRMEN", "PLZ") + "," +
            CursorHelper.qualifyColumn("FIRMEN", "EMAIL");

    /**
     * Map whose stands restrict the default list query; it is consulted only when getFlag() is
     * false and neither firm nor stand ids are present.
     */
    final protected String mapId;
    /**
     * Stand ids; a null or zero-length array counts as absent (see hasStandIds).
     */
    final protected String[] standIds;
    /**
     * Firm ids; buildListQuery checks them before standIds, so when both are set only these filter
     * the list.
     */
    final protected String[] firmIds;

    /**
     * Leaves all three filters unset, so unless getFlag() is true, buildListQuery falls through to
     * the default query without a map filter.
     */
    public FirmListQuery() {
        this(null, (String[])null, (String[])null);
    }
    /**
     * Loads firm item set that are related to given mapId or standIds or firmIds.
     *
     * @param mapId
     *            optional
     * @param standIds
     *            optional
     * @param firmIds
    *            optional
     */

    public FirmListQuery(String mapId, String[] standIds, String[] firmIds) {
        this.mapId = mapId;
        this.standIds = standIds;
        this.firmIds = firmIds;
    }

    /**
     * Copies the lists into new arrays. A null list stays null, while an empty list becomes an
     * empty array, which hasFirmIds and hasStandIds also treat as absent.
     */
    public FirmListQuery(String mapId, List<String> standIds, List<String> firmIds) {
       this.mapId = mapId;
       this.standIds = standIds != null ? standIds.toArray(new String[0]) : null;
       this.firmIds = firmIds != null ? firmIds.toArray(new String[0]) : null;
    }

    @Override
    public Class getEntityClass() {
        return Company.class;
    }

    /**
     * Delegates to the inherited findIdsByName against the FIRMEN table.
     */
    public final ArrayList<String> queryIdsByName(String filterStr) {
        return findIdsByName(filterStr, "FIRMEN");
    }

    /**
     * Joins the fixed FIRMEN columns with two caller-supplied expressions, the flags after HALLE
     * and the sort order after SEGMENTE. The column positions therefore stay the same even when a
     * caller substitutes its own flag or sort expression.
     */
    static public String buildColumns(String flagsColumn, String sortOrderColumn) {
        return CursorHelper.qualifyColumn("FIRMEN", "ID") + "," +
                CursorHelper.qualifyColumn("FIRMEN", "LISTENICON") + "," +
                CursorHelper.qualifyColumn("FIRMEN", "LOGO") + "," +
                CursorHelper.qualifyColumn("FIRMEN", "NAME") + "," +
                CursorHelper.qualifyColumn("FIRMEN", "PARENT_ID") + "," +
                CursorHelper.qualifyColumn("FIRMEN", "STAND") + "," +
                CursorHelper.qualifyColumn("FIRMEN", "HALLE") + "," +
                flagsColumn +
                "," + CursorHelper.qualifyColumn("FIRMEN", "LAND") + "," +
                CursorHelper.qualifyColumn("FIRMEN", "SEGMENTE") + "," +
                sortOrderColumn + "," +
                CursorHelper.qualifyColumn("FIRMEN", "SUCHWORTLISTE") + "," +
                CursorHelper.qualifyColumn("FIRMEN", "HAUPTAUSSTELLER_ID");

    }

    static public boolean hasAnyFirm() {
        // Looks for at least one company whose PLZ is neither NULL nor the empty string;
        // limitTo(1) stops at the first match.
        SqlStatement statement = new SqlBuilder().selectColumn("*").fromTable("FIRMEN")
                .whereClause().whereIsNotNull("FIRMEN", "PLZ").and().whereNotEquals("FIRMEN", "PLZ", "")
                .limitTo(1)
                .build();

        Cursor cursor = SqlDatabase.getInstance().rawQuery(statement.getSql(), statement.getArgs());
        // A null cursor counts as no companies. Otherwise moveToNext is true exactly when the
        // one-row query found a match, and the cursor is closed before returning.
        if (cursor != null) {
            boolean hasAny = cursor.moveToNext();
            cursor.close();
            return hasAny;
        }
        return false;
    }

    @Override
    protected Item readItem(LoadMode mode, Cursor cursor) {
        // LIST mode parses the short column set together with the getFlag() setting; any other
        // mode parses the detail columns, matching what columnsFor selected.
        Company company = mode == LoadMode.LIST ?
                new Company().loadFromCursor(cursor, getFlag()) :
                new Company().loadDetailsFromCursor(cursor);

        // TYP is selected only by the stand-id query, which does not run when firm ids are set too.
        // When more than one row comes back, the main exhibitor gets flag 4. Its sort order
        // becomes " " plus its name, so it sorts ahead of names that start with a letter or digit.
        if (hasStandIds() && !hasFirmIds() && (cursor.getCount() > 1)) {
            String type = CursorHelper.getString(cursor, "TYP", null);
            if (("HA".equals(type)) || ((type == null) && company.isMainExhibitor())) {
                company.addFlag(4);
                company.setSortOrder(" " + company.getName());
            }
        }
        return company;
    }


    @Override
    protected SqlStatement buildListQuery(LoadMode mode) {
        // With the flag set, the other filters are ignored. Every top-level company is joined
        // through FIRMEN_STAENDE_REL to STAENDE, giving one row per company and stand, so a
        // company on three stands appears three times.
        if (getFlag()) {
            // The stand id is appended as the last column so that asName can alias it STAND_ID.
            String modeColumn = columnsFor(mode) + "," +
                    CursorHelper.qualifyColumn("STAENDE", "ID");
            // Swaps the company's own hall and stand columns for the joined stand's hall and name,
            // aliased back to HALLE and STAND so readers find the usual names. This relies on the
            // qualified names appearing verbatim in the column string.
            modeColumn = modeColumn
                    .replace(CursorHelper.qualifyColumn("FIRMEN", "HALLE"), CursorHelper.qualifyColumn("STAENDE", "HALLE") + " AS HALLE")
                    .replace(CursorHelper.qualifyColumn("FIRMEN", "STAND"), CursorHelper.qualifyColumn("STAENDE", "NAME") + " AS STAND");

            // Rows whose PARENT_ID is -1 or NULL count as top-level companies.
            return new SqlBuilder().select().appendToken(modeColumn).asName("STAND_ID")
                    .fromTable("FIRMEN").innerJoinOn("FIRMEN_STAENDE_REL", "FIRMA_ID", "FIRMEN", "ID")
                    .innerJoinOn("STAENDE", "ID", "FIRMEN_STAENDE_REL", "STAND_ID")
                    .whereClause().whereColumnEquals("FIRMEN", "PARENT_ID", "-1")
                    .or().whereIsNull("FIRMEN", "PARENT_ID")
                    .appendToken("order by").append2(CursorHelper.qualifyColumn("FIRMEN", "S_ORDER")).build();
        }

        // Firm ids take precedence over stand and map ids; the query returns exactly the listed
        // companies, ordered by S_ORDER.
        if (hasFirmIds()) {
            return new SqlBuilder("select")
                    .appendToken(columnsFor(mode))
                    .fromTable("FIRMEN")
                    .whereClause().whereColumnIn("FIRMEN", "ID", Arrays.asList(firmIds))
                    .appendToken("order by").append2(CursorHelper.qualifyColumn("FIRMEN", "S_ORDER")).build();

        }
        else if (hasStandIds()) {
            // Joins FIRMEN to FIRMEN_STAENDE_REL on FIRMEN.ID = FIRMA_ID and keeps only relation
            // rows whose STAND_ID is in standIds. Each row's TYP is therefore the company's
            // relation on one of the requested stands, and readItem reads it from there. Only
            // companies with PARENT_ID -1 are included.
            SqlBuilder subSelect = new SqlBuilder("select")
                    .appendToken(columnsFor(mode)).appendRaw(",").column("FIRMEN_STAENDE_REL", "TYP")
                    .fromTables(new String[]{"FIRMEN", "FIRMEN_STAENDE_REL"})
                    .whereClause()
                    .whereColumnEquals("FIRMEN", "PARENT_ID", "-1").and().column("FIRMEN", "ID").inOperator()
                    .appendToken("(");
            // The subselect from appendStandFilter sits inside the parenthesis opened just above
            // and closed here.
            appendStandFilter(subSelect)
                    .appendToken(")")

                    .and()
                    .column("FIRMEN", "ID").appendToken("=").column("FIRMEN_STAENDE_REL", "FIRMA_ID")
                    .and()
                    .column("FIRMEN_STAENDE_REL", "STAND_ID").inOperator().appendToken("(")
                    .params(Arrays.asList(standIds)).appendToken(")");

            // Ordering by TYP first groups the rows by relation type before the usual S_ORDER.
            return subSelect.appendToken("order by")
                    .column("FIRMEN_STAENDE_REL", "TYP")
                    .appendRaw(",")
                    .column("FIRMEN", "S_ORDER")
                    .build();
        }

        // Opens a parenthesis around the PARENT_ID test. Both branches below close it, so the OR
        // on FLAGS stays grouped with that test.
        SqlBuilder builder = new SqlBuilder("select")
                .appendToken(columnsFor(mode))
                .appendToken("from")
                .appendToken("FIRMEN")
                .appendToken("where")
                .appendToken("(")
                .whereColumnEquals("FIRMEN", "PARENT_ID", "-1");
        // With a map set, the condition becomes (PARENT_ID = -1) AND ID in the companies related
        // to that map's stands.
        if (!StringUtils.isEmpty(mapId)) {
            builder.appendToken(")")
                    .appendToken("and")
                    .appendToken(CursorHelper.qualifyColumn("FIRMEN", "ID"))
                    .appendToken("in")
                    .appendToken("(");
            appendMapFilter(builder)
                    .appendToken(")");
        }
        else {
            // Without a map, the condition becomes PARENT_ID = -1 OR the FLAGS bit-mask test with
            // 2.
            builder
                    .or()
                    .whereColumnBitMask("FIRMEN", "FLAGS", 2)
                    .appendToken(")");
        }

        builder
                .appendToken("order by")
                .append2(CursorHelper.qualifyColumn("FIRMEN", "S_ORDER"));

        return builder.build();
    }

    @Override
    protected SqlStatement buildDetailQuery(LoadMode mode, String itemId) {
        // Selects one company by its ID, bound as a parameter; the column set still follows the
        // mode.
        SqlBuilder builder = new SqlBuilder("select")
                .appendToken(columnsFor(mode))
                .appendToken("from")
                .appendToken("FIRMEN")
                .appendToken("where")
                .appendToken(CursorHelper.qualifyColumn("FIRMEN", "ID"))
                .appendToken("=")
                .param(itemId);

        return builder.build();
    }

    /**
     * Appends three nested subselects: map elements whose KARTEN_ID equals mapId, then the stands
     * linked to those elements, then the company ids linked to those stands. The closing "))" ends
     * only the two inner levels, so the caller must open and close the outermost parenthesis.
     */
    protected SqlBuilder appendMapFilter(SqlBuilder builder) {
        return builder
                .appendToken("select")
                .appendToken(CursorHelper.qualifyColumn("FIRMEN_STAENDE_REL", "FIRMA_ID"))
                .appendToken("from")
                .appendToken("FIRMEN_STAENDE_REL")
                .appendToken("where")
                .appendToken(CursorHelper.qualifyColumn("FIRMEN_STAENDE_REL", "STAND_ID"))
                .appendToken("in")
                .appendToken("(")
                .appendToken("select")
                .appendToken(CursorHelper.qualifyColumn("STAENDE_KARTENELEMENTE_REL", "STAND_ID"))
                .appendToken("from")
                .appendToken("STAENDE_KARTENELEMENTE_REL")
                .appendToken("where")
                .appendToken(CursorHelper.qualifyColumn("STAENDE_KARTENELEMENTE_REL", "KARTENELEMENT_ID"))
                .appendToken("in")
                .appendToken("(")
                .appendToken("select")
                .appendToken(CursorHelper.qualifyColumn("KARTENELEMENTE", "ID"))
                .appendToken("from")
                .appendToken("KARTENELEMENTE")
                .appendToken("where")
                .appendToken(CursorHelper.qualifyColumn("KARTENELEMENTE", "KARTEN_ID"))
                .appendToken("=")
                .param(mapId)
                .appendToken("))");
    }

    /**
     * Appends a bare subselect of the company ids related to any of standIds, which the caller
     * must wrap in parentheses. It is reached only when hasStandIds is true; Arrays.asList would
     * throw on a null array.
     */
    protected SqlBuilder appendStandFilter(SqlBuilder builder) {
        return builder.select().column("FIRMEN_STAENDE_REL", "FIRMA_ID")
                      .fromTable("FIRMEN_STAENDE_REL")
                      .whereClause()
                      .whereColumnIn("FIRMEN_STAENDE_REL", "STAND_ID", Arrays.asList(standIds));
    }

    /**
     * Runs buildQueryForIds and parses every row in LIST mode. A null cursor yields an empty list,
     * and the rows come back in database order because that query has no ORDER BY.
     */
    public List<Company> loadEntities(List<String> ids) {
        SqlStatement statement = buildQueryForIds(ids);
        Cursor cursor = SqlDatabase.getInstance().rawQuery(statement.getSql(), statement.getArgs());
        List<Company> result = new ArrayList<>();

        if (cursor != null) {
            while (cursor.moveToNext()) {
                result.add((Company) readItem(LoadMode.LIST, cursor));
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Always selects the LIST columns and matches the given ids with an IN list.
     */
    protected SqlStatement buildQueryForIds(List<String> ids) {
        return new SqlBuilder("select")
                .appendToken(columnsFor(LoadMode.LIST))
                .appendToken("from")
                .appendToken("FIRMEN")
                .appendToken("where")
                .whereColumnIn("FIRMEN", "ID", ids)
                .build();
    }

    protected String columnsFor(LoadMode mode) {
        return mode == LoadMode.LIST ? LIST_COLUMNS : DETAIL_COLUMNS;
    }

    /**
     * A null array and a zero-length array both mean no firm ids.
     */
    public boolean hasFirmIds() {
        return (firmIds != null) && (firmIds.length > 0);
    }

    /**
     * A null array and a zero-length array both mean no stand ids.
     */
    public boolean hasStandIds() {
        return (standIds != null) && (standIds.length > 0);
    }
}
