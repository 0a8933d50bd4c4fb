/*
 * Lists one company's products by FIRMA_ID, optionally narrowed by bit 1 of FLAGS, and sorts them
 * by S_ORDER.
 */
package app.query;

import app.database.CursorHelper;
import app.database.SqlBuilder;
import app.database.SqlStatement;
import app.model2.LoadMode;

public class FirmaQuery extends BaseProductQuery {

    final String firmaId;
    /**
     * Three states: null skips the flag test, true keeps rows with bit 1 set, and false keeps rows
     * where that bit is clear.
     */
    Boolean flagFilter;

    public FirmaQuery(String firmaId, Boolean flagFilter) {
        this.firmaId = firmaId;
        this.flagFilter = flagFilter;
    }

    @Override
    protected SqlStatement buildListQuery(LoadMode mode) {
        SqlBuilder query = new SqlBuilder("select").appendToken(selectColumns(mode)).appendToken("from")
                .appendToken(tableName())
                .appendToken("where")
                .appendToken(CursorHelper.qualifyColumn(tableName(), "FIRMA_ID"))
                .appendToken("=")
                .param(firmaId);
        if (flagFilter != null) {
            if (flagFilter) {
                query.and().whereColumnBitMask(tableName(), "FLAGS", 1);
            }
            else
            {
                // The bitmask expression is wrapped in parentheses and compared with 0, which
                // selects rows that lack the bit.
                query.and().appendToken("(").whereColumnBitMask(tableName(), "FLAGS", 1).appendToken(")").appendToken("= 0");
            }
        }
        query.appendToken("order by")
                .appendToken(CursorHelper.qualifyColumn(tableName(), "S_ORDER"));
        return query.build();
    }
}
