/*
 * Parses each scan record into a fresh BeaconRegion, using the iBeacon layout set once in the
 * constructor.
 */
package beacon;

import android.bluetooth.BluetoothDevice;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconParser;

/**
 * The beacon parser BeaconManager registers with the scanner: it reads iBeacon advertisements
 * (UUID, major, minor, measured power) and hands them on as BeaconRegion, the type the ranging
 * callback acts on.
 */
final class SyncListener extends BeaconParser {

    /**
     * AltBeacon layout syntax: bytes 2-3 must be 0215, bytes 4-19, 20-21 and 22-23 are the three
     * identifiers, and byte 24 is the measured power.
     */
    static final String IBEACON_LAYOUT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";

    SyncListener() {
        super("ibeacon");
        setBeaconLayout(IBEACON_LAYOUT);
    }

    @Override
    public Beacon fromScanData(byte[] scanData, int rssi, BluetoothDevice device, long timestampMs) {
        return fromScanData(scanData, rssi, device, timestampMs, new BeaconRegion());
    }
}
