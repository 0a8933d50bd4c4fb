package map.resources;

import de.teldatix.android.eyeguidecf.bauma16.R;

/**
 * Drawables the map library draws when the app sets none of its own.
 */
public final class MapDrawables {

    /** Pin over a marked area. */
    public static final int defaultMarker = R.drawable.map_marker;

    /** Icon of the own position. */
    public static final int LOCATION_PIN_RESOURCE = R.drawable.map_location_pin;

    private MapDrawables() {
    }
}
