/*
 * Loads talks from VORTRAEGE, optionally limited to given talk ids or to talks linked to given
 * stands through VORTRAEGE_STAENDE_REL. List loads use a shorter column set than detail loads and
 * skip talks whose FLAGS has the 4 bit set. Results are ordered by BEGINN and then S_ORDER.
 * Subclasses can change the ordering, the stand subquery or the columns through the protected
 * helpers.
 */
package app.lecture;

import android.database.Cursor;

import app.database.CursorHelper;
import app.database.SqlBuilder;
import app.database.SqlStatement;
import app.model2.CursorRepository;
import app.model2.Item;
import app.model2.LoadMode;

import java.util.Arrays;

public class TalkProvider extends CursorRepository {

    /**
     * Column list selected for LIST loads; every column is qualified with VORTRAEGE so the text
     * can go into queries that also name other tables.
     */
    public static final String LIST_COLUMNS = (
            CursorHelper.qualifyColumn("VORTRAEGE", "ID") + "," +
                    CursorHelper.qualifyColumn("VORTRAEGE", "HALLE") + "," +
                    CursorHelper.qualifyColumn("VORTRAEGE", "TITEL") + "," +
                    CursorHelper.qualifyColumn("VORTRAEGE", "STAND") + "," +
                    CursorHelper.qualifyColumn("VORTRAEGE", "S_ORDER") + "," +
                    CursorHelper.qualifyColumn("VORTRAEGE", "FLAGS") + "," +
                    CursorHelper.qualifyColumn("VORTRAEGE", "BEGINN") + "," +
                    CursorHelper.qualifyColumn("VORTRAEGE", "ENDE") + "," +
                    CursorHelper.qualifyColumn("VORTRAEGE", "KATEGORIE") + "," +
                    CursorHelper.qualifyColumn("VORTRAEGE", "FARBE") + "," +
                    CursorHelper.qualifyColumn("VORTRAEGE", "ORT") + "," +
                    CursorHelper.qualifyColumn("VORTRAEGE", "LOGO") + "," +
                    CursorHelper.qualifyColumn("VORTRAEGE", "MAX_TEILNEHMER") + "," +
                    CursorHelper.qualifyColumn("VORTRAEGE", "SUCHWORTLISTE") + "," +
                    CursorHelper.qualifyColumn("VORTRAEGE", "SPONSOR"));

    /**
     * Detail loads select every list column plus ten more, so code reading list columns also works
     * on detail rows.
     */
    public static final String DETAIL_COLUMNS = LIST_COLUMNS
            + "," + CursorHelper.qualifyColumn("VORTRAEGE", "TYP")
            + "," + CursorHelper.qualifyColumn("VORTRAEGE", "ADRESSE")
            + "," + CursorHelper.qualifyColumn("VORTRAEGE", "PLZ")
            + "," + CursorHelper.qualifyColumn("VORTRAEGE", "STADT")
            + "," + CursorHelper.qualifyColumn("VORTRAEGE", "LAND")
            + "," + CursorHelper.qualifyColumn("VORTRAEGE", "INFO")
            + "," + CursorHelper.qualifyColumn("VORTRAEGE", "SPLASH_ID")
            + "," + CursorHelper.qualifyColumn("VORTRAEGE", "PARENT_ID")
            + "," + CursorHelper.qualifyColumn("VORTRAEGE", "INFO_LANG")
            + "," + CursorHelper.qualifyColumn("VORTRAEGE", "UNTERTITEL");

    @Override
    public Class getEntityClass() {
        return Talk.class;
    }

    /**
     * Either array may be null or empty; talkIds takes precedence over standIds when both are
     * given.
     */
    protected final String[] standIds;
    protected final String[] talkIds;

    public TalkProvider(String[] pStandIds, String[] pTalkIds) {
        standIds = pStandIds;
        talkIds = pTalkIds;
    }

    /**
     * No restriction, so every talk is listed, apart from the flag filter in LIST mode.
     */
    public TalkProvider() {
        this(null, null);
    }

    @Override
    protected Item readItem(LoadMode mode, Cursor cursor) {

        if (mode == LoadMode.LIST) {
            return new Talk().readCommon(cursor);
        } else {
            return new Talk().readDetails(cursor);
        }
    }

