/*
 * Lists talks linked to one firm: the VORTRAEGE ID must appear in a subselect of VORTRAG_ID from
 * FIRMEN_VORTRAEGE_REL whose FIRMA_ID equals firmId, and appendOrder then adds the inherited
 * ordering.
 */
package app.lecture;

import app.database.CursorHelper;
import app.database.SqlBuilder;
import app.database.SqlStatement;
import app.model2.LoadMode;

public class TalksByFirmQuery extends TalkProvider {
    final String firmId;

    public TalksByFirmQuery(String firmId) {
        this.firmId = firmId;
    }

    @Override
    protected SqlStatement buildListQuery(LoadMode mode) {
        // appendFirmFilter must run after the opening parenthesis and before the closing one,
        // since it writes the subselect into the builder in place.
        return appendOrder(appendFirmFilter(new SqlBuilder("select")
                .appendToken(getColumns(mode))
                .appendToken("from").appendToken("VORTRAEGE")
                .appendToken("where").appendToken(CursorHelper.qualifyColumn("VORTRAEGE", "ID"))
                .appendToken("in").appendRaw("(")).appendRaw(")")).build();
    }

    protected SqlBuilder appendFirmFilter(SqlBuilder sql) {
        return sql.appendRaw("select")
                .appendToken(CursorHelper.qualifyColumn("FIRMEN_VORTRAEGE_REL", "VORTRAG_ID"))
                .appendToken("from")
                .appendToken("FIRMEN_VORTRAEGE_REL")
                .appendToken("where")
                .whereColumnEquals("FIRMEN_VORTRAEGE_REL", "FIRMA_ID", firmId);
    }
}
