/*
 * Lists the stands linked to any of the given map elements through STAENDE_KARTENELEMENTE_REL. The
 * subquery selects STAND_ID for relation rows whose KARTENELEMENT_ID is in elementIds, and the
 * outer query keeps stands whose ID is in that set. Detail queries are inherited from StandQuery2.
 */
package app.data;

import java.util.List;

import app.database.CursorHelper;
import app.database.SqlStatement;
import app.model2.LoadMode;

public final class StandsByElementIdsQuery extends StandQuery2 {

    final List<String> elementIds;

    public StandsByElementIdsQuery(List<String> elementIds) {
        this.elementIds = elementIds;
    }

    @Override
    protected SqlStatement buildListQuery(LoadMode mode) {
        return buildBaseQuery()
                .whereClause()
                .appendToken(CursorHelper.qualifyColumn("STAENDE", "ID"))
                .inOperator()
                .appendToken("(")
                .selectColumn(CursorHelper.qualifyColumn("STAENDE_KARTENELEMENTE_REL", "STAND_ID"))
                .fromTable("STAENDE_KARTENELEMENTE_REL")
                .whereClause()
                .whereColumnIn("STAENDE_KARTENELEMENTE_REL", "KARTENELEMENT_ID", elementIds)
                .appendToken(")")
                .build();
    }

}
