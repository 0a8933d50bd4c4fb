/*
 * Builds SELECT * queries on STAENDE and reads each row as a Stand2; subclasses reuse
 * buildBaseQuery and add their own WHERE conditions.
 */
package app.data;

import android.database.Cursor;

import app.database.SqlBuilder;
import app.database.SqlStatement;
import app.model2.Item;
import app.model2.LoadMode;
import app.roundtrip.SelectableBase;

public class StandQuery2 extends SelectableBase {

    @Override
    public Class getEntityClass() {
        return Stand2.class;
    }

    @Override
    protected Item readItem(LoadMode mode, Cursor cursor) {
        return new Stand2().readFromCursor(cursor);
    }

    @Override
    protected SqlStatement buildListQuery(LoadMode mode) {
        SqlBuilder builder = buildBaseQuery();

        // When getFlag() is true, only stands whose FLAGS is NULL or has bit 1 clear are kept; for
        // example FLAGS 4 stays and FLAGS 5 is dropped.
        if (getFlag()) {
            builder.whereClause()
                    .whereIsNull("STAENDE", "FLAGS")
                    .or()
                    .whereBitClear("STAENDE", "FLAGS", 1);
        }

        return builder.build();

    }

    @Override
    protected SqlStatement buildDetailQuery(LoadMode mode, String id) {
        return buildBaseQuery()
                .whereClause()
                .whereColumnEquals("STAENDE", "ID", id)
                .build();
    }

    /**
     * Returns the query without any WHERE clause, so each caller must start one with whereClause
     * before adding conditions.
     */
    SqlBuilder buildBaseQuery() {
        return new SqlBuilder()
                .selectColumn("*")
                .fromTable("STAENDE");
    }


}
