/*
 * Lists the companies grouped under a main exhibitor, leaving out one given company, by replacing
 * only the list query of FirmListQuery.
 */
package app.exhibitor;

import app.database.CursorHelper;
import app.database.SqlBuilder;
import app.database.SqlStatement;
import app.model2.LoadMode;

public final class SubExhibitorQuery extends FirmListQuery {
    private final String excludedId;
    private final String mainExhibitorId;

    /**
     * The implicit base constructor leaves the map, stand and firm ids unset, so readItem skips
     * its TYP handling and only the query below decides the rows.
     */
    public SubExhibitorQuery(String exhibitorId, String mainExhibitorId) {
        this.excludedId = exhibitorId;
        this.mainExhibitorId = mainExhibitorId;
    }


    @Override
    protected SqlStatement buildListQuery(LoadMode mode) {
        // A company matches in either of two ways. The first is when its HAUPTAUSSTELLER_ID is
        // mainExhibitorId and its ID is not excludedId. The second is when it has an MA relation
        // on a stand where mainExhibitorId has an HA relation. The exclusion applies only to the
        // first branch, and no ORDER BY is added.
        return new SqlBuilder("select")
                .appendToken(columnsFor(mode))
                .appendToken("from")
                .appendToken("FIRMEN")
                .appendToken("where")
                .appendToken("(")
                .appendToken(CursorHelper.qualifyColumn("FIRMEN", "HAUPTAUSSTELLER_ID"))
                .appendToken("=")
                .param(mainExhibitorId)
                .appendToken("and")
                .appendToken(CursorHelper.qualifyColumn("FIRMEN", "ID"))
                .appendToken("<>")
                .param(excludedId)
                .appendToken(")")
                .or()
                .appendToken(CursorHelper.qualifyColumn("FIRMEN", "ID"))
                .inOperator()

                .appendToken("(")
                .selectColumn("FIRMA_ID")
                .fromTable("FIRMEN_STAENDE_REL")
                .whereClause().whereIs("FIRMEN_STAENDE_REL", "TYP", "MA")
                .and().append2("STAND_ID").inOperator()
                .appendToken("(").selectColumn("STAND_ID").fromTable("FIRMEN_STAENDE_REL")
                .whereClause()
                .whereIs("FIRMEN_STAENDE_REL", "FIRMA_ID", mainExhibitorId)
                .and().whereIs("FIRMEN_STAENDE_REL", "TYP", "HA").appendToken(")")
                .appendToken(")")

                .build();
    }
}
