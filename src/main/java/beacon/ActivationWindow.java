/*
 * Decides whether a configured time window applies at a given moment and whether its tags match
 * the user's interests. isActiveAt first checks the overall start/end range, then, when both slot
 * arrays are set, requires a hit in one paired slot.
 */
package beacon;

import java.util.Date;

import app.settings.AppSettings;

public class ActivationWindow {
    protected Date start;
    protected Date end;
    protected Date[] excludedStarts;
    protected Date[] excludedEnds;
    protected String[] tags;

    /**
     * A null bound is open: a null start becomes Long.MIN_VALUE and a null end Long.MAX_VALUE, and
     * both ends count as inside.
     */
    private static boolean isInRange(Date start, Date end, long timeMillis) {
        long startMillis = start == null ? Long.MIN_VALUE : start.getTime();
        long endMillis = end == null ? Long.MAX_VALUE : end.getTime();

        return timeMillis >= startMillis && timeMillis <= endMillis;
    }

    // When time slots are set, the time must also fall into one of them
    public boolean isActiveAt(long timeMillis) {
        boolean result = isInRange(getStart(), getEnd(), timeMillis);

        if (result && excludedStarts != null && excludedEnds != null) {
            boolean matched = false;
            // Slots are paired by index, so excludedEnds must be at least as long as
            // excludedStarts.
            for (int index = 0; index < excludedStarts.length; index++) {
                if (isInRange(excludedStarts[index], excludedEnds[index], timeMillis)) {
                    matched = true;
                    break;
                }
            }
            return matched ? result : false;
        }
        return result;
    }

    public Date getEnd() {
        return end;
    }

    public Date getStart() {
        return start;
    }
    public boolean hasTags() {
        return AppSettings.matchesInterests(tags);
    }



}
