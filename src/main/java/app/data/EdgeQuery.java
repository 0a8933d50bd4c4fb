/*
 * Loads edges from the KANTEN table for CursorRepository. The list query returns every row, the
 * detail query returns the row whose ID equals the given id, and each cursor row becomes a new
 * Edge through fillFromCursor.
 */
package app.data;

import android.database.Cursor;
import app.database.SqlBuilder;
import app.database.SqlStatement;
import app.model2.CursorRepository;
import app.model2.Item;
import app.model2.LoadMode;

public class EdgeQuery extends CursorRepository {

    @Override
    protected SqlStatement buildListQuery(LoadMode mode) {
        return new SqlBuilder().selectColumn("*").fromTable("KANTEN").build();
    }

    @Override
    protected SqlStatement buildDetailQuery(LoadMode mode, String id) {
        return new SqlBuilder().selectColumn("*").fromTable("KANTEN")
                .whereClause().whereColumnEquals("KANTEN", "ID", id).build();
    }

    @Override
    public Class getEntityClass() {
        return Edge.class;
    }

    @Override
    protected Item readItem(LoadMode mode, Cursor cursor) {
        return new Edge().fillFromCursor(cursor);
    }
}
