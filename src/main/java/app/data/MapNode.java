/*
 * Models a graph node that also carries map data: the GraphNode x and y, a position posX/posY read
 * from X and Y, and an origin read from ORIGIN_X and ORIGIN_Y that falls back to the position when
 * null. fillFromCursor reads the node columns, and fillFromElementCursor also reads
 * KARTENELEMENT_ID and NAME. NodeQueryBase chooses between the two according to the columns it
 * selects.
 */
package app.data;

import android.database.Cursor;
import app.database.CursorHelper;
import app.graph.GraphNode;
import app.model2.Item;

public class MapNode extends GraphNode implements Item {
    
    String elementId;
    String name;
    Float posX, posY;
    Float originX, originY;
    
    public MapNode(String id, Float x, Float y, int type, String mapId, String elementId) {
        // The graph coordinates start at 0.0 and the position at null; the x and y given here
        // become the origin, not the position.
        super(id, 0.0, 0.0, type, mapId);
        this.elementId = elementId;
        name = "";
        posX = posY = null;
        originX = x;
        originY = y;
    }

    public MapNode fillFromElementCursor(Cursor cursor) {
        fillFromCursor(cursor);
        elementId = CursorHelper.getString(cursor, "KARTENELEMENT_ID", "");
        name      = CursorHelper.getString(cursor, "NAME", "");
        return this;
    }

    /**
     * Leaves the GraphNode x and y unchanged, since only setCoordinates writes them. ORIGIN_X and
     * ORIGIN_Y default to null so that getOriginX and getOriginY can fall back to the position.
     */
    public MapNode fillFromCursor(Cursor cursor) {
        id = CursorHelper.getString(cursor, "ID", "");
        mapId = CursorHelper.getString(cursor, "ORIGIN_MAP_ID", "");
        type = CursorHelper.getInteger(cursor, "TYPE", 0);
        posX      = CursorHelper.getFloat(cursor, "X", 0.0F);
        posY      = CursorHelper.getFloat(cursor, "Y", 0.0F);
        originX  = CursorHelper.getFloat(cursor, "ORIGIN_X", null);
        originY  = CursorHelper.getFloat(cursor, "ORIGIN_Y", null);
        return this;
    }

    public void setCoordinates(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public void setPosition(float x, float y) {
        posX = x;
        posY = y;
    }

    public MapNode() {
        this("", 0.0F, 0.0F, -1, "", "");
    }

    protected MapNode(MapNode other) {
        id     = other.id;
        mapId = other.mapId;
        x = other.x;
        y = other.y;
        elementId = other.elementId;
        name      = other.name;
        originX = other.originX;
        originY = other.originY;
        type = other.type;
        posX = other.posX;
        posY = other.posY;
    }

    @Override
    public String getKey() {
        return getId();
    }

    @Override
    public String getTitle() {
        return name;
    }

    public Item copy() {
        return new MapNode(this);
    }

    public String getElementId() {
        return elementId;
    }

    @Override
    public String getUuid() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Float getPosX() {
        return posX;
    }

    public Float getPosY() {
        return posY;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    public Float getOriginX() {
        // With originX null and posX 3.5 the result is 3.5; with both null it is null.
        return originX == null ? posX : originX;
    }

    public Float getOriginY() {
        return originY == null ? posY : originY;
    }

    public void setName(String name) {
        this.name = name;
    }
}