    @Override
    protected SqlStatement buildListQuery(LoadMode mode) {
        // filter by talk ids, or else by stands through VORTRAEGE_STAENDE_REL


        SqlBuilder query = new SqlBuilder("select")
                .appendToken(getColumns(mode))
                .appendToken("from")
                .appendToken("VORTRAEGE");

        // Explicit talk ids win, and stands are consulted only when no talk id is given.
        if (talkIds != null && talkIds.length > 0) {

            query.appendToken("where").whereColumnIn("VORTRAEGE", "ID", Arrays.asList(talkIds));

        } else if (standIds != null && standIds.length > 0) {

            // With stands, only top-level talks are taken, those with PARENT_ID null or "-1", and
            // only if their ID appears in the stand relation subquery.
            query.appendToken("where").appendToken("(")
                    .whereIsNull("VORTRAEGE", "PARENT_ID")
                    .or()
                    .whereColumnEquals("VORTRAEGE", "PARENT_ID", "-1")
                    .appendToken(")")
                    .and().appendToken(CursorHelper.qualifyColumn("VORTRAEGE", "ID"))
                    .appendToken("in")
                    .appendToken("(");

            appendStandFilter(query).appendToken(")");

        }

        // add flag check to where clause
        if (mode == LoadMode.LIST) {

            // The flag condition must open the WHERE clause when no filter was added, and
            // otherwise join the existing one with "and". These branches mirror the filter choice
            // above so the SQL stays valid; for example, talkIds {"7"} gives the ID filter
            // followed by "and" and the flag test.
            String whereToken = "where";
            if (talkIds != null && talkIds.length > 0) {

                whereToken = "and";
            } else if (standIds != null && standIds.length > 0) {

                whereToken = "and";
            }

            // The bitwise test keeps rows whose FLAGS has the 4 bit clear, so FLAGS 8 passes and
            // FLAGS 12 is dropped.
            query.appendToken(whereToken)
                    .appendToken(CursorHelper.qualifyColumn("VORTRAEGE", "FLAGS"))
                    .appendToken("&").appendToken(Integer.toString(4))
                    .appendToken("= 0");
        }

        // order by
        return appendOrder(query).build();

    }

    @Override
    protected SqlStatement buildDetailQuery(LoadMode mode, String id) {

        // Detail lookup selects the single row with this ID, using the column set chosen by the
        // mode.
        SqlBuilder query = new SqlBuilder("select")
                .appendToken(getColumns(mode))
                .appendToken("from")
                .appendToken("VORTRAEGE")
                .appendToken("where")
                .appendToken(CursorHelper.qualifyColumn("VORTRAEGE", "ID"))
                .appendToken("=").param(id);

        // add flag check to where clause
        if (mode == LoadMode.LIST) {

            // In LIST mode a talk with the 4 flag bit set is excluded from the id lookup as well.
            query.appendToken("and")
                    .appendToken(CursorHelper.qualifyColumn("VORTRAEGE", "FLAGS"))
                    .appendToken("&").appendToken(Integer.toString(4))
                    .appendToken("= 0");
        }

        return query.build();

    }

    /**
     * Orders by start time, with ties broken by S_ORDER.
     */
    protected SqlBuilder appendOrder(SqlBuilder query) {
        query.appendToken("order by")
                .appendToken(CursorHelper.qualifyColumn("VORTRAEGE", "BEGINN"))
                .appendToken(",")
                .appendToken(CursorHelper.qualifyColumn("VORTRAEGE", "S_ORDER"));
        return query;
    }

    /**
     * Appends a subquery yielding the VORTRAG_ID values linked to the given STAND_ID values. It
     * needs standIds to be non-null, which buildListQuery checks before calling it.
     */
    protected SqlBuilder appendStandFilter(SqlBuilder query) {

        query.appendRaw("select").appendToken(CursorHelper.qualifyColumn("VORTRAEGE_STAENDE_REL", "VORTRAG_ID"))
                .appendToken("from")
                .appendToken("VORTRAEGE_STAENDE_REL")
                .appendToken("where")
                .appendToken(CursorHelper.qualifyColumn("VORTRAEGE_STAENDE_REL", "STAND_ID"))
                .inOperator().appendToken("(").params(Arrays.asList(standIds)).appendToken(")");
        return query;
    }

    protected String getColumns(LoadMode mode) {

        return (mode == LoadMode.LIST) ? LIST_COLUMNS : DETAIL_COLUMNS;
    }
}
