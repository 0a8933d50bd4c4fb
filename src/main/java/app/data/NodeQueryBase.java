/*
 * Shares the KNOTEN column lists, the MapNode reader and the start of every node query among its
 * subclasses. LIST mode selects nodeColumns and reads with fillFromCursor; every other mode also
 * selects NAME and reads with fillFromElementCursor. For this reason columnsFor and readItem must
 * be changed together.
 */
package app.data;

import android.database.Cursor;
import app.database.CursorHelper;
import app.database.SqlBuilder;
import app.model2.CursorRepository;
import app.model2.Item;
import app.model2.LoadMode;

public abstract class NodeQueryBase extends CursorRepository {

    public static final String nodeColumns = CursorHelper.qualifyColumn("KNOTEN", "ID") + "," +
            CursorHelper.qualifyColumn("KNOTEN", "ORIGIN_X") + "," +
            CursorHelper.qualifyColumn("KNOTEN", "ORIGIN_Y") + "," +
            CursorHelper.qualifyColumn("KNOTEN", "X") + "," +
            CursorHelper.qualifyColumn("KNOTEN", "Y") + "," +
            CursorHelper.qualifyColumn("KNOTEN", "ORIGIN_MAP_ID") + "," +
            CursorHelper.qualifyColumn("KNOTEN", "KARTENELEMENT_ID") + "," +
            CursorHelper.qualifyColumn("KNOTEN", "TYPE");

    public static final String nodeColumnsWithName = nodeColumns +
            "," + CursorHelper.qualifyColumn("KNOTEN", "NAME");

    protected NodeQueryBase() {
    }

    @Override
    public Class getEntityClass() {
        return MapNode.class;
    }

    @Override
    protected Item readItem(LoadMode mode, Cursor cursor) {
        return mode == LoadMode.LIST ? new MapNode().fillFromCursor(cursor) :
                new MapNode().fillFromElementCursor(cursor);
    }

    /**
     * The returned builder already ends in WHERE, so each subclass must append at least one
     * condition before calling build.
     */
    protected SqlBuilder baseQuery(LoadMode mode) {
        return new SqlBuilder().selectColumn(columnsFor(mode)).fromTable("KNOTEN")
                .whereClause();
    }

    protected String columnsFor(LoadMode mode) {
        return mode == LoadMode.LIST ? nodeColumns : nodeColumnsWithName;
    }
}
