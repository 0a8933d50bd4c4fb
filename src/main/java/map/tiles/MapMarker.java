/*
 * One point on the map with its bitmap, an optional overlay bitmap and highlight and enabled
 * flags; NavOverlay draws the bitmap either as a route arrow or as a marker icon.
 */
package map.tiles;

import android.graphics.Bitmap;
import android.graphics.PointF;

public class MapMarker {
    private Bitmap bitmap;
    /**
     * Stays null when the four-argument constructor is used; NavOverlay then draws only the main
     * bitmap.
     */
    private Bitmap overlayBitmap;
    private PointF point;
    private boolean highlighted;
    private boolean enabled;

    public MapMarker(PointF point, Bitmap bitmap, boolean highlighted, boolean enabled) {
        this.point = point;
        this.bitmap = bitmap;
        this.highlighted = highlighted;
        this.enabled = enabled;
    }

    public MapMarker(PointF point, Bitmap bitmap, Bitmap overlayBitmap, boolean highlighted, boolean enabled) {
        this.point = point;
        this.bitmap = bitmap;
        this.overlayBitmap = overlayBitmap;
        this.highlighted = highlighted;
        this.enabled = enabled;
    }

    /**
     * Leaves every field null or false.
     */
    public MapMarker() {
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Bitmap getOverlayBitmap() {
        return overlayBitmap;
    }

    public PointF getPoint() {
        return point;
    }

    public boolean isHighlighted() {
        // NavOverlay draws arrows only on segments that end at a highlighted marker.
        return highlighted;
    }
}
