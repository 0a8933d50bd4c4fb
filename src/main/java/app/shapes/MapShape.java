/*
 * Adds a free text tag to MapArea, plus a setter for the inherited closed field. The id and
 * outline points go straight to the MapArea constructor.
 */
package app.shapes;

import android.graphics.PointF;

import map.model.MapArea;

/**
 * The drawable outline of a map element (KARTENELEMENTE), in the pixels of the map it is shown on;
 * the tag holds the element TYPE.
 */
public class MapShape extends MapArea {

    /**
     * Null until setTag is called; the constructor does not set it.
     */
    private String tag;

    public MapShape(String id, PointF[] points) {
        super(id, points);
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * An open shape (a line through reprojected points) is drawn without the closing edge.
     */
    public void setClosed(boolean closed) {
        this.closed = closed;
    }
}
