/*
 * Lists the persons linked to one company, with each person's role texts, by handing the company
 * relation table and its columns to the inherited role query.
 */
package symevex.person;

import app.database.SqlStatement;
import app.model2.LoadMode;

public class CompanyPersonQuery extends PersonQuery {

    final String companyId;

    public CompanyPersonQuery(String id) {
        super();
        this.companyId = id;
    }

    @Override
    protected SqlStatement buildListQuery(LoadMode mode) {
        String linkTable = "FIRMEN_PERSONEN_REL";
        String linkColumn = "FIRMA_ID";
        String personColumn = "PERSON_ID";
        String roleColumn = "ROLLE";
        String orderColumn = "S_ORDER";
        // A person with several roles at this company yields one row per role.
        return super.buildRoleQuery(mode, companyId, linkTable, linkColumn, personColumn, roleColumn, orderColumn);
    }

}
