/*
 * Immutable holder of one type's favourite counts and its key.
 */
package app.items;

/**
 * Per-type favourite summary: how many items are marked (checked), how many are completed, and the type key
 * ("company", "lecture_&lt;rootId&gt;", ...) the web dashboard and the badges use.
 */
public class Favourite {

    /**
     * Boxed counts may be null and are returned unchanged, so callers must handle null before
     * unboxing.
     */
    private final Integer checkedCount;
    private final Integer completedCount;
    private final String key;

    public Favourite(Integer checkedCount, Integer completedCount, String key) {
        this.checkedCount = checkedCount;
        this.completedCount = completedCount;
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public Integer getCheckedCount() {
        return checkedCount;
    }

    public Integer getCompletedCount() {
        return completedCount;
    }

    /** Number of marked items. */
    public Integer getCount() {
        // getCount and getExtraCount return the same values as getCheckedCount and
        // getCompletedCount.
        return checkedCount;
    }

    /** Number of completed items. */
    public Integer getExtraCount() {
        return completedCount;
    }
}
