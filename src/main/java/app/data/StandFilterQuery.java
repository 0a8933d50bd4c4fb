/*
 * Lists stands whose ID appears in a subquery on the filter's table. The category names the table,
 * the description names the selected column, and only rows whose subtitle column equals the
 * foreign-key value count. Unlike the list query in StandQuery2, no FLAGS exclusion is applied.
 */
package app.data;

import app.database.CursorHelper;
import app.database.SqlStatement;
import app.model2.LoadMode;
import app.model2.MultiValueItem;

public class StandFilterQuery extends StandQuery2 {

    final MultiValueItem filter;

    public StandFilterQuery(MultiValueItem filter) {
        this.filter = filter;
    }

    @Override
    protected SqlStatement buildListQuery(LoadMode mode) {
        return buildBaseQuery()
                .whereClause()
                .appendToken(CursorHelper.qualifyColumn("STAENDE", "ID"))
                .inOperator()
                .appendToken("(")
                .selectColumn(CursorHelper.qualifyColumn(filter.getCategory(), filter.getDescription()))
                .fromTable(filter.getCategory())
                .whereClause()
                .whereColumnEquals(filter.getCategory(), filter.getSubtitle(), filter.getForeignKeyValue())
                .appendToken(")")
                .build();
    }

}
