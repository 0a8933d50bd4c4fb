/*
 * Lists products with bit 1 of FLAGS set, limited to one hall unless the hall id is "*".
 */
package app.query;

import app.database.CursorHelper;
import app.database.SqlBuilder;
import app.database.SqlStatement;
import app.model2.LoadMode;

public class HallQuery extends BaseProductQuery {
    final String hallId;

    public HallQuery(String hallId) {
        this.hallId = hallId;
    }

    @Override
    protected SqlStatement buildListQuery(LoadMode mode) {

        SqlBuilder query = new SqlBuilder("select")
                .appendToken(selectColumns(mode))
                .appendToken("from")
                .appendToken(tableName())
                .appendToken("where").whereColumnBitMask(tableName(), "FLAGS", 1);
        // "*" means every hall, so no HALLE condition is added; hallId must not be null, because
        // equals is called on it.
        if (!hallId.equals("*")) {
            query.and().whereColumnEquals(tableName(), "HALLE", hallId);
        }
        query.appendToken("order by")
                .appendToken(CursorHelper.qualifyColumn(tableName(), "S_ORDER"));
        return query.build();
    }
}
