/*
 * Immutable pair of ints for one badge entry; BadgeManager sums only the first of them, count,
 * when it totals a badge type.
 */
package badge;

/** One badge entry: the number shown and a second number (e.g. completed items) kept beside it. */
public final class BadgeCount {
    private final int count;
    private final int other;

    public BadgeCount(int count, int other) {
        this.count = count;
        this.other = other;
    }

    public int getCount() {
        return count;
    }

    public int getOther() {
        return other;
    }
}
