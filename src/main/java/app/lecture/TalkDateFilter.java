/*
 * Wraps another Talk repository and narrows its list by date: to one chosen day, to talks starting
 * within 15 minutes of now, or to what remains of today, including long events still running.
 * While filtering it can also report, through NextTimeListener, the earliest start at or after the
 * reference time. Single-item loads pass straight through to the delegate.
 */
package app.lecture;

import app.model2.Item;
import app.model2.ItemRepository;
import app.model2.LoadMode;
import app.model2.RepositoryBase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public final class TalkDateFilter extends RepositoryBase {

    /**
     * MODE_ON_NOW selects the 15-minute window, while MODE_NONE and MODE_UPCOMING both take the
     * rest-of-today branch. The mode is ignored whenever a start date is given.
     */
    public enum FilterMode {
        MODE_NONE,
        MODE_UPCOMING,
        MODE_ON_NOW
    }

    /**
     * Receives null when no loaded talk starts after the reference time.
     */
    public interface NextTimeListener {
        void onNextTime(Date date);
    }

    final ItemRepository delegate;
    final Date startDate;
    final FilterMode mode;
    final NextTimeListener listener;

    public TalkDateFilter(Date pStartDate, FilterMode pMode, ItemRepository pDelegate, NextTimeListener pListener) {

        // loadItems casts every item to Talk, so a delegate for any other entity is refused up
        // front.
        if (!Talk.class.equals(pDelegate.getEntityClass())) {
            throw new RuntimeException("Only provider of Talk entity can be used as base");
        }

        startDate = pStartDate;
        mode = pMode;
        delegate = pDelegate;
        listener = pListener;
    }

    @Override
    public ArrayList<Item> loadItems(LoadMode loadMode) {

        ArrayList<Item> items = delegate.loadItems(loadMode);
        ArrayList<Item> result = new ArrayList<Item>();

        // calculate time span
        Calendar now = Calendar.getInstance();
        // A null start date makes the reference time now and lets the mode pick the filter; a
        // given date selects the single-day filter instead.
        now.setTime(startDate == null ? new Date() : startDate);

        Calendar nextDay = Calendar.getInstance();
        nextDay.setTime(now.getTime());
        // These field changes put nextDay at midnight at the start of the day after the reference
        // time.
        nextDay.set(Calendar.AM_PM, 0);
        nextDay.add(Calendar.DAY_OF_YEAR, 1);
        nextDay.set(Calendar.HOUR_OF_DAY, 0);
        nextDay.set(Calendar.MINUTE, 0);
        nextDay.set(Calendar.SECOND, 0);
        nextDay.set(Calendar.MILLISECOND, 0);

        long maxTime = 0;
        long nextTime = 0;

        // main filter loop
        for (Item item : items) {

            Talk element = (Talk) item;

            // determine begin calendar
            Calendar begin = Calendar.getInstance();
            begin.setTime(element.getStartDate());

            if (listener != null) {

                // maxTime and nextTime are gathered over all delegate items before any filtering,
                // so the reported time may belong to a talk the filter drops.
                maxTime = Math.max(maxTime, element.getStartDate().getTime());
                if (begin.getTime().getTime() >= now.getTime().getTime()) {

                    if (nextTime == 0) {
                        nextTime = begin.getTime().getTime();
                    } else
                        nextTime = Math.min(nextTime, begin.getTime().getTime());

                }
            }

            // With a start date, a talk is kept when it begins on that calendar day, or when it
            // began earlier and is still running at that moment.
            if (startDate != null) {

                // check against current date
                if (!((begin.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
                        begin.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) ||
                        (begin.before(now) && element.getEndDate().after(now.getTime())))) {

                    continue;
                }

                result.add(item);

            } else if (mode == FilterMode.MODE_ON_NOW) {

                // flagged talks and talks not starting within 15 minutes are skipped
                if (element.hasFlag(1) ||
                        Math.abs(begin.getTime().getTime() - now.getTime().getTime()) > TimeUnit.MINUTES.toMillis(15))
                    continue;

                result.add(item);

            } else {

                // Talks beginning strictly after the reference time and before next midnight are
                // kept; a talk beginning exactly at the reference time goes to the multi-day
                // check.
                if (begin.after(now) && begin.before(nextDay)) {

                    result.add(item);

                } else {

                    // check if this is a multi day event
                    long diff = element.getAdjustedEnd().getTime() - element.getStartDate().getTime();
                    long left = element.getAdjustedEnd().getTime() - now.getTime().getTime();

                    // A talk that has already begun counts as a long event when it lasts at least
                    // 4 hours and its adjusted end is at least 15 minutes away.
                    if (begin.before(now) && diff >= TimeUnit.MILLISECONDS.convert(4, TimeUnit.HOURS) &&
                            left >= TimeUnit.MILLISECONDS.convert(15, TimeUnit.MINUTES)) {

                        Calendar multiDayEnd = Calendar.getInstance();
                        multiDayEnd.setTime(element.getAdjustedEnd());

                        // An end no later than next midnight means the event finishes today, so it
                        // is kept.
                        if (!multiDayEnd.after(nextDay)) {

                            result.add(item);

                        } else {

                            // todayEnd places the event's end time of day on the reference date,
                            // giving the time left in today's part of the event.
                            Calendar todayEnd = Calendar.getInstance();
                            todayEnd.set(
                                    now.get(Calendar.YEAR),
                                    now.get(Calendar.MONTH),
                                    now.get(Calendar.DAY_OF_MONTH),
                                    multiDayEnd.get(Calendar.HOUR_OF_DAY),
                                    multiDayEnd.get(Calendar.MINUTE),
                                    multiDayEnd.get(Calendar.SECOND));

                            // Example: an event beginning Mon 09:00 and ending Wed 17:00, checked
                            // at Tue 16:50, gets a todayEnd of Tue 17:00. Only 10 minutes remain
                            // and 17:00 lies after 09:00, so the talk is dropped; at Tue 10:00
                            // seven hours remain and it is kept.
                            long stillLeft = todayEnd.getTime().getTime() - now.getTime().getTime();
                            if (stillLeft < TimeUnit.MILLISECONDS.convert(15, TimeUnit.MINUTES) && // less than 15 minutes left
                                    (
                                            multiDayEnd.get(Calendar.HOUR_OF_DAY) > begin.get(Calendar.HOUR_OF_DAY) || // end time of day lies after begin time of day
                                                    (multiDayEnd.get(Calendar.HOUR_OF_DAY) == begin.get(Calendar.HOUR_OF_DAY) &&
                                                            multiDayEnd.get(Calendar.MINUTE) > begin.get(Calendar.MINUTE)) ||
                                                    (multiDayEnd.get(Calendar.HOUR_OF_DAY) == begin.get(Calendar.HOUR_OF_DAY) &&
                                                            multiDayEnd.get(Calendar.MINUTE) == begin.get(Calendar.MINUTE) &&
                                                            multiDayEnd.get(Calendar.SECOND) > begin.get(Calendar.SECOND)))) {

                                continue;
                            } else {

                                result.add(item);
                            }
                        }

                    }

                }
            }

        }

        if (listener != null) {

            // Example: a reference time of 10:00 with starts at 09:00, 11:00 and 14:00 gives
            // maxTime 14:00 and nextTime 11:00, so the listener gets 11:00. With no start after
            // 10:00, or an empty list, it gets null.
            Date date = (now.getTime().getTime() >= maxTime ? null : new Date(nextTime));
            listener.onNextTime(date);
        }
        return result;
    }

    @Override
    public Class getEntityClass() {
        return Talk.class;
    }

    @Override
    public Item loadItem(LoadMode loadMode, String id) {
        // No date filter applies to single-item loads.
        return delegate.loadItem(loadMode, id);
    }


}
