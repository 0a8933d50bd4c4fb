package map.model;

/**
 * How the map view turns with the device: not at all, by compass direction, by tilt, or both.
 */
public enum RotationMode {
    NOTHING, ONLY_DIRECTION, ONLY_PITCH, DIRECTION_AND_PITCH, ALL;

    /**
     * True when the compass direction turns the map (ONLY_DIRECTION, DIRECTION_AND_PITCH, ALL).
     */
    public static boolean includesDirection(RotationMode mode) {
        return mode == ONLY_DIRECTION || mode == DIRECTION_AND_PITCH || mode == ALL;
    }

    /**
     * The modes that turn by direction follow the display rotation too, so the map keeps pointing
     * north whichever way the screen is held.
     */
    public static boolean usesDisplayRotation(RotationMode mode) {
        return includesDirection(mode);
    }
}
