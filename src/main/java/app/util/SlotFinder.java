package app.util;

import app.model4.CalendarRange;
import app.model4.Room;
import app.model4.TimeSlot;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SlotFinder {
    private static CalendarRange createRange(Date from, Date to) {
        Calendar beginCal = Calendar.getInstance();
        beginCal.setTime(from);
        Calendar toCal = Calendar.getInstance();
        toCal.setTime(to);
        return new CalendarRange(-1, beginCal, toCal);
    }

    /**
     * Only the first room is consulted, and its open hours must be non-empty, with index 0 taken
     * as the earliest slot and the last as the latest. With no rooms the requested range is
     * returned. Returns null when the request is at or after the last slot's end, or when no later
     * slot exists.
     */
    public static CalendarRange findFreeSlot(Calendar cal, List<Room> rooms) {
        Date begin = cal.getTime();
        // The default length is 30. It is also used for any slot whose duration is not positive.
        Date end = AppUtils.addTime(begin, 0, 30, 0);
        int duration = 30;

        if (rooms != null && !rooms.isEmpty()) {
            Room room = rooms.get(0);
            TimeSlot firstSlot = room.getOpenHours().get(0);
            Date firstStart = firstSlot.getFrom();
            if (firstStart.compareTo(begin) > 0) {
                return createRange(firstStart, AppUtils.addTime(firstStart, 0, firstSlot.getDuration() > 0 ? firstSlot.getDuration() : duration, 0));
            }

            int countSlot = room.getOpenHours().size();
            TimeSlot lastSlot = room.getOpenHours().get(countSlot - 1);
            Date lastEnd = lastSlot.getTo();
            if (lastEnd.compareTo(begin) > 0) {
                // iterate over slots to find first free
                for (int nSlot = 0; nSlot < countSlot; nSlot++) {
                    TimeSlot slot = room.getOpenHours().get(nSlot);
                    // Slots on other days are skipped. If no same-day slot causes a break, the
                    // requested range is returned unchanged.
                    if (isSameDay(slot.getFrom(), begin)) {
                        int diffStart = slot.getFrom().compareTo(begin);
                        int diffEnd = slot.getFrom().compareTo(end);
                        int diffEndBegin = slot.getTo().compareTo(begin);
                        int diffEndEnd = slot.getTo().compareTo(end);

                        duration = slot.getDuration() > 0 ? slot.getDuration() : 30;
                        if (diffStart <= 0 && diffEndEnd >= 0) {
                            // requested slot is fully inside
                            break;
                        }
                        // A slot that ends at or before the request is passed by while the next
                        // slot also starts before the request, so that slot is looked at next.
                        // Otherwise, if the slot ends at or before the request, or starts before
                        // the requested end, the result moves to the next slot's start, which may
                        // be on another day. For example, with a request at 10:00 and a slot of
                        // 9:00–10:15, the result moves to the next slot.
                        if (diffEndBegin <= 0 && nSlot + 1 < countSlot
                                && room.getOpenHours().get(nSlot + 1).getFrom().compareTo(begin) < 0) {
                            continue;
                        }
                        if (diffEndBegin <= 0 || diffEnd < 0) {
                            nSlot++;
                            if (nSlot < countSlot) {
                                begin = room.getOpenHours().get(nSlot).getFrom();
                                end = AppUtils.addTime(begin, 0, duration, 0);
                                break;
                            }
                            return null;
                        }
                        // The slot starts at or after the requested end, so its start is used
                        // instead.
                        if (diffStart > 0) {
                            begin = slot.getFrom();
                            end = AppUtils.addTime(begin, 0, duration, 0);
                            break;
                        }
                    }
                }
            } else
                return null;
        }
        return createRange(begin, end);
    }

    /**
     * Compares year, month and day in the default time zone of Calendar.getInstance().
     */
    public static boolean isSameDay(Date d1, Date d2) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTime(d1);
        cal2.setTime(d2);
        boolean sameYear = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
        boolean sameDay = cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH);
        boolean sameMonth = cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH);
        return (sameYear && sameMonth && sameDay);
    }
}
