/*
 * Builds list and count queries over VORTRAEGE that share one where clause. Every FilterCondition
 * must match, and for each id set a talk must carry at least one theme from that set. The sets are
 * combined with SQL intersect inside one ID in subselect. The ordering from appendOrder ends the
 * clause, so the count query carries it too.
 */
package app.lecture;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import app.database.CursorHelper;
import app.database.SqlBuilder;
import app.database.SqlStatement;
import app.model2.FilterCondition;
import app.model2.LoadMode;
import app.model2.QueryProvider;

public final class TalksIntersectQuery extends TalkProvider implements QueryProvider {
    final Collection<List<String>> filterSets;
    final List<FilterCondition> filters;

    public TalksIntersectQuery(Collection<List<String>> filterSets, List<FilterCondition> filters) {
        this.filterSets = filterSets;
        this.filters = filters;
    }

    /**
     * Each set becomes a subselect of the talk ids linked to any theme in ids.
     */
    private SqlBuilder appendSetClause(SqlBuilder sb, List<String> ids) {
        sb.appendToken("select")
                .appendToken(CursorHelper.qualifyColumn("VORTRAEGE_THEMEN_REL", "VORTRAG_ID"))
                .appendToken("from")
                .appendToken("VORTRAEGE_THEMEN_REL")
                .appendToken("where")
                .appendToken(CursorHelper.qualifyColumn("VORTRAEGE_THEMEN_REL", "THEMA_ID"))
                .appendToken("in")
                .appendToken("(")
                .params(ids)
                .appendToken(")");

        return sb;
    }

    @Override
    public SqlStatement toQuery() {
        SqlBuilder builder = new SqlBuilder("select").count()
                .appendToken("from").appendToken("VORTRAEGE");
        builder.appendStatement(buildWhereClause());
        return builder.build();
    }

    @Override
    protected SqlStatement buildListQuery(LoadMode mode) {
        SqlBuilder builder = new SqlBuilder("select")
                .appendToken(getColumns(mode))
                .appendToken("from")
                .appendToken("VORTRAEGE");
        builder.appendStatement(buildWhereClause());
        return builder.build();
    }

    public SqlStatement buildWhereClause() {
        SqlBuilder builder = new SqlBuilder();
        // filters must not be null; each condition adds its SQL text followed by its pattern as a
        // parameter, the first opening with where and the rest with and.
        if (!filters.isEmpty()) {
            for (int i = 0; i < filters.size(); i++) {
                FilterCondition filter = filters.get(i);
                builder.appendToken(i == 0 ? "where" : "and")
                        .appendToken(filter.toSql())
                        .param(filter.getPattern());
            }
        }
        if (filterSets != null && filterSets.size() > 0) {
            Iterator<List<String>> setIterator = filterSets.iterator();
            builder.appendToken(!filters.isEmpty() ? "and" : "where")
                    // inner subselect
                    .appendToken(CursorHelper.qualifyColumn("VORTRAEGE", "ID"))
                    .appendToken("in")
                    .appendToken("(");
            // For sets [a, b] and [c] the clause reads ID in (talks with a or b intersect talks
            // with c), keeping talks tagged c and also a or b.
            appendSetClause(builder, setIterator.next());
            while (setIterator.hasNext()) {
                builder.appendToken("intersect");
                appendSetClause(builder, setIterator.next());
            }
            builder.appendToken(")");
        }
        return appendOrder(builder).build();
    }
}
