/*
 * Copies the two RSSI values when it is built, so later updates of the ranged Beacon do not change
 * it.
 */
package beacon.ranging;

import org.altbeacon.beacon.Beacon;

/**
 * One ranging result of a beacon: the last RSSI and the library's running average (dBm).
 */
public class BeaconMeasurement {

    private final int rssi;
    private final double averageRssi;

    public BeaconMeasurement(Beacon ranged) {
        this.rssi = ranged.getRssi();
        this.averageRssi = ranged.getRunningAverageRssi();
    }

    public int getRssi() {
        return rssi;
    }

    public double getAverageRssi() {
        return averageRssi;
    }
}
