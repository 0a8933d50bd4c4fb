/*
 * Holds an int and two Calendar values that are set once in the constructor; getBegin returns the
 * second constructor argument and getIndex returns the first.
 */
package app.model4;

import java.util.Calendar;

public class CalendarRange {

    private int begin;
    private Calendar index;
    private Calendar end;

    public CalendarRange(int begin, Calendar index, Calendar end) {
        this.begin = begin;
        this.index = index;
        this.end=end;
    }

    public Calendar getBegin() {
        return index;
    }

    public int getIndex() {
        return begin;
    }

    public Calendar getEnd() {
        return end;
    }
}
