/*
 * Builds product queries from free filter conditions and from groups of theme ids. A product must
 * match every filter and belong to at least one theme of each group. buildQuery produces the
 * shared from/where part; toQuery wraps it in a count, and buildListQuery puts the selected
 * columns in front of it.
 */
package app.query;

import app.database.CursorHelper;
import app.database.SqlBuilder;
import app.database.SqlStatement;
import app.model2.FilterCondition;
import app.model2.LoadMode;
import app.model2.QueryProvider;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class MultiThemeQuery extends BaseProductQuery implements QueryProvider {

    /**
     * Each list is one group: groups combine by intersection, and the ids within a group combine
     * by IN.
     */
    final Collection<List<String>> themeGroups;
    final List<FilterCondition> filters;

    public MultiThemeQuery(Collection<List<String>> themeGroups, List<FilterCondition> filters) {
        this.themeGroups = themeGroups;
        this.filters = filters;
    }

    private SqlBuilder appendThemeGroup(SqlBuilder query, List<String> group) {
        // Yields the ids of products linked to any theme in the group, with the group's ids bound
        // as parameters.
        query.appendToken("select")
                .appendToken(CursorHelper.qualifyColumn("PRODUKTE_THEMEN_REL", "PRODUKT_ID"))
                .appendToken("from").appendToken("PRODUKTE_THEMEN_REL").appendToken("where")
                .appendToken(CursorHelper.qualifyColumn("PRODUKTE_THEMEN_REL", "THEMA_ID"))
                .appendToken("in").appendToken("(").params(group).appendToken(")");
        return query;
    }

    @Override
    public SqlStatement toQuery() {
        // Counts the rows matched by buildQuery, so the count sees the same filters and groups as
        // the list.
        return new SqlBuilder("select").count()
                .appendStatement(buildQuery())
                .build();
    }

    @Override
    protected SqlStatement buildListQuery(LoadMode mode) {
        return new SqlBuilder("select").appendToken(selectColumns(mode))
                .appendStatement(buildQuery())
                .build();
    }


    public SqlStatement buildQuery() {
        // Starts at the from clause, so the same tail serves both the count and the column select.
        SqlBuilder query = new SqlBuilder("from").appendToken(tableName());
        if (filters != null && filters.size() > 0) {
            for (int i = 0; i < filters.size(); i++) {
                FilterCondition filterCondition = filters.get(i);
                // First filter starts the where clause
                query.appendToken(i == 0 ? "where" : "and");
                query.appendToken(filterCondition.toSql())
                        .param(filterCondition.getPattern());

            }
        }
        if (themeGroups != null && themeGroups.size() > 0) {
            Iterator<List<String>> it = themeGroups.iterator();
            // Theme groups are intersected: a product must match every group
            query.appendToken(filters == null || filters.isEmpty() ? "where" : "and")
                    .appendToken(CursorHelper.qualifyColumn(tableName(), "ID"))
                    .appendToken("in").appendToken("(");
            appendThemeGroup(query, it.next());
            while (it.hasNext()) {
                query.appendToken("intersect");
                appendThemeGroup(query, it.next());
            }
            query.appendToken(")");
        }
        return query.build();
    }
}
