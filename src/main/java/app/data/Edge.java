/*
 * Holds one graph edge between two node ids, with a length, read from a KANTEN row by EdgeQuery.
 * Its id serves as id, key and uuid, and the title is always empty.
 */
package app.data;

import android.database.Cursor;
import app.database.CursorHelper;
import app.model2.BaseItem;
import app.model2.Item;

public class Edge extends BaseItem {

    String edgeId;
    String node1Id;
    String node2Id;
    double length;

    public Edge(String id, String node1Id, String node2Id, double length) {
        this.edgeId = id;
        this.length = length;
        this.node1Id = node1Id;
        this.node2Id = node2Id;
    }

    /**
     * Overwrites all four fields from the current cursor row and returns the same instance for
     * chaining. A missing column yields an empty string, or a length of 0.0.
     */
    public Edge fillFromCursor(Cursor cursor) {
        edgeId = CursorHelper.getString(cursor, "ID", "");
        length = CursorHelper.getDouble(cursor, "LENGTH", 0.0d);
        node1Id = CursorHelper.getString(cursor, "KNOTEN_1_ID", "");
        node2Id = CursorHelper.getString(cursor, "KNOTEN_2_ID", "");
        return this;
    }

    public Edge() {
        this("", "", "", 0.d);
    }

    /**
     * Backs copy(), duplicating the four fields into a new edge.
     */
    private Edge(Edge other) {
        this(other.edgeId, other.node1Id, other.node2Id, other.length);
    }

    @Override
    public Item copy() {
        return new Edge(this);
    }

    public String getNode1Id() {
        return node1Id;
    }

    public String getNode2Id() {
        return node2Id;
    }

    public double getLength() {
        return length;
    }

    public void setLength(double v) {
        length = v;
    }

    @Override
    public String getId() {
        return edgeId;
    }

    @Override
    public String getKey() {
        return getId();
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public String getUuid() {
        return getId();
    }
}
