/*
 * Counts or lists the jobs linked to one topic through the JOBS_THEMEN_REL table. buildSubquery
 * holds the shared from, where and order part, which keeps only JOBS.ID values found as JOB_ID
 * with THEMA_ID equal to the bound themaId. toQuery puts a count in front of it, and
 * buildListQuery puts the columns for the load mode in front.
 */
package app.jobs;

import app.database.CursorHelper;
import app.database.SqlBuilder;
import app.database.SqlStatement;
import app.model2.LoadMode;
import app.model2.QueryProvider;

public class JobsByThemaQuery extends JobQueryBase implements QueryProvider {

    final String themaId;

    public JobsByThemaQuery(String themaId) {
        this.themaId = themaId;
    }

    private SqlStatement buildSubquery() {

        SqlBuilder builder = new SqlBuilder("from")
                .appendToken("JOBS");

        builder.appendToken("where");
        String colRef = CursorHelper.qualifyColumn("JOBS", "ID");
        builder.appendToken(colRef);

        builder.appendToken("in");
        builder.appendRaw("(");
        // The inner select comes from addThemaFilter, which is protected so a subclass can
        // override how the matching job IDs are chosen.
        addThemaFilter(builder);
        builder.appendRaw(")");

        builder.appendToken("order by");
        builder.appendToken(CursorHelper.qualifyColumn("JOBS", "S_ORDER"));

        return builder.build();
    }

    @Override
    public SqlStatement toQuery() {

        // Selects count(*) under the column name count, followed by the shared subquery.
        SqlBuilder builder = new SqlBuilder("select")
                .appendToken("count").appendToken("(*) as count ")
                .appendStatement(buildSubquery());

        return builder.build();
    }

    @Override
    protected SqlStatement buildListQuery(LoadMode loadMode) {

        SqlBuilder builder = new SqlBuilder("select")
                .appendToken(getColumns(loadMode))
                .appendStatement(buildSubquery());

        return builder.build();
    }

    protected SqlBuilder addThemaFilter(SqlBuilder builder) {
        builder.appendRaw("select");
        String colRef = CursorHelper.qualifyColumn("JOBS_THEMEN_REL", "JOB_ID");
        builder.appendToken(colRef);

        builder.appendToken("from");

        builder.appendToken("JOBS_THEMEN_REL");
        builder.appendToken("where");
        colRef = CursorHelper.qualifyColumn("JOBS_THEMEN_REL", "THEMA_ID");
        builder.appendToken(colRef);
        builder.appendToken("=");
        builder.param(themaId);
        return builder;
    }
}
