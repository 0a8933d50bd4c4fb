/*
 * Lists the STAENDE rows whose ID belongs to a company favourite found by
 * MapElementQuery.appendCompanyStands, reading each row into a Stand2 through readFromCursor.
 * Detail loading is unsupported and throws.
 */
package app.data;

import android.database.Cursor;
import app.database.CursorHelper;
import app.database.SqlBuilder;
import app.database.SqlStatement;
import app.model2.CursorRepository;
import app.model2.Item;
import app.model2.LoadMode;

public class StandQuery extends CursorRepository {

    @Override
    public Class getEntityClass() {
        return Stand2.class;
    }

    @Override
    protected Item readItem(LoadMode mode, Cursor cursor) {
        return new Stand2().readFromCursor(cursor);
    }

    @Override
    protected SqlStatement buildDetailQuery(LoadMode mode, String id) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected SqlStatement buildListQuery(LoadMode mode) {
        // The IN parenthesis opened here is closed by the token appended after
        // appendCompanyStands, which balances only its own subquery.
        SqlBuilder qb = new SqlBuilder()
                .selectColumn("*")
                .fromTable("STAENDE")
                .whereClause()
                .appendToken(CursorHelper.qualifyColumn("STAENDE", "ID")).inOperator().appendToken("(");
        return MapElementQuery.appendCompanyStands(qb).appendToken(")").build();
    }
}
