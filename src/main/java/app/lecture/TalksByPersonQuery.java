/*
 * Lists talks linked to one person through VORTRAEGE_PERSONEN_REL: a talk qualifies when its ID
 * appears among the VORTRAG_ID values whose PERSON_ID equals personId, and the inherited
 * appendOrder adds ordering.
 */
package app.lecture;

import app.database.CursorHelper;
import app.database.SqlBuilder;
import app.database.SqlStatement;
import app.model2.LoadMode;

public class TalksByPersonQuery extends TalkProvider {
    final String personId;

    public TalksByPersonQuery(String personId) {
        this.personId = personId;
    }

    @Override
    protected SqlStatement buildListQuery(LoadMode mode) {
        // The person subselect is written between the parentheses, so the ordering is appended
        // only after the closing one and applies to the outer query.
        return appendOrder(appendPersonFilter(new SqlBuilder("select")
                .appendToken(getColumns(mode))
                .appendToken("from").appendToken("VORTRAEGE")
                .appendToken("where").appendToken(CursorHelper.qualifyColumn("VORTRAEGE", "ID"))
                .appendToken("in").appendRaw("(")).appendRaw(")")).build();
    }

    protected SqlBuilder appendPersonFilter(SqlBuilder sql) {
        return sql.appendRaw("select")
                .appendToken(CursorHelper.qualifyColumn("VORTRAEGE_PERSONEN_REL", "VORTRAG_ID"))
                .appendToken("from")
                .appendToken("VORTRAEGE_PERSONEN_REL")
                .appendToken("where")
                .whereColumnEquals("VORTRAEGE_PERSONEN_REL", "PERSON_ID", personId);
    }
}
