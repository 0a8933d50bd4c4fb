/*
 * Lists and counts the products assigned to one theme through PRODUKTE_THEMEN_REL, sorted by
 * S_ORDER. A shared from/where tail gets either the selected columns or a count in front of it,
 * and subclasses reuse the theme subquery.
 */
package app.query;

import app.database.CursorHelper;
import app.database.SqlBuilder;
import app.database.SqlStatement;
import app.model2.LoadMode;
import app.model2.QueryProvider;

public class ThemeQuery extends BaseProductQuery implements QueryProvider {

    protected final String themeId;

    public ThemeQuery(String themeId) {
        this.themeId = themeId;
    }

    protected SqlBuilder appendThemeFilter(SqlBuilder query) {
        // Writes a bare subquery with the theme id bound as a parameter; the caller supplies the
        // surrounding parentheses.
        return query.appendRaw("select")
                .appendToken(CursorHelper.qualifyColumn("PRODUKTE_THEMEN_REL", "PRODUKT_ID"))
                .appendToken("from").appendToken("PRODUKTE_THEMEN_REL").appendToken("where")
                .appendToken(CursorHelper.qualifyColumn("PRODUKTE_THEMEN_REL", "THEMA_ID"))
                .appendToken("=").param(themeId);
    }

    private SqlStatement buildIdSubquery() {
        SqlBuilder query = new SqlBuilder("from").appendToken(tableName())
                .appendToken("where")
                .appendToken(CursorHelper.qualifyColumn(tableName(), "ID"))
                .appendToken("in").appendRaw("(");
        appendThemeFilter(query).appendRaw(")")
                .appendToken("order by")
                .appendToken(CursorHelper.qualifyColumn(tableName(), "S_ORDER"));
        return query.build();
    }

    @Override
    public SqlStatement toQuery() {
        // The count runs over the same tail as the list, so both see exactly the same products.
        SqlBuilder query = new SqlBuilder("select").appendToken("count")
                .appendToken("(*) as count ")
                .appendStatement(buildIdSubquery());
        return query.build();
    }

    @Override
    protected SqlStatement buildListQuery(LoadMode mode) {
        SqlBuilder query = new SqlBuilder("select").appendToken(selectColumns(mode))
                .appendStatement(buildIdSubquery());
        return query.build();
    }
}
