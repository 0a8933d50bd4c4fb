/*
 * Builds the SQL for reading persons from PERSONEN and turns each result row into a Person. The
 * list query narrows persons by at most one filter, chosen in a fixed order: explicit ids, then
 * relation type, then role codes, then topic; with none set, every person is listed by display
 * name. Company, job and lecture subclasses replace the list query with buildRoleQuery, which also
 * joins the role table. The column set chosen for a query must match the read method used on its
 * rows.
 */
package symevex.person;

import android.database.Cursor;

import java.util.Arrays;

import app.database.CursorHelper;
import app.database.SqlBuilder;
import app.database.SqlStatement;
import app.model2.CursorRepository;
import app.model2.Item;
import app.model2.LoadMode;

public class PersonQuery extends CursorRepository {

    /**
     * Columns read by Person.readFromCursor, qualified with the table name so they stay
     * unambiguous in the joins of buildRoleQuery.
     */
    public static final String LIST_COLUMNS = CursorHelper.qualifyColumn("PERSONEN", "ID") + "," +
            CursorHelper.qualifyColumn("PERSONEN", "ANZEIGENAME") + "," +
            CursorHelper.qualifyColumn("PERSONEN", "VORNAME") + "," +
            CursorHelper.qualifyColumn("PERSONEN", "NACHNAME") + "," +
            CursorHelper.qualifyColumn("PERSONEN", "POSITION") + "," +
            CursorHelper.qualifyColumn("PERSONEN", "FIRMA") + "," +
            CursorHelper.qualifyColumn("PERSONEN", "BILD") + "," +
            CursorHelper.qualifyColumn("PERSONEN", "FLAGS");
    /**
     * Detail columns extend the list columns because readDetailFromCursor runs readFromCursor
     * first.
     */
    public static final String DETAIL_COLUMNS = LIST_COLUMNS + "," +
            CursorHelper.qualifyColumn("PERSONEN", "ADRESSE") + "," +
            CursorHelper.qualifyColumn("PERSONEN", "PLZ") + "," +
            CursorHelper.qualifyColumn("PERSONEN", "STADT") + "," +
            CursorHelper.qualifyColumn("PERSONEN", "LAND") + "," +
            CursorHelper.qualifyColumn("PERSONEN", "WEB") + "," +
            CursorHelper.qualifyColumn("PERSONEN", "EMAIL") + "," +
            CursorHelper.qualifyColumn("PERSONEN", "TITEL") + "," +
            CursorHelper.qualifyColumn("PERSONEN", "TELEFON") + "," +
            CursorHelper.qualifyColumn("PERSONEN", "MOBILTELEFON") + "," +
            CursorHelper.qualifyColumn("PERSONEN", "FAX") + "," +
            CursorHelper.qualifyColumn("PERSONEN", "INFO");
    /**
     * Only "companies", "lectures" and "jobs" add a filter; any other value leaves the list
     * unfiltered.
     */
    String relationType;
    /**
     * Each character of this string is one role code.
     */
    String roleCodes;
    String topicId;
    /**
     * When non-empty, these ids override every other filter.
     */
    protected final String[] personIds;

    public PersonQuery() {
        // Without filters the list query returns every person.
        this(null, null, null, null);
    }

    @Override
    protected Item readItem(LoadMode mode, Cursor cr) {
        // Only DETAIL mode reads the detail columns, matching the column choice in the query
        // builders.
        return mode == LoadMode.DETAIL ? new Person().readDetailFromCursor(cr) : new Person().readFromCursor(cr);
    }

    @Override
    protected SqlStatement buildListQuery(LoadMode mode) {
        final SqlBuilder sql = new SqlBuilder()
            .selectColumn(mode == LoadMode.DETAIL ? DETAIL_COLUMNS : LIST_COLUMNS)
            .fromTable("PERSONEN");
        // The filter is applied before the ordering so any where clause precedes ORDER BY.
        return applyFilter(sql).orderByColumn("PERSONEN", "ANZEIGENAME").build();
    }

    @Override
    protected SqlStatement buildDetailQuery(LoadMode mode, String itemId) {
        final SqlBuilder sql = new SqlBuilder()
            .selectColumn(mode == LoadMode.DETAIL ? DETAIL_COLUMNS : LIST_COLUMNS)
            .fromTable("PERSONEN")
            .whereClause()
            .whereColumnEquals("PERSONEN", "ID", itemId);
        // LIST mode here returns only list columns, so the row must then be read with
        // readFromCursor.
        return sql.build();
    }

