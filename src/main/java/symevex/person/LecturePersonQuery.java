/*
 * Lists the persons linked to one lecture, with each person's role texts, by handing the lecture
 * relation table and its columns to the inherited role query.
 */
package symevex.person;

import app.database.SqlStatement;
import app.model2.LoadMode;

public class LecturePersonQuery extends PersonQuery {

    final String lectureId;

    public LecturePersonQuery(String id) {
        super();
        this.lectureId = id;
    }

    @Override
    protected SqlStatement buildListQuery(LoadMode mode) {
        String linkTable = "VORTRAEGE_PERSONEN_REL";
        String linkColumn = "VORTRAG_ID";
        String personColumn = "PERSON_ID";
        String roleColumn = "ROLLE";
        String orderColumn = "S_ORDER";
        // A speaker holding several roles in this lecture yields one row per role, ordered by role
        // first.
        return super.buildRoleQuery(mode, lectureId, linkTable, linkColumn, personColumn, roleColumn, orderColumn);
    }

}
