/*
 * Plain holder for a routing graph node's id, position, type and map id. It exposes the position
 * as latitude and longitude and as an Android Location.
 */
package app.graph;

import android.location.Location;

import app.location.Location2;

/**
 * A node of the routing graph: an id, a geographic position (x = latitude, y = longitude), the
 * element type and the id of the map (KARTEN) it lies on.
 */
public class GraphNode implements Location2 {

    protected String id;
    protected double x;
    protected double y;
    protected int type;
    protected String mapId;

    /**
     * For subclasses that set the fields themselves.
     */
    protected GraphNode() {
    }

    public GraphNode(String id, double x, double y, int type, String mapId) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.type = type;
        this.mapId = mapId;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public int getType() {
        return type;
    }

    /** The map (KARTEN id) the node lies on. */
    public String getStandId() {
        return mapId;
    }

    public double getLatitude() {
        return x;
    }

    public double getLongitude() {
        return y;
    }

    public Location getLocation() {
        // A new Location is built on every call with only latitude and longitude set, so changes
        // to it never reach the node.
        Location location = new Location("EGCFMapManager");
        location.setLatitude(x);
        location.setLongitude(y);
        return location;
    }
}
