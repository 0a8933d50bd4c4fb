/*
 * Lists the products of one company that also belong to the inherited theme, sorted by S_ORDER.
 */
package app.query;

import app.database.CursorHelper;
import app.database.SqlBuilder;
import app.database.SqlStatement;
import app.model2.LoadMode;

public class FirmaThemeQuery extends ThemeQuery {

    final String firmaId;

    public FirmaThemeQuery(String themeId, String firmaId) {
        super(themeId);
        this.firmaId = firmaId;
    }

    @Override
    protected SqlStatement buildListQuery(LoadMode mode) {
        SqlBuilder query = new SqlBuilder("select")
                .appendToken(selectColumns(mode))
                .appendToken("from").appendToken(tableName())
                .appendToken("where").appendToken(CursorHelper.qualifyColumn(tableName(), "FIRMA_ID"))
                .appendToken("=").param(firmaId)
                .appendToken("and").appendToken(CursorHelper.qualifyColumn(tableName(), "ID"))
                .appendToken("in").appendRaw("(");
        // The theme subquery from ThemeQuery is written inside raw parentheses so it becomes the
        // operand of ID in (...); the company id and the theme id are bound as parameters, in that
        // order.
        appendThemeFilter(query).appendRaw(")")
                .appendToken("order by")
                .appendToken(CursorHelper.qualifyColumn(tableName(), "S_ORDER"));
        return query.build();
    }
}
