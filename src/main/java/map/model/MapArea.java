package map.model;

import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import map.tiles.Anchor;

/**
 * An area on a map image (a polygon in image pixels) that the map view can outline, hit-test and
 * mark with a pin and a label.
 */
public class MapArea {

    public enum AnimationType {
        ANIMATION_TYPE_NONE, ANIMATION_TYPE_BLINK, ANIMATION_TYPE_BOUNCE
    }

    private final String id;
    private final PointF[] points;
    protected boolean closed = true;
    private String label;
    private boolean markerVisible = true;
    private boolean outlineVisible = true;
    private Bitmap markerBitmap;
    private Anchor anchor;
    private float markerWidth = 64f;
    private float strokeWidth = 3f;
    private AnimationType animationType = AnimationType.ANIMATION_TYPE_NONE;

    public MapArea(String id, PointF[] points) {
        this.id = id;
        this.points = points;
    }

    public String getId() {
        return id;
    }

    public PointF[] getPoints() {
        return points;
    }

    /**
     * The outline through all points, closed back to the first unless the area is open.
     */
    public Path getPath() {
        Path path = new Path();
        if (points.length > 0) {
            path.moveTo(points[0].x, points[0].y);
            for (int i = 1; i < points.length; i++) {
                path.lineTo(points[i].x, points[i].y);
            }
            if (closed) {
                path.close();
            }
        }
        return path;
    }

    /**
     * Even-odd ray test against the polygon (always taken as closed for hit tests).
     */
    public boolean contains(PointF point) {
        boolean inside = false;
        for (int i = 0, j = points.length - 1; i < points.length; j = i++) {
            PointF a = points[i];
            PointF b = points[j];
            if ((a.y > point.y) != (b.y > point.y)
                    && point.x < (b.x - a.x) * (point.y - a.y) / (b.y - a.y) + a.x) {
                inside = !inside;
            }
        }
        return inside;
    }

    public RectF getBounds() {
        RectF rect = new RectF();
        if (points.length > 0) {
            rect.set(points[0].x, points[0].y, points[0].x, points[0].y);
            for (PointF p : points) {
                rect.union(p.x, p.y);
            }
        }
        return rect;
    }

    public PointF getCenter() {
        RectF rect = getBounds();
        return new PointF(rect.centerX(), rect.centerY());
    }

    /**
     * The pin stands on the centre of the area.
     */
    public PointF getMarkerPosition() {
        return getCenter();
    }

    public boolean isMarkerVisible() {
        return markerVisible;
    }

    public void setMarkerVisible(boolean markerVisible) {
        this.markerVisible = markerVisible;
    }

    public boolean isOutlineVisible() {
        return outlineVisible;
    }

    public void setOutlineVisible(boolean outlineVisible) {
        this.outlineVisible = outlineVisible;
    }

    /**
     * Null means the drawable's default marker.
     */
    public Bitmap getMarkerBitmap() {
        return markerBitmap;
    }

    public void setMarkerBitmap(Bitmap markerBitmap) {
        this.markerBitmap = markerBitmap;
    }

    /**
     * Null means the drawable's anchor.
     */
    public Anchor getAnchor() {
        return anchor;
    }

    public void setAnchor(Anchor anchor) {
        this.anchor = anchor;
    }

    /**
     * Marker width in screen pixels.
     */
    public float getMarkerWidth() {
        return markerWidth;
    }

    public void setMarkerWidth(float markerWidth) {
        this.markerWidth = markerWidth;
    }

    /**
     * The marker keeps its screen size at every zoom: the zoom factor is clamped to 1.
     */
    public float getMinMarkerScale() {
        return 1f;
    }

    public float getMaxMarkerScale() {
        return 1f;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public AnimationType getAnimationType() {
        return animationType;
    }

    public void setAnimationType(AnimationType animationType) {
        this.animationType = animationType;
    }
}
