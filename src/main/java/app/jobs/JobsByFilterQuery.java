/*
 * Counts or lists the jobs that pass every filter condition and belong to every given topic group.
 * buildSubquery produces the shared from-and-where part. toQuery puts a count in front of it, and
 * buildListQuery puts the columns for the load mode in front, so both always agree on which rows
 * match.
 */
package app.jobs;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import app.database.CursorHelper;
import app.database.SqlBuilder;
import app.database.SqlStatement;
import app.model2.FilterCondition;
import app.model2.LoadMode;
import app.model2.QueryProvider;

public final class JobsByFilterQuery extends JobQueryBase implements QueryProvider {

    /**
     * Each inner list is one group of THEMA_ID values, and a job must match at least one value
     * from every group.
     */
    final Collection<List<String>> themaIdLists;
    final List<FilterCondition> filters;

    public JobsByFilterQuery(Collection<List<String>> themaIdLists, List<FilterCondition> filters) {
        this.themaIdLists = themaIdLists;
        this.filters = filters;
    }

    private SqlBuilder addThemaIds(SqlBuilder builder, List<String> themaIds) {

        builder.appendToken("select");
        String lhs = CursorHelper.qualifyColumn("JOBS_THEMEN_REL", "JOB_ID");
        builder.appendToken(lhs);

        builder.appendToken("from");
        builder.appendToken("JOBS_THEMEN_REL");

        builder.appendToken("where");
        lhs = CursorHelper.qualifyColumn("JOBS_THEMEN_REL", "THEMA_ID");
        builder.appendToken(lhs);

        builder.appendToken("in");
        builder.appendToken("(");
        // The IDs go through params rather than into the SQL text.
        builder.params(themaIds);
        builder.appendToken(")");

        return builder;
    }

    @Override
    public SqlStatement toQuery() {
        SqlBuilder builder = new SqlBuilder("select");

        builder.count();
        builder.appendStatement(buildSubquery());

        return builder.build();
    }

    @Override
    protected SqlStatement buildListQuery(LoadMode loadMode) {
        SqlBuilder builder = new SqlBuilder("select");

        builder.appendToken(getColumns(loadMode));
        builder.appendStatement(buildSubquery());

        return builder.build();
    }

    public SqlStatement buildSubquery() {
        SqlBuilder builder = new SqlBuilder("from")
                .appendToken("JOBS");

        if (filters != null && filters.size() > 0) {

            // add the filter conditions
            for (int i = 0; i < filters.size(); i++) {
                FilterCondition filter = filters.get(i);

                // The first condition opens the where clause and later ones are joined with and.
                // Each condition adds its SQL fragment followed by its pattern as one bound
                // parameter.
                builder.appendToken(i == 0 ? "where" : "and");

                builder.appendToken(filter.toSql());

                builder.param(filter.getPattern());
            }
        }

        if (themaIdLists != null && themaIdLists.size() > 0) {

            Iterator<List<String>> it = themaIdLists.iterator();

            // Continues the where clause opened by the filter loop, or opens it when no filters
            // were added, using the same null-or-empty test as that loop.
            builder.appendToken(filters == null || filters.isEmpty() ? "where" : "and");

            String lhs = CursorHelper.qualifyColumn("JOBS", "ID");
            builder.appendToken(lhs);

            builder.appendToken("in");
            builder.appendToken("(");
            List<String> firstThemaIds = it.next();
            addThemaIds(builder, firstThemaIds);
            // The groups are combined with intersect, so a job must appear in every group's
            // subquery. With groups [a, b] and [c], the clause reads JOBS.ID in (select JOB_ID ...
            // in (a, b) intersect select JOB_ID ... in (c)).
            while (it.hasNext()) {

                builder.appendToken("intersect");
                addThemaIds(builder, it.next());
            }
            builder.appendToken(")");
        }

        return builder.build();
    }
}
