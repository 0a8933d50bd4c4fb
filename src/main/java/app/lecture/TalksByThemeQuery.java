/*
 * Lists talks tagged with any of the given theme ids through VORTRAEGE_THEMEN_REL, selecting each
 * VORTRAEGE row whose ID appears in the subselect, then appending the inherited ordering.
 */
package app.lecture;

import java.util.Arrays;

import app.database.CursorHelper;
import app.database.SqlBuilder;
import app.database.SqlStatement;
import app.model2.LoadMode;

public class TalksByThemeQuery extends TalkProvider {
    final String[] themeIds;

    /**
     * Wraps a single id in a one-element array, so both constructors share the same query path.
     */
    public TalksByThemeQuery(String themeId) {
        this(new String[] {themeId});
    }

    public TalksByThemeQuery(String[] themeIds) {
        this.themeIds = themeIds;
    }

    @Override
    protected SqlStatement buildListQuery(LoadMode mode) {
        SqlBuilder sb = new SqlBuilder("select").appendToken(getColumns(mode)).appendToken("from").appendToken("VORTRAEGE")
                .appendToken("where").appendToken(CursorHelper.qualifyColumn("VORTRAEGE", "ID"))
                .appendToken("in").appendRaw("(");
        appendThemeFilter(sb).appendRaw(")");
        return appendOrder(sb).build();
    }

    protected SqlBuilder appendThemeFilter(SqlBuilder sql) {
        sql.appendRaw("select")
                .appendToken(CursorHelper.qualifyColumn("VORTRAEGE_THEMEN_REL", "VORTRAG_ID"))
                .appendToken("from")
                .appendToken("VORTRAEGE_THEMEN_REL")
                .appendToken("where")
                .appendToken(CursorHelper.qualifyColumn("VORTRAEGE_THEMEN_REL", "THEMA_ID"));
        // One id is compared with '=' and one parameter; two or more use the builder's in operator
        // with a parameter list, so ids a and b match talks tagged a or b.
        if (themeIds.length == 1) {
            return sql.appendToken("=").param(themeIds[0]);
        } else {
            return sql.inOperator().appendToken("(").params(Arrays.asList(themeIds)).appendToken(")");
        }
    }
}
