package map.resources;

import de.teldatix.android.eyeguidecf.bauma16.R;

/**
 * Colours the map library draws with.
 */
public final class MapColors {

    /** Fill of an area that flashes briefly (setFlashAreas). */
    public static final int flashAreaColor = R.color.map_flash_area;

    private MapColors() {
    }
}
