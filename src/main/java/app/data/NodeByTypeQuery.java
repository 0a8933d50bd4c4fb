/*
 * Lists the KNOTEN rows of one TYPE ordered by NAME. It always selects the name columns and reads
 * through fillFromElementCursor, whatever the load mode.
 */
package app.data;

import android.database.Cursor;
import app.database.SqlStatement;
import app.model2.Item;
import app.model2.LoadMode;

public class NodeByTypeQuery extends NodeQueryBase {

    final int type;

    public NodeByTypeQuery(int type) {
        this.type = type;
    }

    @Override
    protected SqlStatement buildListQuery(LoadMode mode) {
        return baseQuery(mode)
                .whereColumnEquals("KNOTEN", "TYPE", Integer.toString(type))
                .orderByColumn("KNOTEN", "NAME")
                .build();
    }

    /**
     * Overridden together with columnsFor so that the reader and the selected columns match in
     * every mode, including LIST.
     */
    @Override
    protected Item readItem(LoadMode mode, Cursor cursor) {
        return new MapNode().fillFromElementCursor(cursor);
    }

    @Override
    protected SqlStatement buildDetailQuery(LoadMode mode, String id) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected String columnsFor(LoadMode mode) {
        return nodeColumnsWithName;
    }

}
