package map.util;

public final class GraphicsUtils {

    /**
     * Largest bitmap edge a hardware-accelerated canvas draws on the devices this library targets
     * (the common OpenGL ES texture limit).
     */
    private static final int MAX_TEXTURE_SIZE = 4096;

    private GraphicsUtils() {
    }

    /**
     * Largest edge, in pixels, of a decoded tile region; larger regions are decoded subsampled.
     */
    public static int maxDimension() {
        return MAX_TEXTURE_SIZE;
    }
}
