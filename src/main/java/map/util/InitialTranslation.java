package map.util;

/**
 * Where a new map is placed in the view at its first zoom.
 */
public enum InitialTranslation {
    CENTER, TOP_LEFT, BOTTOM_RIGHT
}
