/*
 * Selects the companies linked to one theme, sorted by S_ORDER. The count query and the non-LIST
 * modes use FIRMEN alone, restricted by a theme subquery. LIST mode also joins FIRMEN_THEMEN_REL
 * for the same theme, so that the flags and sort order can combine values from both tables.
 */
package app.exhibitor;

import android.text.TextUtils;

import app.database.CursorHelper;
import app.database.SqlBuilder;
import app.database.SqlStatement;
import app.model2.LoadMode;
import app.model2.QueryProvider;

public final class ThemeCompanyQuery extends FirmListQuery implements QueryProvider {

    final String themeId;

    public ThemeCompanyQuery(final String themeId) {
        this.themeId = themeId;
    }

    /**
     * A null or empty joinedTable gives FIRMEN alone. Otherwise the table is comma-joined, and the
     * two ANDed conditions below tie each company to its own relation row for this theme; without
     * them, every company would be paired with every relation row.
     */
    private SqlStatement buildCompanyIdsQuery(final String joinedTable) {
        SqlBuilder subqueryBuilder = new SqlBuilder("from")
                .appendToken("FIRMEN");
        if (!TextUtils.isEmpty(joinedTable)) {
            subqueryBuilder.appendToken(", " + joinedTable);
        }
        subqueryBuilder
                .appendToken("where").appendToken(CursorHelper.qualifyColumn("FIRMEN", "ID"))
                .appendToken("in")
                .appendRaw("(");
        appendThemeSubquery(subqueryBuilder).appendRaw(")");
        if (!TextUtils.isEmpty(joinedTable)) {
            subqueryBuilder
                    .and().appendToken(CursorHelper.qualifyColumn("FIRMEN", "ID")).appendToken("=").appendToken(CursorHelper.qualifyColumn("FIRMEN_THEMEN_REL", "FIRMA_ID"))
                    .and().whereColumnEquals("FIRMEN_THEMEN_REL", "THEMA_ID", themeId);
        }
        subqueryBuilder.appendToken("order by").appendToken("S_ORDER");
        return subqueryBuilder.build();
    }

    @Override
    public SqlStatement toQuery() {
        return new SqlBuilder("select")
                .count()
                .appendStatement(
                        buildCompanyIdsQuery(null)
                ).build();
    }

    @Override
    protected SqlStatement buildListQuery(final LoadMode mode) {
        SqlBuilder b = new SqlBuilder("select");

        final String category;
        // Example: company FLAGS 1 and relation FLAGS 4 give 5. Relation S_ORDER "01" and company
        // S_ORDER "Foo" give "01Foo", so the relation's order takes the lead.
        if (mode == LoadMode.LIST) {
            // combine the flags of the company and of its theme association
            String flagsCol = "(" + CursorHelper.qualifyColumn("FIRMEN", "FLAGS")
                    + " | " + CursorHelper.qualifyColumn("FIRMEN_THEMEN_REL", "FLAGS") + ")"
                    + " AS FLAGS";
            // the sort order is built from the sort orders of both tables
            String sortOrderCol = "(" + CursorHelper.qualifyColumn("FIRMEN_THEMEN_REL", "S_ORDER")
                    + " || " + CursorHelper.qualifyColumn("FIRMEN", "S_ORDER")
                    + ") AS S_ORDER";
            b.appendToken(buildColumns(flagsCol, sortOrderCol));
            // The relation table name also serves as the joinedTable passed to
            // buildCompanyIdsQuery.
            category = "FIRMEN_THEMEN_REL";
        } else {
            b.appendToken(columnsFor(mode));
            // Null means no join, so the FIRMEN_THEMEN_REL columns are not available in this mode.
            category = null;
        }

        return b
                .appendStatement(
                        buildCompanyIdsQuery(category)
                ).build();
    }

    /**
     * themeId is bound here and, in LIST mode, bound again in the join condition, so that query
     * carries two parameters.
     */
    protected SqlBuilder appendThemeSubquery(final SqlBuilder b) {
        return b
                .appendRaw("select").appendToken(CursorHelper.qualifyColumn("FIRMEN_THEMEN_REL", "FIRMA_ID"))
                .appendToken("from").appendToken("FIRMEN_THEMEN_REL")
                .appendToken("where").appendToken(CursorHelper.qualifyColumn("FIRMEN_THEMEN_REL", "THEMA_ID"))
                .appendToken("=").param(themeId);
    }

}
