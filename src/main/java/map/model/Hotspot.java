package map.model;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;

/**
 * A spot at a geographic location, drawn as its icon (with an optional label) or, without one, as
 * a circle with its number. A hotspot with a map id shows only on that map.
 */
public class Hotspot {

    private final Location location;
    private final String mapId;
    private final Bitmap icon;
    private final String label;
    private final int number;
    private boolean visible = true;

    public Hotspot(Location location, String mapId, Bitmap icon, String label, int number) {
        this.location = location;
        this.mapId = mapId;
        this.icon = icon;
        this.label = label;
        this.number = number;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public String getLabel() {
        return label;
    }

    public int getNumber() {
        return number;
    }

    public Location getLocation() {
        return location;
    }

    public String getMapId() {
        return mapId;
    }

    /**
     * Pixel position on the given map, or null when the hotspot belongs to another map or the map
     * has no geo mapping.
     */
    public Point getMapPosition(String currentMapId, GeoMapper mapper, int width, int height, Float rotation) {
        if (mapper == null || (mapId != null && !mapId.equals(currentMapId))) {
            return null;
        }
        return mapper.locationToPoint(location, width, height, rotation);
    }
}