    protected SqlBuilder applyFilter(SqlBuilder sql) {
        // An empty ids array counts as absent, and the first filter that is set wins over the
        // rest.
        if (personIds != null && personIds.length > 0){
          sql.whereClause().whereIn("ID", Arrays.asList(personIds));
        } else if (relationType != null){
            String[] relTables = new String[]{"FIRMEN_PERSONEN_REL", "VORTRAEGE_PERSONEN_REL", "JOBS_PERSONEN_REL"};
            String[] linkColumns = new String[]{"PERSON_ID", "PERSON_ID", "PERSON_ID"};
            int index = -1;
              // Example: "lectures" gives index 1, a subquery on PERSON_ID of
              // VORTRAEGE_PERSONEN_REL, so every person linked to any lecture is listed.
              if ("companies".equals(relationType)) {
                index = 0;
            } else if ("lectures".equals(relationType)) {
                index = 1;
            } else if ("jobs".equals(relationType)) {
                index = 2;
            }
            if (index >= 0){
                sql = sql.whereClause().append2("ID").inOperator().appendToken("(")
                    .selectColumn(linkColumns[index]).fromTable(relTables[index])
                    .appendToken(")");
            }
        } else if (roleCodes != null) {
            // select persons by role that is related to a company or a lecture
            sql = sql.whereClause();
            String[] relTables = new String[]{"FIRMEN_PERSONEN_REL", "VORTRAEGE_PERSONEN_REL"};
            String[] linkColumns = new String[]{"PERSON_ID", "PERSON_ID"};
            String[] roleColumns = new String[]{"ROLLE", "ROLLE"};
            // Two subqueries, one per relation table, joined by OR; each keeps relation rows whose
            // role equals any character of roleCodes, so "AB" gives ROLLE = 'A' OR ROLLE = 'B' in
            // both.
            for (int i = 0; i < 2; i++) {
                if (i > 0){
                  sql = sql.or();
                }
                sql = sql.appendToken(CursorHelper.qualifyColumn("PERSONEN", "ID")).inOperator().appendToken("(")
                        .selectColumn(linkColumns[i]).fromTable(relTables[i])
                        .whereClause();
                for (int r = 0; r < roleCodes.length(); r++) {
                    if (r > 0) {
                        sql = sql.or();
                    }
                    // One character per role, so codes longer than one letter cannot be expressed
                    // here.
                    String role = roleCodes.substring(r, r + 1);
                    sql = sql.whereColumnEquals(relTables[i], roleColumns[i], role);
                }
                sql = sql.appendToken(")");
            }
        } else if (topicId != null) {
            // select all persons that speak in one of a given topic's lectures
            sql = sql.whereClause().appendToken(CursorHelper.qualifyColumn("PERSONEN", "ID")).inOperator().appendToken("(")
                    .selectColumn(CursorHelper.qualifyColumn("VORTRAEGE_PERSONEN_REL", "PERSON_ID")).fromTable("VORTRAEGE_PERSONEN_REL")
                    .appendToken(" LEFT JOIN ").appendToken("VORTRAEGE").appendToken(" ON ")
                    .appendToken(CursorHelper.qualifyColumn("VORTRAEGE_PERSONEN_REL", "VORTRAG_ID"))
                    .appendToken(" = ").appendToken(CursorHelper.qualifyColumn("VORTRAEGE", "ID"))
                    .whereClause().append2(CursorHelper.qualifyColumn("VORTRAEGE_PERSONEN_REL", "VORTRAG_ID")).inOperator().appendToken("(")
                    .selectColumn(CursorHelper.qualifyColumn("VORTRAEGE_THEMEN_REL", "VORTRAG_ID")).fromTable("VORTRAEGE_THEMEN_REL")
                    .whereClause().whereColumnEquals("VORTRAEGE_THEMEN_REL", "THEMA_ID", topicId).appendToken(")").appendToken(")");
        }
        return sql;
    }

    /**
     * Builds a single query for retrieving people associated with an entity like a company, a lecture or a job
     * through a role. Persons with many relations are returned once per relation.
     *
     * @param relTable   the relation table by which persons and the entity are linked
     * @param linkColumn the column of the {@code relTable} that identifies the entity
     * @return the data of persons associated with the entity in certain roles
     */
    protected SqlStatement buildRoleQuery(LoadMode mode, String itemId, String relTable, String linkColumn, String personColumn, String roleColumn, String orderColumn) {
        // Role texts are added to the chosen columns so readFromCursor finds ANZEIGETEXT_SG and
        // ANZEIGETEXT_PL.
        SqlBuilder sql = new SqlBuilder()
                .selectColumn((mode == LoadMode.DETAIL ? DETAIL_COLUMNS : LIST_COLUMNS)
                        + ", " + CursorHelper.qualifyColumn("ROLLEN", "ANZEIGETEXT_SG") + ", " + CursorHelper.qualifyColumn("ROLLEN", "ANZEIGETEXT_PL"));
        // The table list is joined by the where conditions: the relation's person column equals
        // PERSONEN.ID, its link column equals itemId, and its role column equals ROLLEN.ID, so
        // relation rows without a matching role are dropped. Rows are ordered by role order,
        // relation order, person order, last name, then first name.
        sql = sql.fromTables(new String[]{relTable, "PERSONEN", "ROLLEN"}).whereClause() // joins by table list and where clause
                .append2(relTable + "." + personColumn).appendToken("=").column("PERSONEN", "ID")
                .and().whereColumnEquals(relTable, linkColumn, itemId)
                .and().append2(relTable + "." + roleColumn).appendToken("=").column("ROLLEN", "ID")
                .orderBy().column("ROLLEN", "S_ORDER").appendToken(",")
                .column(relTable, orderColumn).appendToken(",")
                .column("PERSONEN", "S_ORDER").appendToken(",")
                .column("PERSONEN", "NACHNAME").appendToken(",")
                .column("PERSONEN", "VORNAME");
        return sql.build();
    }

    /**
     * Stores the filters as given; which one applies is decided in applyFilter.
     */
    public PersonQuery(String relationType, String roleCodes, String topicId, String[] personIds) {
        this.relationType = relationType;
        this.roleCodes = roleCodes;
        this.topicId = topicId;
        this.personIds = personIds;
    }

    @Override
    public Class getEntityClass() {
        return Person.class;
    }

}
