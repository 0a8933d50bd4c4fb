/*
 * Represents one open period of a room, parsed from JSON with UTC start and end times plus
 * optional duration and break minutes. Equality covers all four fields and hashCode uses the same
 * ones, so equal slots hash alike and collapse into one in sets.
 */
package app.model4;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeSlot {
    private Date from;
    private Date to;
    private int duration;
    private int breakMinutes;

    /**
     * Same "yyyy-MM-dd HH:mm:ss" format as Room, also read as UTC.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    static {
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }


    public static TimeSlot fromJson(JSONObject jo) throws ParseException, JSONException {

        TimeSlot t = new TimeSlot();

        t.from = DATE_FORMAT.parse(jo.getString("from"));
        t.to = DATE_FORMAT.parse(jo.getString("to"));

        // -1 marks a missing duration or break, since 0 can be a real value.
        t.duration = jo.optInt("duration", -1);
        t.breakMinutes = jo.optInt("break", -1);

        return t;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TimeSlot timeSlot = (TimeSlot) o;
        return duration == timeSlot.duration &&
                breakMinutes == timeSlot.breakMinutes &&
                Objects.equals(from, timeSlot.from) &&
                Objects.equals(to, timeSlot.to);
    }

    @Override
    public int hashCode() {
        return Objects.hash(from, to, duration, breakMinutes);
    }

    public int getDuration() {
        return duration;
    }

    public Date getFrom() {
        return from;
    }

    public Date getTo() {
        return to;
    }
}
