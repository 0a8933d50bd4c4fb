/*
 * Lists the jobs of one company, matching JOBS.FIRMA_ID against firmaId and sorting by S_ORDER.
 * Detail loading and row reading come from JobQueryBase.
 */
package app.jobs;

import app.database.CursorHelper;
import app.database.SqlBuilder;
import app.database.SqlStatement;
import app.model2.LoadMode;

public class JobsByFirmaQuery extends JobQueryBase {

    final String firmaId;

    public JobsByFirmaQuery(String firmaId) {
        this.firmaId = firmaId;
    }

    @Override
    protected SqlStatement buildListQuery(LoadMode loadMode) {
        // The columns follow the load mode through getColumns, and firmaId is bound as a
        // parameter.
        SqlBuilder builder = new SqlBuilder()
                .select()
                .appendToken(getColumns(loadMode))
                .from()
                .appendToken("JOBS");

        builder.appendToken("where");
        String colRef = CursorHelper.qualifyColumn("JOBS", "FIRMA_ID");
        builder.appendToken(colRef);
        builder.appendToken("=");
        builder.param(firmaId);

        builder.orderByColumn("JOBS", "S_ORDER");

        return builder.build();
    }
}
