/*
 * Lists reminder timing choices, each with an int code; fromOrdinal matches on declaration
 * position, which agrees with getValue only while the codes stay 0 to 3 in declaration order.
 */
package app.favourites;

public enum ReminderType {
    AT_START(0),
    MINUTES_BEFORE(1),
    HOURS_BEFORE(2),
    DAYS_BEFORE(3);

    private final int value;
    ReminderType(int value) {
        this.value = value;
    }
    public static ReminderType fromOrdinal(int key) {
        ReminderType[] values = ReminderType.values();
        for (ReminderType value: values) {
            if (value.ordinal() == key) {
                return value;
            }
        }
        throw new RuntimeException("Undefined reminder type " + Integer.toString(key));
    }
    public int getValue() {
        return value;
    }
}
