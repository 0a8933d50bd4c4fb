/*
 * Narrows the press-info list to one company by filtering PRESSEINFOS on FIRMA_ID, sorted by title
 * and then by date. Row reading and the detail query come from PressInfoQuery.
 */
package app.pressinfo;

import app.database.SqlBuilder;
import app.database.SqlStatement;
import app.model2.LoadMode;

public final class PressInfoByCompanyQuery extends PressInfoQuery {
    private String companyId;

    public PressInfoByCompanyQuery(String companyId) {
        this.companyId = companyId;
    }

    @Override
    protected SqlStatement buildListQuery(LoadMode mode) {
        // Any mode other than LIST selects DETAIL_COLUMNS. The sort here is ascending on TITEL,
        // unlike the newest-first order of the base list.
        String cols = mode == LoadMode.LIST ? PressInfoQuery.LIST_COLUMNS : PressInfoQuery.DETAIL_COLUMNS;
        SqlBuilder builder = new SqlBuilder()
                .selectColumn(cols)
                .fromTable("PRESSEINFOS")
                .whereClause()
                .whereColumnEquals("PRESSEINFOS", "FIRMA_ID", companyId)
                .orderByColumns("PRESSEINFOS", new String[]{ "TITEL","DATUMZEIT"});
        return builder.build();
    }

    @Override
    public Class getEntityClass() {
        return PressInfo.class;
    }
}
