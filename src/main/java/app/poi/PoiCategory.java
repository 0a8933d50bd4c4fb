/*
 * Pairs a POI type with a count supplied by the caller, and passes id, title and icon key straight
 * through to the wrapped PoiItem.
 */
package app.poi;

/**
 * A POI type as offered in the hall plan's POI list: its name, icon and the number of its areas on
 * the shown plan. Sorted by name.
 */
public class PoiCategory implements Comparable<PoiCategory> {

    private final PoiItem poi;
    private final int count;

    public PoiCategory(PoiItem poi, int count) {
        this.poi = poi;
        this.count = count;
    }

    /** The POI type number. */
    public int getId() {
        return poi.getType();
    }

    public PoiItem getPoi() {
        return poi;
    }

    public String getTitle() {
        return poi.getName();
    }

    public int getCount() {
        return count;
    }

    public String getIconKey() {
        return poi.getImageKey();
    }

    @Override
    public int compareTo(PoiCategory other) {
        // Titles are compared ignoring case, so "Bank" sorts before "bar" because n comes before
        // r, and the case of the first letter does not matter.
        return String.CASE_INSENSITIVE_ORDER.compare(getTitle(), other.getTitle());
    }
}
