package map.util;

/**
 * First zoom of a new map: SEE_ALL fits the whole map into the view, FILL covers the view and may
 * crop.
 */
public enum InitialScaleType {
    SEE_ALL, FILL
}
