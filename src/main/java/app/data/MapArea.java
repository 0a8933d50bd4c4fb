/*
 * Models one map element read from a KARTENELEMENTE row, keeping its outline as a flat array of
 * alternating x and y values, and turns that outline into a MapShape tagged with the element type.
 * fillFromCursor must run before createShape or createShapeForStand, since both read the coords it
 * builds and the default coords array is empty. ElementTypes and the type checks at the end sort
 * elements by their numeric TYPE.
 */
package app.data;

import android.database.Cursor;
import android.graphics.PointF;
import android.text.TextUtils;
import app.database.CursorHelper;
import app.model2.BaseItem;
import app.model2.Item;
import app.model2.LoadMode;
import app.shapes.MapShape;
import app.util.GeoMath;

import java.util.ArrayList;
import java.util.List;

public class MapArea extends BaseItem {

    /**
     * The predicates overlap: isRampOrStairType accepts 97, 95, 94 and 93, isLevelChangeType adds
     * 99, and isWalkableType adds 98 as well. For example, isWalkableType(94) reaches true through
     * isRampOrStairType and then isVerticalType.
     */
    public static final class ElementTypes {
        /**
         * Returns true for type 98, elevator types and ramp or stair types.
         */
        public static boolean isWalkableType(int type) {
            return type == 98 || isElevatorType(type) || isRampOrStairType(type);
        }

        public static boolean isVerticalType(int type) {
            return type == 95 || type == 94;
        }

        public static boolean isLevelChangeType(int type) {
            return isElevatorType(type) || isRampOrStairType(type);
        }

        public static boolean isElevatorType(int type) {
            return type == 99;
        }

        public static boolean isStairsType(int type) {
            return type == 93;
        }

        public static boolean isRampOrStairType(int type) {
            return type == 97 || isVerticalType(type) || isStairsType(type);
        }

    }

    String bgColor = "", fgColor = "", standId = "";
    int type = -1;
    float width = 0.0F, height = 0.0F, posX = 0.0F, posY = 0.0F;
    float[] coords = new float[0];
    MapShape shape = null;

    public MapArea() {
    }

    /**
     * Copies every field; the shape is shared.
     */
    private MapArea(MapArea other) {
        super(other);
        bgColor = other.bgColor;
        fgColor = other.fgColor;
        standId = other.standId;
        type = other.type;
        width = other.width;
        height = other.height;
        posX = other.posX;
        posY = other.posY;
        // The coords array is shared by reference as well, so writing into the array returned by
        // getCoords() of one copy changes the other.
        coords = other.coords;
        shape = other.shape;
    }

    @Override
    public Item copy() {
        return new MapArea(this);
    }

    /**
     * Splits a pipe-separated list into floats; the pipe is escaped because split takes a regex.
     * An empty or null string gives null, and a value that is not a number makes Float.valueOf
     * throw NumberFormatException.
     */
    private float[] parseFloats(String data) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }

        String[] values = data.split("\\|");

        if (values != null && values.length > 0 ) {
            float[] result = new float[values.length];

            for (int i = 0; i < values.length; i++) {
                result[i] = Float.valueOf(values[i]);
            }
            return result;
        }
        return null;
    }

    public MapShape createShape() {
        List<PointF> points = new ArrayList<>();
        float[] coords = getCoords();

        // The first pair is read unconditionally, so coords needs at least two values.
        // fillFromCursor always leaves an even count of at least two, which keeps coords[i + 1] in
        // range.
        points.add(new PointF(coords[0], coords[1]));

        for (int i = 2; i < coords.length; i += 2) {
            points.add(new PointF(coords[i], coords[i + 1]));
        }

        shape = new MapShape(getId(), points.toArray(new PointF[points.size()]));
        shape.setTag(Integer.toString(type));
        return shape;
    }

    public MapShape createShapeForStand(Stand target) {
        List<PointF> points = new ArrayList<>();
        float[] coords = getCoords();
        // The source stand is the one named by KARTEN_ID. When it differs from target and either
        // stand lacks bounds, null is returned and the stored shape is left unchanged. When both
        // ids match, the points are converted even without bounds.
        Stand source = (Stand) new MapQuery().loadItem(LoadMode.LIST, standId);

        if (!source.getId().equals(target.getId())) {
            if (!source.hasBounds() || !target.hasBounds()) {
                return null;
            }
        }

        points.add(GeoMath.convertScreenPoint(coords[0], coords[1], source, target));

        for (int i = 2; i < coords.length; i += 2) {
            points.add(GeoMath.convertScreenPoint(coords[i], coords[i + 1], source, target));
        }

        shape = new MapShape(getId(), points.toArray(new PointF[points.size()]));
        // Unlike createShape, this marks the converted outline as open.
        shape.setClosed(false);
        shape.setTag(Integer.toString(type));
        return shape;
    }

    public MapArea fillFromCursor(Cursor cursor) {
        itemId  = CursorHelper.getString(cursor, "ID", "");
        bgColor = CursorHelper.getString(cursor, "BGCOLOR", "");
        fgColor = CursorHelper.getString(cursor, "FGCOLOR", "");
        standId = CursorHelper.getString(cursor, "KARTEN_ID", "");
        type    = CursorHelper.getInteger(cursor, "TYPE", -1);
        width   = CursorHelper.getFloat(cursor, "W", 0.0F);
        // A zero width or height is raised to 1, so the fallback rectangle below keeps some
        // extent.
        if (width == 0.0F) width = 1.0F;
        height  = CursorHelper.getFloat(cursor, "H", 0.0F);
        if (height == 0.0F) height = 1.0F;
        posX    = CursorHelper.getFloat(cursor, "X", 0.0F);
        posY    = CursorHelper.getFloat(cursor, "Y", 0.0F);
        float[] xCoords = parseFloats(CursorHelper.getString(cursor, "XCOORDS", ""));
        float[] yCoords = parseFloats(CursorHelper.getString(cursor, "YCOORDS", ""));

        // With both coordinate lists present, x and y are interleaved: XCOORDS "1|2" and YCOORDS
        // "3|4" give [1, 3, 2, 4]. The loop runs by the x count, so YCOORDS needs at least as many
        // values.
        if (xCoords != null && yCoords != null) {
            coords = new float[xCoords.length * 2];

            for (int i = 0, c = 0; i < coords.length; i += 2, c++) {
                coords[i] = xCoords[c];
                coords[i + 1] = yCoords[c];
            }
        } else {
            // Otherwise the box from X, Y, W and H is traced with its start repeated at the end.
            // X=10, Y=20, W=0, H=5 becomes width 1 and points (10,20), (11,20), (11,25), (10,25),
            // (10,20).
            coords = new float[] {
                    posX, posY,
                    posX + width, posY,
                    posX + width, posY + height,
                    posX, posY + height,
                    posX, posY
            };
        }
        return this;
    }

    public static boolean isCustomType(int type) {
        return type >= 10000;
    }

    public MapShape getShape() {
        return shape;
    }

    public float getHeight() {
        return height;
    }

    public String getStandId() {
        return standId;
    }

    public float[] getCoords() {
        return coords;
    }

    public int getType() {
        return type;
    }

    public float getWidth() {
        return width;
    }

    public float getPosX() {
        return posX;
    }

    public float getPosY() {
        return posY;
    }

    /**
     * True for each type isLevelChangeType accepts: 99, 97, 95, 94 and 93.
     */
    public boolean isBarrierType() {
        return ElementTypes.isLevelChangeType(getType());
    }

    public boolean hasCustomType() {
        return isCustomType(getType());
    }

    @Override
    public String getTitle() {
        return "";
    }
}
