/*
 * Static helpers on integer flag bits: one rotates the state bits, one tests for any shared bit.
 */
package app.model2;

public final class FlagUtils {
    public static Integer normalizeFlags(Integer flags) {
        // cycles the state bits 2 -> 4 -> 8 -> 2; with none of them set, 4 is added
        int mask = 2;
        int targetMask = 4;
        // Bit 2 takes precedence when several state bits are set. For example, 6 (bits 2 and 4)
        // loses 2 and gains 4, giving 4.
        if ((flags & 2) == 0) {
            if ((flags & 4) != 0) {
                mask = 4;
                targetMask = 8;
            } else if ((flags & 8) != 0) {
                mask = 8;
                targetMask = 2;
            } else {
                mask = 0;
            }
        }
        // Other bits survive: 5 (bits 4 and 1) becomes 1, then 9. A null argument throws on
        // unboxing.
        flags = (mask != 0) ? (flags & ~mask) : flags;
        flags = flags | targetMask;
        return flags;
    }

    public static boolean hasFlagBits(Integer flags, Integer setFlags) {
        // True when any bit of setFlags is set in flags, not only when all are.
        return (flags & setFlags) != 0;
    }
}
