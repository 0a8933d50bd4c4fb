/*
 * Beacon subclass that reads the library's three identifiers as a UUID string and major and minor
 * ints, for the manager's lookups and keys. Its Parcelable creator rebuilds instances of this
 * subclass from a Parcel.
 */
package beacon;

import android.os.Parcel;
import android.os.Parcelable;

public final class BeaconRegion extends org.altbeacon.beacon.Beacon {
    public static final Parcelable.Creator<BeaconRegion> CREATOR = new Parcelable.Creator<BeaconRegion>() {
        @Override
        public BeaconRegion createFromParcel(final Parcel parcel) {
            return new BeaconRegion(parcel);
        }

        @Override
        public BeaconRegion[] newArray(final int n) {
            return new BeaconRegion[n];
        }
    };

    protected BeaconRegion() {
    }

    protected BeaconRegion(final Parcel parcel) {
        super(parcel);
    }

    /**
     * Identifier 2 as an int; identifier 3 is the minor.
     */
    public int getMajor() {
        return this.getId2().toInt();
    }

    public int getMinor() {
        return this.getId3().toInt();
    }

    public String getUuid() {
        return this.getId1().toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int n) {
        super.writeToParcel(parcel, n);
    }
}
