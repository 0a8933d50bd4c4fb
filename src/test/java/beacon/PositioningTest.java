/*
 * Checks indoor positioning and plan mapping with made-up beacons and bounds. beaconAt places a
 * beacon 20 m from a fixed visitor point and gives it signal values chosen so its estimated
 * distance is exactly 20 m. Three such beacons, spaced evenly around the visitor, must put
 * BeaconLocator within 3 m of that point. The GeoMapper test maps latitude and longitude onto a
 * 1000 × 500 pixel plan, with and without rotation, and checks containment and scale.
 */
package beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.model3.Beacon;
import app.util.GeoMath;
import beacon.ranging.BeaconMeasurement;
import geo.Bounds;
import map.model.GeoMapper;

/**
 * Indoor position and geo conversion: beacons with known places and ranged signal
 * strengths are trilaterated to where the visitor stands, and a position is placed on the plan's
 * pixels.
 */
@RunWith(RobolectricTestRunner.class)
public class PositioningTest {

    private static final double LAT = 48.0005;
    private static final double LNG = 11.00075;

    private static Location location(double lat, double lng) {
        Location location = new Location("test");
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    /** A beacon 20 m from the visitor in the given direction, ranged at the RSSI of 20 m. */
    private static Beacon beaconAt(String id, double bearingDegrees) {
        // destinationPoint returns {latitude, longitude} a given distance in metres along a
        // bearing given in radians.
        Double[] place = GeoMath.destinationPoint(LAT, LNG, 20, Math.toRadians(bearingDegrees));
        Beacon beacon = new Beacon(id, "1", place[0], place[1], "1", id, "e2c56db5-dffb-48d2-b060-d0f5a71096e0", -59);
        // estimated distance = 10^((power - blended rssi) / 40): 20 m needs a blend of -111.04
        double blended = -59 - 40 * Math.log10(20);
        // The RSSI must be an integer, so it is rounded to -111, and the running average absorbs
        // the remainder.
        int rssi = (int) Math.round(blended);
        // Solves 0.75 × rssi + 0.25 × average = blended, giving (-111.04 + 83.25) / 0.25 ≈
        // -111.16, so the blend lands exactly on -111.04.
        double average = (blended - 0.75 * rssi) / 0.25;
        beacon.setMeasurement(new BeaconMeasurement(new org.altbeacon.beacon.Beacon.Builder()
                .setId1("e2c56db5-dffb-48d2-b060-d0f5a71096e0").setId2("1").setId3(id)
                .setRssi(rssi).setRunningAverageRssi(average).build()));
        return beacon;
    }

    @Test
    public void threeRangedBeaconsGiveThePositionBetweenThem() {
        List<Beacon> beacons = new ArrayList<>();
        // Bearings of 0°, 120° and 240° at equal distance surround the visitor symmetrically, so
        // the solution is the visitor's own point.
        beacons.add(beaconAt("1", 0));
        beacons.add(beaconAt("2", 120));
        beacons.add(beaconAt("3", 240));
        assertEquals(20.0, beacons.get(0).getEstimatedDistance(), 0.1);

        BeaconLocator locator = BeaconLocator.getInstance();
        // A history of one means a single updateLocation call is enough to settle the reported
        // position.
        locator.setHistorySize(1);
        assertTrue(locator.updateLocation(beacons));
        Double[] position = locator.getLocation();
        assertEquals(position[0] + " " + position[1], 0.0, GeoMath.haversineDistance(LAT, LNG, position[0], position[1]), 3.0);
        // All three distances are equal, and the identifier reported is that of the first beacon.
        assertEquals("1", locator.getIdentifier());
        // accuracy: the nearest estimated distance plus 5 m
        assertEquals(25.0, locator.getAccuracy(), 0.5);
    }

    @Test
    public void geoMapperPlacesLocationsOnThePlan() {
        // 1000 x 500 px plan from 48.000 to 48.001 north and 11.000 to 11.002 east, not rotated
        GeoMapper mapper = new GeoMapper(new Bounds(new double[] {48.001, 11.002, 48.0, 11.0, 0}));
        // The middle latitude and longitude land on the pixel centre, 500 and 250.
        Point centre = mapper.locationToPoint(location(48.0005, 11.001), 1000, 500, 0f);
        assertEquals(500, centre.x);
        assertEquals(250, centre.y);
        // The north-west corner maps to (0, 0), so y grows southwards and x grows eastwards.
        Point northWest = mapper.locationToPoint(location(48.001, 11.0), 1000, 500, 0f);
        assertEquals(0, northWest.x);
        assertEquals(0, northWest.y);

        assertTrue(mapper.containsLocation(location(48.0002, 11.0019), 0f));
        // 48.002 lies north of the plan's top edge at 48.001, so the location is outside.
        assertFalse(mapper.containsLocation(location(48.002, 11.001), 0f));
        // the width of the plan in metres: about 149 m at 48° north
        assertEquals(GeoMath.haversineDistance(48.0005, 11.0, 48.0005, 11.002), mapper.getDistancePerPixel(), 0.5);

        // turned by 90°, the plan's centre stays where it is
        Point turned = mapper.locationToPoint(location(48.0005, 11.001), 1000, 500, 90f);
        // Uses the overload with a delta, so the coordinates may be off by one pixel from rounding
        // after rotation.
        assertEquals(500, turned.x, 1);
        assertEquals(250, turned.y, 1);
    }
}
