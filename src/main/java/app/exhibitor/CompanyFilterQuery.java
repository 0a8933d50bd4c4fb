/*
 * Builds one FROM/WHERE clause and shares it between a count query (toQuery) and a list query that
 * selects the columns for the load mode. Only rows with PARENT_ID = "-1" qualify. Each filter
 * condition is ANDed in with its pattern as a bound parameter. When theme groups are given, an ID
 * restriction is added that intersects one theme subquery per group.
 */
package app.exhibitor;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import app.database.CursorHelper;
import app.database.SqlBuilder;
import app.database.SqlStatement;
import app.model2.FilterCondition;
import app.model2.LoadMode;
import app.model2.QueryProvider;

public final class CompanyFilterQuery extends FirmListQuery implements QueryProvider {

    final Collection<List<String>> filterGroups;
    final List<FilterCondition> filterConditions;

    public CompanyFilterQuery(final Collection<List<String>> filterGroups, final List<FilterCondition> filterConditions) {
        this.filterGroups = filterGroups;
        this.filterConditions = filterConditions;
    }

    private SqlBuilder appendSubquery(final SqlBuilder b, final List<String> themeIds) {
        // Selects the IDs of companies linked to any theme in the given group; the IDs go in as
        // bound parameters through params.
        b
                .appendToken("select").appendToken(CursorHelper.qualifyColumn("FIRMEN_THEMEN_REL", "FIRMA_ID"))
                .appendToken("from").appendToken("FIRMEN_THEMEN_REL")
                .appendToken("where").appendToken(CursorHelper.qualifyColumn("FIRMEN_THEMEN_REL", "THEMA_ID"))
                .appendToken("in")
                .appendToken("(")
                .params(themeIds)
                .appendToken(")");
        return b;
    }

    @Override
    public SqlStatement toQuery() {
        // Puts "select" and a count in front of the shared FROM/WHERE clause, giving the number of
        // matching companies.
        return new SqlBuilder("select")
                .count()
                .appendStatement(
                        buildQuery()
                ).build();
    }

    @Override
    protected SqlStatement buildListQuery(final LoadMode mode) {
        return new SqlBuilder("select")
                .appendToken(columnsFor(mode))
                .appendStatement(
                        buildQuery()
                ).build();
    }

    public SqlStatement buildQuery() {
        SqlBuilder b = new SqlBuilder("from")
                .appendToken("FIRMEN")
                .appendToken("where").appendToken(CursorHelper.qualifyColumn("FIRMEN", "PARENT_ID"))
                .appendToken("=").param("-1");

        List<FilterCondition> conditions = this.filterConditions;
        if (conditions != null && conditions.size() > 0) {
            // Each condition contributes its toSql fragment followed by exactly one bound
            // parameter, its pattern, so that fragment must hold exactly one placeholder.
            for (FilterCondition condition : this.filterConditions) {
                b.appendToken("and").appendToken(condition.toSql())
                        .param(condition.getPattern());
            }
        }

        // Example: groups [[t1, t2], [t3]] give ID in (subquery for t1, t2 intersect subquery for
        // t3), so a company needs t1 or t2 and also t3. The size check makes the first
        // iterator.next() safe.
        if (filterGroups != null && filterGroups.size() > 0) {
            Iterator<List<String>> iterator = this.filterGroups.iterator();

            // companies must match at least one theme of every group
            b.appendToken("and").appendToken(CursorHelper.qualifyColumn("FIRMEN", "ID"))
                    .appendToken("in")
                    .appendToken("(");
            appendSubquery(b, iterator.next());
            while (iterator.hasNext()) {
                b.appendToken("intersect");
                appendSubquery(b, iterator.next());
            }
            b.appendToken(")");
        }

        return b.build();
    }

}
