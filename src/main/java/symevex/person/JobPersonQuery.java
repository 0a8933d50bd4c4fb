/*
 * Lists the persons linked to one job, with each person's role texts, by handing the job relation
 * table and its columns to the inherited role query.
 */
package symevex.person;

import app.database.SqlStatement;
import app.model2.LoadMode;

public class JobPersonQuery extends PersonQuery {

    final String jobId;

    public JobPersonQuery(String id) {
        super();
        this.jobId = id;
    }

    @Override
    protected SqlStatement buildListQuery(LoadMode mode) {
        String linkTable = "JOBS_PERSONEN_REL";
        String linkColumn = "JOB_ID";
        String personColumn = "PERSON_ID";
        String roleColumn = "ROLLE";
        String orderColumn = "S_ORDER";
        // A person holding several roles in this job yields one row per role.
        return super.buildRoleQuery(mode, jobId, linkTable, linkColumn, personColumn, roleColumn, orderColumn);
    }

}
