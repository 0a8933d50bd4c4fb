package map.model;

import android.graphics.Point;
import android.location.Location;

import app.util.GeoMath;
import geo.Bounds;

/**
 * Places geographic locations on a map image whose north, east, south and west edges and rotation
 * are known (a KARTEN row's bounds).
 */
public class GeoMapper {

    private final Bounds bounds;

    public GeoMapper(Bounds bounds) {
        this.bounds = bounds;
    }

    /**
     * The bounds with the given rotation (degrees) in place of their own; null keeps their own.
     */
    private Bounds rotated(Float rotation) {
        if (rotation == null || rotation.doubleValue() == bounds.getRotation()) {
            return bounds;
        }
        return new Bounds(new double[] {
                bounds.getNorth(), bounds.getEast(), bounds.getSouth(), bounds.getWest(), rotation
        });
    }

    /**
     * Pixel position of the location on a map image of the given size. Locations off the map give
     * points outside 0..width / 0..height; a null location gives null.
     */
    public Point locationToPoint(Location location, int width, int height, Float rotation) {
        if (location == null) {
            return null;
        }
        float[] xy = new float[2];
        GeoMath.latLngToScreen(location.getLatitude(), location.getLongitude(), xy, width, height, rotated(rotation));
        return new Point(Math.round(xy[0]), Math.round(xy[1]));
    }

    /**
     * True when the location lies within the map's (rotated) bounds.
     */
    public boolean containsLocation(Location location, Float rotation) {
        if (location == null) {
            return false;
        }
        float[] xy = new float[2];
        GeoMath.latLngToScreen(location.getLatitude(), location.getLongitude(), xy, 1f, 1f, rotated(rotation));
        return xy[0] >= 0f && xy[0] <= 1f && xy[1] >= 0f && xy[1] <= 1f;
    }

    /**
     * Metres across the map's width (west to east edge at its middle latitude). Divided into the
     * map's width in pixels, it turns a distance in metres into pixels, which is how
     * TiledMapDrawable sizes the accuracy circle.
     */
    public float getDistancePerPixel() {
        double latitude = bounds.getCenterX();
        return (float) GeoMath.haversineDistance(latitude, bounds.getWest(), latitude, bounds.getEast());
    }
}
