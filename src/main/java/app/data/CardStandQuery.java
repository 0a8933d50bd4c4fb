/*
 * Lists the maps from KARTEN that contain at least one map element linked to any of the given
 * stand ids. It narrows the parent MapQuery list query with a two-level IN subquery through
 * KARTENELEMENTE and STAENDE_KARTENELEMENTE_REL.
 */
package app.data;

import app.database.CursorHelper;
import app.database.SqlStatement;
import app.model2.LoadMode;
import java.util.Collections;
import java.util.List;

public class CardStandQuery extends MapQuery {
    private final List<String> standIds;

    public CardStandQuery(String standId) {
        // A single id becomes a one-element immutable list, so both constructors feed the same
        // whereColumnIn filter.
        this(Collections.singletonList(standId));
    }

    public CardStandQuery(List<String> standIds) {
        super(null, null);
        this.standIds = standIds;
    }

    @Override
    protected SqlStatement buildListQuery(LoadMode mode) {
        return buildParentQuery()
                .whereClause()
                .appendToken(CursorHelper.qualifyColumn("KARTEN", "ID"))
                .inOperator().appendToken("(")
                .selectColumn("KARTEN_ID").fromTable("KARTENELEMENTE")
                    .whereClause().appendToken(CursorHelper.qualifyColumn("KARTENELEMENTE", "ID"))
                    .inOperator().appendToken("(")
                    .selectColumn("KARTENELEMENT_ID").fromTable("STAENDE_KARTENELEMENTE_REL")
                        .whereClause()
                        .whereColumnIn("STAENDE_KARTENELEMENTE_REL", "STAND_ID", standIds)
                    .appendToken("))")
                .build();
    }
}
