/*
 * Models a positioned radio beacon that is loaded from a database row and later given a live
 * measurement. The measured signal is blended into a weighted signal value, and that value is
 * turned into an estimated range. Beacons sort by that range.
 */
package app.model3;

import android.database.Cursor;

import app.util.AppUtils;
import beacon.BeaconLocator;
import beacon.ranging.BeaconMeasurement;

public class Beacon extends BaseItem implements Comparable<Beacon> {
    private final String kartenId;
    private final double latitude;
    private final double longitude;
    private final int power;
    private final String major;
    private final String minor;
    private final String uuid;
    private BeaconMeasurement measurement;

    public Beacon(String id, String kartenId, double latitude, double longitude, String major, String minor, String uuid, int power) {
        this.id = id;
        this.kartenId = kartenId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.major = major;
        this.minor = minor;
        this.uuid = uuid;
        this.power = power;
    }

    /**
     * The column readers return boxed values, which are unboxed into the constructor's primitive
     * latitude, longitude and power.
     */
    public static Beacon fromCursor(Cursor cursor) {
        String id = AppUtils.getStringColumn(cursor, "ID");
        String kartenId = AppUtils.getStringColumn(cursor, "KARTEN_ID");
        Double latitude = AppUtils.getDoubleColumn(cursor, "LATITUDE");
        Double longitude = AppUtils.getDoubleColumn(cursor, "LONGITUDE");
        Integer power = AppUtils.getIntegerColumn(cursor, "POWER");
        String major = AppUtils.getStringColumn(cursor, "MAJOR");
        String minor = AppUtils.getStringColumn(cursor, "MINOR");
        String uuid = AppUtils.getStringColumn(cursor, "UUID");
        return new Beacon(id, kartenId, latitude, longitude, major, minor, uuid, power);
    }

    public int getRssi() {
        // 0 stands for "no measurement yet".
        return measurement != null ? measurement.getRssi() : 0;
    }

    /**
     * Despite the name, this returns a weighted signal value, not a range: scale times the current
     * RSSI plus (1 − scale) times the average RSSI. With scale 0.25, RSSI −60 and average −70 that
     * is −15 + (−52.5) = −67.5.
     */
    public double getDistance() {
        if (measurement != null) {
            final float scale = BeaconLocator.getScaleFactor();
            return (double) scale * measurement.getRssi() + (1.0f - scale) * measurement.getAverageRssi();
        }

        return 0.0;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("{");
        sb.append(latitude).append(", ").append(longitude).append(", ");
        sb.append(power).append(", ");
        sb.append(major).append(", ").append(minor).append(", ").append(uuid).append(", ").append(kartenId);
        // With no measurement, -1.0 is written in place of the average RSSI.
        sb.append(", ").append(getRssi()).append(", ").append(measurement != null ? measurement.getAverageRssi() : -1.0).append(", ");
        sb.append(getEstimatedDistance());
        sb.append('}');
        return sb.toString();
    }

    /**
     * Combines the configured power with the blended signal from getDistance, scaled by
     * BeaconLocator's maximum scale.
     */
    public double getEstimatedDistance() {
        return estimateDistance(getPower(), getDistance(), BeaconLocator.getMaxScale());
    }

    /**
     * Computes sqrt(10^((power − signal) / (10 · maxScale))). With power −59, signal −67.5 and
     * maxScale 2, the exponent is 8.5 / 20 = 0.425, 10^0.425 ≈ 2.66, and the result is ≈ 1.63. A
     * zero in any input yields -1.
     */
    public static double estimateDistance(double measuredPower1m, double distance, float maxScale) {
        if (measuredPower1m == 0 || distance == 0 || maxScale == 0) {
            // -1 marks a distance that cannot be estimated
            return -1;
        }

        // For non-zero inputs the result is always positive, so -1 is the only non-positive value
        // this method can return.
        return Math.sqrt(Math.pow(10, (measuredPower1m - distance) / (10 * maxScale)));
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getKartenId() {
        return kartenId;
    }

    public int getPower() {
        return power;
    }

    public void setMeasurement(BeaconMeasurement measurement) {
        this.measurement = measurement;
    }

    @Override
    public String getKey() {
        // The key is the lowercased UUID, then major, then minor, joined by colons. It also serves
        // as the title.
        return uuid.toLowerCase() + ":" + major + ":" + minor;
    }

    @Override
    public String getTitle() {
        return getKey();
    }

    @Override
    public int compareTo(Beacon other) {
        return Double.compare(getEstimatedDistance(), other.getEstimatedDistance());
    }
}
