/*
 * Holds a map or hall level from KARTEN, with edge coordinates that feed a lazily built Bounds, a
 * parent id that marks top-level entries, and a set of FLAGS bits. fillFromCursor must fill the
 * edges before getPolygon is first called. The Bounds built then is kept, and later edge changes
 * do not reach it.
 */
package app.data;

import android.database.Cursor;
import app.database.CursorHelper;
import app.model2.BaseItem;
import app.model2.Item;
import geo.Bounds;

/**
 * A map or hall level read from KARTEN. Every field starts non-null, so missing columns leave empty strings
 * and zeros.
 */
public class Stand extends BaseItem {

    String splashId = "", bannerId = "", bannerUrl = "";
    Double east = 0.0, west = 0.0, south = 0.0, north = 0.0, rotation = 0.0;
    Float  height = (float) 0.0, width = (float) 0.0;
    String name = "", parentElementId = "", parentId = "";
    Bounds polygon = null;
    float floor = 0.0f;
    protected Integer flags = 0;
    String mapFile = "";

    public Stand() {
    }

    /**
     * Copies every field; the cached bounds are rebuilt on demand.
     */
    private Stand(Stand other) {
        super(other);
        splashId = other.splashId;
        bannerId = other.bannerId;
        bannerUrl = other.bannerUrl;
        east = other.east;
        west = other.west;
        south = other.south;
        north = other.north;
        rotation = other.rotation;
        height = other.height;
        width = other.width;
        name = other.name;
        parentElementId = other.parentElementId;
        parentId = other.parentId;
        floor = other.floor;
        flags = other.flags;
        mapFile = other.mapFile;
    }

    @Override
    public Item copy() {
        return new Stand(this);
    }

    /**
     * LAGEPLANVERWEIS: the base name of the plan's tile images (MapTiles/&lt;name&gt;-1000-x-y.png).
     */
    public String getMapFile() {
        return mapFile;
    }

    /**
     * Returns the part before the first '|': "A|B|C" gives "A". A value without '|' is returned
     * whole, and the empty default stays empty.
     */
    public String getBaseParentElementId() {
        int pos = parentElementId.indexOf('|');
        if (pos < 0) {
            return parentElementId;
        }
        return parentElementId.substring(0, pos);
    }

    public Bounds getPolygon() {
        if (polygon == null) {
            // The array order is north, east, south, west, rotation. The first call caches the
            // result, so later calls return the same Bounds.
            polygon = new Bounds(new double[] {
                getNorth(),
                getEast(),
                getSouth(),
                getWest(),
                getRotation()
            });
        }
        return polygon;
    }

    public boolean hasBounds() {
        // A coordinate that is exactly 0.0 counts as missing, including the defaults left when a
        // column is absent. A single zero edge is enough to return false.
        return (getNorth() != 0.0 && getEast() != 0.0 && getSouth() != 0.0 && getWest() != 0.0);
    }

    public Stand fillFromCursor(Cursor cursor) {
        // Overwrites every field except polygon on this instance and returns it. FLOOR, H and W
        // are read as floats, and the edges and ROTATION as doubles.
        itemId        = CursorHelper.getString(cursor, "ID", "");
        splashId    = CursorHelper.getString(cursor, "SPLASH_ID", "");
        bannerId    = CursorHelper.getString(cursor, "BANNER_ID", "");
        bannerUrl   = CursorHelper.getString(cursor, "BANNER_URL", "");
        east         = CursorHelper.getDouble(cursor, "EAST", 0.0);
        west         = CursorHelper.getDouble(cursor, "WEST", 0.0);
        south        = CursorHelper.getDouble(cursor, "SOUTH", 0.0);
        north        = CursorHelper.getDouble(cursor, "NORTH", 0.0);
        rotation    = CursorHelper.getDouble(cursor, "ROTATION", 0.0);
        floor        = CursorHelper.getFloat(cursor, "FLOOR", 0.0F);
        height      = CursorHelper.getFloat(cursor, "H", 0.0F);
        width       = CursorHelper.getFloat(cursor, "W", 0.0F);
        name        = CursorHelper.getString(cursor, "NAME", "");
        parentElementId = CursorHelper.getString(cursor, "PARENT_ELEMENT_ID", "");
        parentId = CursorHelper.getString(cursor, "PARENT_ID", "");
        flags = CursorHelper.getInteger(cursor, "FLAGS", 0);
        mapFile = CursorHelper.getString(cursor, "LAGEPLANVERWEIS", "");
        return this;
    }

    public String getBannerId() {
        return bannerId;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public Double getEast() {
        return east;
    }

    public float getFloor() {
        return floor;
    }

    public Float getHeight() {
        return height;
    }

    public String getName() {
        return name;
    }

    public Double getNorth() {
        return north;
    }

    public String getParentElementId() {
        return parentElementId;
    }

    public String getParentId() {
        return parentId;
    }

    public Double getRotation() {
        return rotation;
    }

    public Double getSouth() {
        return south;
    }

    public String getSplashId() {
        return splashId;
    }

    public Double getWest() {
        return west;
    }

    public Float getWidth() {
        return width;
    }

    public boolean isFlagSet() {
        // Tests the bit with value 2 in FLAGS.
        return hasFlag(2);
    }

    public boolean hasFlag(int flag) {
        // True when any bit is shared: flags 6 with flag 2 gives true, and with flag 9 gives
        // false. Flag 0 always gives false.
        return (flag & flags) != 0;
    }

    public boolean isTopLevel() {
        // Only the exact string "-1" counts, so the empty default gives false.
        return "-1".equals(getParentId());
    }

    @Override
    public String getTitle() {
        return name;
    }
}
