package map.util;

public final class MathUtils {

    private MathUtils() {
    }

    /**
     * Keeps value within [min, max]; when min is above max, min wins.
     */
    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    public static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Whole base-2 logarithm, rounded down: 4 gives 2, 5 gives 2, 1 gives 0, 0.5 gives -1. Used as
     * the sample-size exponent of a zoom ratio (1 / scale). Zero or less gives Integer.MIN_VALUE,
     * which callers clamp.
     */
    public static int log2(float value) {
        if (!(value > 0)) {
            return Integer.MIN_VALUE;
        }
        return (int) Math.floor(Math.log(value) / Math.log(2) + 1e-6);
    }
}
