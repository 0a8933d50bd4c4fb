/*
 * Static helpers for an Android app: cursor column lookup, date formatting and parsing, favorite
 * and bookmark icon selection, file lookup in app storage, bitmap caching, colors and scroll
 * positioning. Most date output follows the device's date and time settings, read through the
 * app's application context. Three shared formatters are built once in the static block and reused
 * by several methods, so those methods share that formatter state. Parsers return null, 0 or a
 * default on bad input; some helpers throw instead.
 */
package app.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;

import app.api.ExhibitorSync;
import app.database2.AppDatabase;
import app.lecture.Talk;
import app.model2.FlaggedItem;
import app.model3.Exhibitable;
import app.settings.AppLogger;
import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.bauma16.R;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class AppUtils {

    static {
        // Static fields declared further down are assigned here. minuteFormat and isoDateFormat
        // use Locale.ROOT, so digits do not depend on the device locale. httpDateFormat uses
        // English so day and month names match the fixed HTTP date form.
        minuteFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
        httpDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ZZZ", Locale.ENGLISH);
        isoDateFormat = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss", Locale.ROOT);
    }

    /**
     * Synchronized on the class. Returns -1 when the cursor or column is null or empty, or when
     * the cursor has no rows. Otherwise it tries the exact name, then the upper-case name, then
     * the lower-case name, using the default locale's case rules.
     */
    public static synchronized int getColumnIndexIgnoreCase(Cursor c, String column) {
        if ((c == null) || (c.getCount() < 1) || (column == null) || TextUtils.isEmpty(column)) {
            return -1;
        }

        int index = c.getColumnIndex(column);
        if (index > -1) {
            return index;
        }

        index = c.getColumnIndex(column.toUpperCase());
        if (index > -1) {
            return index;
        }

        return c.getColumnIndex(column.toLowerCase());
    }

    /**
     * Takes the default locale's SimpleDateFormat pattern and returns its first non-word
     * character. For a pattern such as "dd.MM.yy HH:mm" that is "."; if no such character is
     * found, "." is returned as well.
     */
    public static String getDateSeparator() {
        String sepPatt = new SimpleDateFormat().toPattern();
        Matcher sepMatch = Pattern.compile("[^\\w]").matcher(sepPatt);

        if (sepMatch.find()) {
            String sep = sepMatch.group(0);

            if (!TextUtils.isEmpty(sep)) {
                return sep;
            }
        }

        // defaults
        return ".";
    }

    /**
     * Pattern "yyyy-MM-dd HH:mm" in the default time zone. parseDateInZone and formatDateInZone
     * copy only its pattern, so this instance's zone is never changed there.
     */
    private static final SimpleDateFormat minuteFormat;

    /**
     * Uses the default time zone and writes the offset with ZZZ, for example "+0100".
     */
    private static final SimpleDateFormat httpDateFormat;

    /**
     * parseUtcDate sets this formatter to UTC each time, so every later use of it runs in UTC.
     */
    private static final DateFormat isoDateFormat;

    /**
     * The column name must match exactly; there is no case fallback. A missing column returns
     * Double.MAX_VALUE rather than null.
     */
    public static Double getDoubleColumn(Cursor pCursor, String pColumn) {
        int index = pCursor.getColumnIndex(pColumn);
        if (index > -1) {
            return pCursor.getDouble(index);
        }

        return Double.MAX_VALUE;
    }

    /**
     * flag is a bit set. Flag 0 or bit 2 wins over every other bit, so a flag of 6 (2|4) still
     * gives the unchecked icon. Next come bit 4 (checked) and then bit 8. If none of the tested
     * bits is set, the result is 0.
     */
    public static int getFavoriteIcon(FlaggedItem item, int flag) {
        int favIcon = R.drawable.fav_checked;
        if (((flag & 2) != 0) || (flag == 0)) {
            favIcon = R.drawable.fav_unchecked;
        } else if ((flag & 4) != 0) {
            favIcon = R.drawable.fav_checked;
        } else if ((flag & 8) != 0) {
            //might be a talk

            if (item instanceof Talk) {
                // For a Talk with reminders off, favIcon keeps its initial fav_checked value.
                if (ExhibitorSync.getInstance().isTalkRemindersOn()) {
                    favIcon = R.drawable.icon_star_round_reminder;
                }
            } else {
                favIcon = R.drawable.fav_complete;
            }

        } else {
            // 0 tells the caller that no icon applies.
            favIcon = 0;
        }
        return favIcon;
    }

    /**
     * Divides by 1024 up to three times, so one unit step is taken per factor. "1536" becomes 1.5
     * and gives "1.50 KBytes". A non-numeric string throws from parseFloat; it is not caught here.
     */
    public static String formatFileSize(String p_size) {
        float size = Float.parseFloat(p_size);
        String result = "";
        String unit = "Bytes";
        if (size >= 1024) {
            unit = "KBytes";
            size = size / 1024;
        }
        if (size >= 1024) {
            unit = "MBytes";
            size = size / 1024;
        }
        if (size >= 1024) {
            unit = "GBytes";
            size = size / 1024;
        }
        // The pattern's grouping and decimal symbols come from the default locale, so the
        // separator may be a comma.
        DecimalFormat df = new DecimalFormat("####.00");
        df.setMinimumFractionDigits(2);
        try {
            result = df.format(size);
        } catch (Exception e) {
        }
        return result + " " + unit;
    }

    /**
     * Pairs pipe-separated names with pipe-separated stands by position. For names "A|B" and
     * stands "H1", the result is "A" + hallStandSeparator + "H1, B". Names without a non-empty
     * stand appear alone.
     */
    public static String joinNames(String names, String stands) {
        if (TextUtils.isEmpty(names)) {
            return "";
        }

        if (TextUtils.isEmpty(stands)) {
            return names;
        }

        // Java's split drops trailing empty parts, so stand can hold fewer entries than items; the
        // length check below covers this.
        String[] items = names.split("\\|");
        String[] stand = stands.split("\\|");

        StringBuilder composit = new StringBuilder();
        for (int i = 0, len = items.length; i < len; i++) {
            composit.append(items[i]);
            if (stand.length > i && !TextUtils.isEmpty(stand[i])) {
                composit.append(SymeVexCFApp.getInstance().hallStandSeparator).append(stand[i]);
            }
            composit.append(", ");
        }
        // Removes the final ", " added after the last name. items always has at least one entry,
        // so there is always one to remove.
        composit.delete(composit.length() - 2, composit.length());
        return composit.toString().trim();
    }

    /**
     * Returns defaultValue for null, empty or non-integer text, for example "12a" or a value
     * beyond the int range.
     */
    public static int parseIntOrDefault(String value, final int defaultValue) {
        final int result;
        try {
            if ((value == null) || (value.isEmpty())) {
                return defaultValue;
            }

            result = Integer.valueOf(value);
        } catch (Exception ex) {
            return defaultValue;
        }

        return result;
    }

    /**
     * Reads the column as text through getStringColumn, with its case fallback and "null"
     * handling. Empty text gives -1, and non-numeric text throws NumberFormatException.
     */
    public static Integer getIntegerColumn(Cursor pC, String pColumn) {
        String value = getStringColumn(pC, pColumn);
        return (!TextUtils.isEmpty(value)) ? Integer.valueOf(value) : -1;
    }

    /**
     * Creates a new formatter on each call, so setting UTC here leaves no shared state changed.
     * Output looks like "2016-04-11 09:30:00".
     */
    public static String formatUtcDateTime(final Date date) {
        final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(date);
    }

    /**
     * Formats only the "date" part or "date + time" of the date.
     */
    public static String formatDateTimeOptional(Date date, boolean showTime) {
        // Always uses the device's long date format, unlike getDateFormat, which picks the short
        // form outside Chinese.
        DateFormat dateFormat = getLongDateFormat();
        String formatedDate = dateFormat.format(date);

        if (showTime) {
            DateFormat timeFormat = getTimeFormat();
            formatedDate += " " + timeFormat.format(date);
        }

        return formatedDate;
    }

    /**
     * Answers the major version number of the app minus one, or "0" if it
     * cannot be determined.
     */
    public static String getPreviousMajorVersion() {
        // getAppVersionName returns only the major part, so version "5.2.1" gives "4". Empty or
        // non-numeric text lands in the catch and leaves "0".
        String major = "0";
        try {
            String version = getAppVersionName();
            int i = Integer.parseInt(version);
            i--;
            major = Integer.toString(i);
        } catch (Exception e) {
            AppLogger.error(e);
        }

        return major;
    }

    /**
     * Synchronized on the class. Returns "" for a null cursor or a cursor with no rows.
     */
    public static synchronized String getStringColumn(Cursor pC, String pColumn) {
        if ((pC == null) || (pC.getCount() < 1)) {
            return "";
        }

        String resultValue = "";
        // A cursor that has not been moved yet sits at position -1; reading there would fail, so
        // it is moved to the first row. Any other position is kept as it is.
        if
                (pC.getPosition() == -1) {
            pC.moveToFirst();
        }
        int index = pC.getColumnIndex(pColumn);
        if (index > -1) {
            resultValue = pC.getString(index);
        } else {
            // Fallback lookups use English case rules, so the result does not change with the
            // device locale.
            index = pC.getColumnIndex(pColumn.toUpperCase(Locale.ENGLISH));
            if (index > -1) {
                resultValue = pC.getString(index);
            } else {
                index = pC.getColumnIndex(pColumn.toLowerCase(Locale.ENGLISH));
                if (index > -1) {
                    resultValue = pC.getString(index);
                } else {
                    AppLogger.info("WARNING: unknown field: " + pColumn);
                }
            }
        }

        // A SQL NULL and the literal text "null" in any case both become "". Callers therefore
        // never get null from this method.
        if (resultValue == null || (!TextUtils.isEmpty(resultValue) && resultValue.equalsIgnoreCase("null"))) {
            resultValue = "";
        }

        return resultValue;
    }

    /**
     * Chinese locales get the long date format; all other locales get the device's short date
     * format.
     */
    public static DateFormat getDateFormat() {

        if ("zh".equals(Locale.getDefault().getLanguage())) {
            return android.text.format.DateFormat.getLongDateFormat(SymeVexCFApp.getInstance().getApplicationContext());
        }

        return android.text.format.DateFormat.getDateFormat(SymeVexCFApp.getInstance().getApplicationContext());
    }

    /**
     * Formats a sample time of 0:33 with the device time format and returns the character just
     * before "33". "0:33" gives ":" and "00.33" gives ".".
     */
    public static String getTimeSeparator() {
        Calendar cal = Calendar.getInstance();
        String timePart = "";
        cal.set(1900, 0, 1, 0, 33, 0);
        timePart = android.text.format.DateFormat.getTimeFormat(SymeVexCFApp.getInstance().getApplicationContext()).format(cal.getTime());
        int foundPos = timePart.indexOf("33");
        // If "33" is missing or stands first, no separator can be read, so ":" is used.
        if (foundPos >= 1) {
            timePart = timePart.substring(foundPos - 1, foundPos);
        } else {
            timePart = ":";
        }
        return timePart;
    }

    /**
     * Formats the date as "yyyyMMddHHmmss" in the default time zone.
     */
    public static String formatCompactDateTime(Date date) {
        // Uses the default time zone; parseCompactDate reads the same pattern back.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT);
        return dateFormat.format(date);
    }

    /**
     * Formats a date range. Starts with the date, ends with the time. Omits the
     * times for full-day talks.
     */
    public static String formatDateRange(Date from, Date to, boolean includeDate) {
        // Splits each date into [date, time] text with the device formats, then lets
        // buildDateRangeText choose the layout.
        String[] start = formatDateAndTime(from);
        String[] end = formatDateAndTime(to);

        return buildDateRangeText(start, end, includeDate);
    }

    /**
     * Chooses one of three layouts: an all-day range, a single start time, or a start-to-end
     * range. For the last one, the end date is shown only when it differs from the start date.
     */
    private static String buildDateRangeText(String[] start, String[] end, boolean includeDate) {

        String allday = SymeVexCFApp.getInstance().getString(R.string.talk_details_allday);
        String starts = SymeVexCFApp.getInstance().getString(R.string.talk_details_startsfrom);
        String result;

        // All-day means the start text ends at midnight and the end text ends at midnight or
        // 23:59, in either the 24-hour or the 12-hour form. For start ["1 Jan", "00:00"] and end
        // ["3 Jan", "23:59"] with includeDate, the result is "1 Jan - 3 Jan".
        if ((start[1].endsWith("00:00") || start[1].endsWith("12:00 AM"))
                && (end[1].endsWith("00:00") || end[1].endsWith("12:00 AM")
                || end[1].endsWith("23:59") || end[1].endsWith("11:59 PM"))) {
            StringBuilder temp = new StringBuilder();
            if (includeDate) {
                temp.append(start[0]);
                if (!start[0].equals(end[0])) {
                    temp.append(" - ").append(end[0]);
                } else {
                    temp.append(' ').append(allday);
                }
            } else {
                temp.append(allday);
            }

            result = temp.toString();

        } else if (start[0].equals(end[0]) && start[1].equals(end[1])) {
            // Start and end are the same instant, so only the start time is shown, after the
            // starts-from text.
            StringBuilder temp = new StringBuilder();
            if (includeDate) {
                temp.append(start[0]).append(' ');
            }
            temp.append(starts).append(" ").append(start[1]);

            result = temp.toString();
        } else {
            // For start ["1 Jan", "22:00"] and end ["2 Jan", "01:00"] with includeDate, the text
            // holds both dates, because they differ.
            StringBuilder temp = new StringBuilder();
            if (includeDate) {
                temp.append(start[0]).append(' ');
            }
            temp.append(' ').append(start[1]).append(" - ");
            if (includeDate && !end[0].equals(start[0])) {
                temp.append(end[0]).append(' ');
            }
            temp.append(end[1]);
            result = temp.toString();
        }

        return result;
    }

    /**
     * Shows a long toast and returns false when StorageManager reports no external storage;
     * otherwise returns true.
     */
    public static boolean ensureSdCardAvailable() {
        if (!StorageManager.hasExternalStorage()) {
            Toast.makeText(SymeVexCFApp.getInstance().getApplicationContext(), R.string.sdcard_required_text, Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    /**
     * Adds the given time to the given date.
     */
    public static Date addTime(Date date, int hours, int mins, int secs) {
        // Uses the default time zone. Negative values subtract. For example, 10:50 plus 0 hours
        // and 15 minutes gives 11:05.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // Calendar.HOUR and HOUR_OF_DAY behave the same for add, so this rolls over days as
        // needed.
        if (hours != 0) {
            calendar.add(Calendar.HOUR, hours);
        }

        if (mins != 0) {
            calendar.add(Calendar.MINUTE, mins);
        }

        if (secs != 0) {
            calendar.add(Calendar.SECOND, secs);
        }

        return calendar.getTime();
    }

    /**
     * Sets an exact alarm; from Android 6.0 on it is also allowed while idle.
     */
    public static void setExactAlarm(AlarmManager alarmMgr, int type, long triggerAtMilis, PendingIntent pendingIntent) {
        // setExactAndAllowWhileIdle exists from API 23 on; older devices fall back to setExact.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            alarmMgr.setExactAndAllowWhileIdle(type, triggerAtMilis, pendingIntent);
        } else {
            alarmMgr.setExact(type, triggerAtMilis, pendingIntent);
        }
    }

    /**
     * Checks for the WORDLIST table in the app database and logs the result.
     */
    public static boolean isWordListAvailable() {
        final boolean available = AppDatabase.INSTANCE.tableExists("WORDLIST");
        if (available) {
            AppLogger.info("wordlist is available");
        } else {
            AppLogger.info("wordlist is NOT available");
        }
        return available;

    }

    /**
     * JSONObject.isNull is true both for a missing key and for JSON null, so both give
     * defaultValue. Non-string values come back as their string form.
     */
    public static String optStringOrDefault(JSONObject json, String name, String defaultValue) {

        if (!json.isNull(name)) {
            return json.optString(name);
        }
        return defaultValue;
    }

    public static String optStringOrNull(JSONObject json, String name) {
        return optStringOrDefault(json, name, null);
    }

    /**
     * Returns null for a null drawable.
     */
    public static Drawable tintGray(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        // mutate() gives this drawable its own state, so the gray filter does not spread to other
        // drawables loaded from the same resource.
        Drawable wrapDrawable = drawable.mutate();
        wrapDrawable.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        return wrapDrawable;
    }

    /**
     * Accepts "2016-04-11T09:30:00Z": removing "Z" and "T" gives "2016-04-1109:30:00", which
     * matches isoDateFormat's pattern. A parse failure is logged and null is returned.
     */
    public static Date parseUtcDate(String pDateUtc) {
        DateFormat dateUtcFormat = isoDateFormat;
        dateUtcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date date = null;
        try {
            date = dateUtcFormat.parse(pDateUtc.replace("Z", "").replace("T", ""));
        } catch (ParseException e) {
            AppLogger.error(e);
        }

        return date;
    }

    /**
     * Truncates to the whole hour and adds one, so both 10:42:17 and 10:00:00 become 11:00:00 in
     * the default zone.
     */
    public static Date nextHour(Date time) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(time);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.HOUR, 1);
        return cal.getTime();
    }

    /**
     * Writes UTC text such as "2016-04-11T09:30:00Z", the form parseUtcDate reads back.
     */
    public static String formatIsoDateTime(Date startTime) {
        SimpleDateFormat dateUtc = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        dateUtc.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat timeUtc = new SimpleDateFormat("HH:mm:ss", Locale.ROOT);
        timeUtc.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateUtc.format(startTime) + "T" + timeUtc.format(startTime) + "Z";
    }

    /**
     * Puts the weekday name before the date from getDateFormat: abbreviated with "EE", full with
     * "EEEE". The name uses the default locale and time zone.
     */
    public static String formatDayAndTime(Date startTime, boolean beautifiedSimpleDay) {
        String dateFormat = AppUtils.getDateFormat().format(startTime);
        String patternDay = "EE";
        if (beautifiedSimpleDay) {
            patternDay = "EEEE";
        }
        SimpleDateFormat dateUtc = new SimpleDateFormat(patternDay);
        return dateUtc.format(startTime) + " " + dateFormat;
    }

    public static Date parseDateInZone(String dateUtc, TimeZone pTimeZone) throws ParseException {
        // A new formatter, using the default locale, takes minuteFormat's pattern "yyyy-MM-dd
        // HH:mm", so the shared instance's zone is left alone.
        SimpleDateFormat dateFormat = new SimpleDateFormat(minuteFormat.toPattern());
        dateFormat.setTimeZone(pTimeZone);
        return dateFormat.parse(dateUtc);
    }

    /**
     * Accepts Long, Integer, Short and numeric String. Non-numeric text throws
     * NumberFormatException.
     */
    public static long toLong(Object obj) throws Exception {
        if (obj instanceof Long) {
            return (Long) obj;
        }

        if (obj instanceof Integer) {
            return Long.parseLong(((Integer) obj).toString());
        }

        if (obj instanceof String) {
            return Long.parseLong((String) obj);
        }

        if (obj instanceof Short) {
            return Long.parseLong(((Short) obj).toString());
        }

        // Reached for null and for every other type.
        throw new Exception("Invalid type of source object");
    }

    private static double log2(double num) {
        return (Math.log(num)) / (Math.log(2));
    }

    /**
     * Chooses the largest unit whose power of 1024 fits, then rounds. For 1536, log2 is about
     * 10.58 and its tenth floors to 1, so 1536 / 1024 = 1.5 gives "2 KB". Negative sizes count as
     * 0 and give "0 B".
     */
    public static String formatByteSize(long size) {
        String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        size = (size < 0) ? 0 : size;
        // log2 of 0 is not finite, so 0 is handled here.
        double digitGroups = (size != 0) ? AppUtils.log2(size) : 0.0D;

        // Each unit covers ten binary digits; min caps the index at 4, the last entry of units.
        digitGroups = Math.min(Math.floor(digitGroups / 10), 4);
        float value = (float) size / (1 << ((long) (10 * digitGroups)));

        return Math.round(value) + " " + units[(int) digitGroups];
    }

    public static Date parseDefaultDate(String pDate) throws ParseException {
        return minuteFormat.parse(pDate);
    }

    /**
     * Both bounds are inclusive. For begin 3 and end 5, the modulus is 3, so abs(r % 3) lies in
     * 0..2 and the result in 3..5.
     */
    public static int randomInRange(int begin, int end) {
        return Math.abs((new Random()).nextInt() % (end - begin + 1)) + begin;
    }

    /**
     * Uses the shared minuteFormat, so text and parseDefaultDate agree on pattern and default
     * zone.
     */
    public static String formatMinute(Date date) {
        return minuteFormat.format(date);
    }

    /**
     * English names with the numeric offset, for example "Mon, 11 Apr 2016 09:30:00 +0100".
     */
    public static String formatHttpDate(Date date) {
        return httpDateFormat.format(date);
    }

    /**
     * Passing false means the time is always included.
     */
    public static String formatDefaultDateTime(Date date) {
        return formatDateOptionalTime(date, false);
    }

    public static String formatDate(Date date) {
        return AppUtils.getDateFormat().format(date);
    }

    public static String formatTime(Date date) {
        return AppUtils.getTimeFormat().format(date);
    }

    /**
     * Formats the date and the time. Omits the time if requested and the
     * time is 0:00.
     */
    public static String formatDateOptionalTime(Date date, boolean omitTimeIfZero) {
        // With omitTimeIfZero, a date at exactly 00:00:00 local time shows only the date. Any
        // other time, or false, adds the device time text.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        //don't show a time of 0:00. Only show the date.
        if (omitTimeIfZero && calendar.get(Calendar.HOUR_OF_DAY) == 0 && calendar.get(Calendar.MINUTE) == 0 && calendar.get(Calendar.SECOND) == 0) {
            return AppUtils.getDateFormat().format(date);
        } else {
            return getDateFormat().format(date) + " " + getTimeFormat().format(date);
        }
    }

    /**
     * Parses an RFC 1123 style date or, failing that, an ISO style date.
     */
    public static Date parseAnyDate(String pDate) {
        // Text fields in SimpleDateFormat parse without regard to case, so upper-casing does not
        // hurt the name patterns. It also turns a trailing "z" into "Z" for parseIsoDate.
        pDate = pDate.toUpperCase();

        Date result = parseRfc1123Date(pDate);
        if (result == null) {
            result = parseIsoDate(pDate);
        }
        return result;

    }

    /**
     * Any parse error gives null, which lets the callers move on to the next pattern.
     */
    private static Date tryParseDate(String format, String pDate, Locale locale) {
        Date dateValue = null;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat(format, locale);

            dateValue = dateFormat.parse(pDate);
        } catch (Exception ex) {

        }

        return dateValue;
    }

    /**
     * Returns the first of the patterns that parses the text, or null.
     */
    private static Date parseIsoDate(String pDate) {

        Locale locale = Locale.ENGLISH;

        final String[] patterns = new String[]{"yyyy-MM-dd'T'HH:mm:ssZZZ", "yyyy-MM-dd'T'HH:mm:ss.SSSZZZ", "yyyy-MM-dd'T'HH:mm:ss"};
        // "Z" becomes the offset "-0000" so the ZZZ patterns can read UTC.
        pDate = pDate.replace("Z", "-0000");
        // 19 is the length of "yyyy-MM-ddTHH:mm:ss". Only colons after it are removed, so
        // "2016-04-11T09:30:00+01:00" becomes "...09:30:00+0100".
        if (pDate.length() > 19) {
            // drop the colons of the zone part, so +01:00 becomes +0100
            pDate = pDate.substring(0, 19) + pDate.substring(19).replace(":", "");
        }

        //Parse the date format:
        Date dateValue = null;
        // parse(String) does not need to consume the whole text, so the patterns with zone and
        // milliseconds come first. That keeps them ahead of the plain pattern, which would match
        // the same text while ignoring its tail.
        for (String format : patterns) {

            dateValue = tryParseDate(format, pDate, locale);
            if (dateValue != null) {
                break;
            }
        }

        return dateValue;
    }

    /**
     * A comma means a leading weekday, so the first list is tried. Otherwise the weekday-free list
     * is tried. Within each list, the longer forms, with seconds and a zone, come first.
     */
    private static Date parseRfc1123Date(String pDate) {

        Locale locale = Locale.ENGLISH;

        final String[] patterns = new String[]{"EEE, dd MMM yyyy HH:mm:ss ZZZ", "EEE, d MMM yyyy HH:mm:ss ZZZ", "EEE, d MMM yyyy HH:mm ZZZ", "EEE, d MMM yyyy HH:mm:ss zzz", "EEE, d MMM yyyy HH:mm zzz",
                "EEE, d MMM yyyy HH:mm:ss", "EEE, d MMM yyyy HH:mm"};

        //Parse the date format:
        Date dateValue = null;
        if (pDate.contains(",")) {

            for (String format : patterns) {
                dateValue = tryParseDate(format, pDate, locale);
                if (dateValue != null) {
                    break;
                }
            }

            //e.g. sun, 26 Feb 2012 00:00:00 GMT
        } else {
            final String[] patternsPart2 = new String[]{"d MMM yyyy HH:mm:ss zzz", "d MMM yyyy HH:mm zzz", "d MMM yyyy HH:mm:ss", "d MMM yyyy HH:mm"};

            for (String format : patternsPart2) {
                dateValue = tryParseDate(format, pDate, locale);
                if (dateValue != null) {
                    break;
                }
            }
        }
        return dateValue;
    }

    /**
     * Returns a two-item array: [0] is the date from getDateFormat and [1] is the time from
     * getTimeFormat, the form buildDateRangeText expects.
     */
    public static String[] formatDateAndTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return new String[]{AppUtils.formatDate(date), formatTime(date)};
    }

    /**
     * Answers whether the given date lies at least the given time in the past.
     *
     * @param pMinutes the amount of milliseconds
     * @return whether the date is older than the given time
     */
    public static boolean isOlderThan(Date pDate, long pMinutes) {
        // Despite its name, pMinutes is compared as milliseconds. A date five minutes back with
        // pMinutes 300000 gives true, since the check is inclusive.
        long thisMoment = System.currentTimeMillis();
        return (thisMoment - pDate.getTime()) >= pMinutes;
    }

    /**
     * Returns pLogFile whether or not the write worked; errors are only logged. Null content or a
     * null file means nothing is written.
     */
    public static File writeStringToFile(String pContent, File pLogFile, boolean pAppend) {
        if (pContent != null && pLogFile != null) {
            FileWriter fw = null;
            BufferedWriter bw = null;
            try {

                // FileWriter could create the file itself; here the file is made explicitly first.
                if (!pLogFile.exists()) {
                    pLogFile.createNewFile();
                }

                // pAppend true adds to the end, false replaces the content.
                fw = new FileWriter(pLogFile.getAbsoluteFile(), pAppend);
                bw = new BufferedWriter(fw);
                bw.write(pContent);
            } catch (Exception ioe) {
                Log.e("symevexCF", ioe.getMessage(), ioe);

            } finally {
                try {
                    if (bw != null) {
                        bw.close();
                    }
                    if (fw != null) {
                        fw.close();
                    }
                } catch (IOException ioe) {
                    Log.e("symevexCF", ioe.getMessage(), ioe);
                }

            }
        }

        return pLogFile;
    }

    public static String formatNow() {
        return formatCompactDateTime(new Date());
    }

    public static String formatUtcNow() {
        return formatUtcDateTime(new Date());
    }

    /**
     * Returns only the major part, so "5.2.1" gives "5". Text with no dot, or starting with one,
     * is kept whole. Any failure, a null versionName included, gives "".
     */
    public static String getAppVersionName() {

        String versionName = "";
        try {
            PackageInfo packageInfo = SymeVexCFApp.getInstance().getPackageManager().getPackageInfo(SymeVexCFApp.getInstance().getPackageName(), 0);
            versionName = packageInfo.versionName;

            // keep only the major part before the first dot
            int endOfFirstPart = versionName.indexOf('.');
            if (endOfFirstPart > 0) {
                versionName = versionName.substring(0, endOfFirstPart);
            }
        } catch (Exception e) {
            AppLogger.error(e);
            versionName = "";
        }

        return versionName;
    }

    /**
     * Returns the background file only if it exists, otherwise null.
     */
    public static File findFile(String filename) {
        final StorageManager storageMgr = StorageManager.INSTANCE;
        File bgDir = storageMgr.getBackgroundDir();
        File file = storageMgr.getBackgroundFile(filename);
        if (file != null && file.exists()) {
            return file;
        }
        return null;
    }

    /**
     * Picks the 640 or 320 variant by canvas width, so "map.png" at width 480 becomes
     * "map_640.png" and at 200 becomes "map_320.png". The name must contain a dot. Only the parts
     * before and after the first dot are used.
     */
    public static File findImageFile(String fileName, int canvasWidth) {
        String[] s = fileName.split("\\.");
        if (canvasWidth >= 320) {
            fileName = s[0] + "_" + 640 + "." + s[1];
        } else {
            fileName = s[0] + "_" + 320 + "." + s[1];
        }


        final StorageManager storageMgr = StorageManager.INSTANCE;
        File bgfile = storageMgr.getBackgroundFile(fileName);
        if (bgfile != null && bgfile.exists()) {
            return bgfile;
        }
        return null;
    }

    /**
     * Needs non-empty text containing "@". The platform email pattern is also applied when it is
     * not null.
     */
    public static boolean isValidEmail(String pMail) {
        return (!TextUtils.isEmpty(pMail) && pMail.contains("@") && (Patterns.EMAIL_ADDRESS == null || Patterns.EMAIL_ADDRESS.matcher(pMail).matches()));
    }

    /**
     * Formats the given {@code Date} in the given
     * {@code timeZone} and answers it.
     */
    public static String formatDateInZone(final Date date, final TimeZone timeZone) {
        // Counterpart of parseDateInZone: the same "yyyy-MM-dd HH:mm" pattern in the given zone,
        // in a new instance.
        final SimpleDateFormat zoneDateFormat = new SimpleDateFormat(minuteFormat.toPattern());
        zoneDateFormat.setTimeZone(timeZone);
        return zoneDateFormat.format(date);
    }

    /**
     * Changes the drawables of the button and keeps their tint on API 23.
     */
    public static void setDrawablesWithTint(final Button button, int left, int top, int right, int bottom) {
        // API 23 needs the tint restored
        ColorStateList colorStateList = null;
        // Only API 23 is affected here. There the compound drawable tint is read before the
        // drawables change and put back afterwards.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
            colorStateList = button.getCompoundDrawableTintList();
        }

        button.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
            button.setCompoundDrawableTintList(colorStateList);
        }
    }

    /**
     * Enables or disables a menu item and sets its icon, grayed out when disabled.
     *
     * @param context       Reference to the context
     * @param valueEnabled  True for an active menu item, false for disabled menu item
     * @param item          Reference to the menu item
     * @param drawable      ID of the icon
     */
    public static void setMenuIcon(final Context context, boolean valueEnabled, final MenuItem item, final int drawable) {
        // Enable or disable the menu item
        item.setEnabled(valueEnabled);

        // Get the icon
        final Resources resources = context.getResources();
        // Loads the drawable fresh from resources; for a disabled item, tintGray mutates it before
        // it is set.
        Drawable icon = resources.getDrawable(drawable);

        // For disabled menu items add a gray filter
        if (!valueEnabled) {
            icon = AppUtils.tintGray(icon);
        }

        // Install the icon
        item.setIcon(icon);
    }

    /**
     * Parse a compact fixed length date "yyyyMMddHHmmss" string to a date.
     * Will answer 0L if not parseable.
     */
    public static long parseCompactDate(String compactDate) {
        // Parses in the default time zone, so "20160411093000" gives that local moment in
        // milliseconds. A parse failure is logged and returns 0.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT);
        long timeL = 0L;
        try {
            timeL = dateFormat.parse(compactDate.trim()).getTime();
        } catch (ParseException ex) {
            AppLogger.error(AppUtils.class.getName(), ex);
        }
        return timeL;
    }


    /**
     * Dark means a weighted luminance of 175 or less on the 0..255 scale. White gives 255 and
     * counts as light; pure red gives about 76.5 and counts as dark.
     */
    public static boolean isDarkColor(int color) {
        return !(getLuminance(color) > 175);

    }

    /**
     * Weights red, green and blue 0.3, 0.4 and 0.3. They add up to 1, so the result stays within
     * 0..255.
     */
    public static float getLuminance(int color) {
        return Color.red(color) * 0.3F + Color.green(color) * 0.4F + Color.blue(color) * 0.3F;
    }

    /**
     * Expects decimal channel strings in R, G, B and optional A order. ["255", "128", "0"] gives
     * opaque orange, and an alpha item is used when present. Null or fewer than three items gives
     * transparent; non-numeric text throws NumberFormatException.
     */
    public static int parseColor(String[] colorStr) {

        if (null != colorStr && colorStr.length >= 3) {

            int red = Integer.parseInt(colorStr[0]);
            int green = Integer.parseInt(colorStr[1]);
            int blue = Integer.parseInt(colorStr[2]);

            // Parse alpha (rgba)
            int alpha = colorStr.length > 3 ? Integer.parseInt(colorStr[3]) : 255;

            // Set the new color
            return Color.argb(alpha, red, green, blue);
        }
        return Color.TRANSPARENT;
    }

    /**
     * Tries three names in order and takes the first listed file each time: name_<language>, then
     * name_en, then the plain name. The first two are tried only when hasLocalizedImages is set.
     * Returns null if all three lists are empty.
     */
    public static File findLocalizedFile(String filename, boolean hasLocalizedImages) {
        File localized = null;
        if (hasLocalizedImages) {
            final StorageManager storageMgr = StorageManager.INSTANCE;
            File[] listLocalized = storageMgr.listBackgroundFiles(filename + "_" + storageMgr.getLanguage());
            if (listLocalized != null && listLocalized.length > 0) {
                localized = listLocalized[0];
            }
            if (localized == null) {
                File[] listEN = storageMgr.listBackgroundFiles(filename + "_en");
                if (listEN != null && listEN.length > 0) {
                    localized = listEN[0];
                }
            }

        }
        if (null == localized) {
            final StorageManager storageMgr = StorageManager.INSTANCE;
            File[] listOnlyFilename = storageMgr.listBackgroundFiles(filename);
            if (listOnlyFilename != null && listOnlyFilename.length > 0) {
                localized = listOnlyFilename[0];
            }
        }

        return localized;
    }

    // old API method
    @Deprecated
    public static int getFavoriteIconId(Exhibitable object, int mode) {
        // Uses the same bit order as getFavoriteIcon, but with no Talk or reminder case. Bit 8
        // always gives the complete icon, and no matching bit gives 0.
        int favIconId = 0;
        if (((mode & 2) != 0) || (mode == 0)) {
            favIconId = R.drawable.fav_unchecked;
        } else if ((mode & 4) != 0) {
            favIconId = R.drawable.fav_checked;
        } else if ((mode & 8) != 0) {
            favIconId = R.drawable.fav_complete;
        }

        return favIconId;
    }

    /**
     * Bit 2 or 0 means off and bit 4 means on; anything else returns 0.
     */
    public static int getBookmarkIcon(int pMode) {
        int bookmarkIconId = 0;
        if (((pMode & 2) != 0) || (pMode == 0)) {
            bookmarkIconId = R.drawable.bookmark_off;
        } else if ((pMode & 4) != 0) {
            bookmarkIconId = R.drawable.bookmark_on;
        }

        return bookmarkIconId;
    }

    /**
     * Same bit rules as getBookmarkIcon, returning subscribe or unsubscribe string ids, or 0.
     */
    public static int getSubscriptionLabel(int pMode) {
        int textId = 0;
        if (((pMode & 2) != 0) || (pMode == 0)) {
            textId = R.string.subscribe;
        } else if ((pMode & 4) != 0) {
            textId = R.string.unsubscribe;
        }

        return textId;
    }

    /**
     * Follows the device's locale and date settings each time it is called.
     */
    private static DateFormat getLongDateFormat() {
        return android.text.format.DateFormat.getLongDateFormat(SymeVexCFApp.getInstance().getApplicationContext());
    }

    /**
     * Follows the device's 12- or 24-hour setting each time it is called.
     */
    private static DateFormat getTimeFormat() {
        return android.text.format.DateFormat.getTimeFormat(SymeVexCFApp.getInstance().getApplicationContext());
    }

    public static String formatDateRangeWithDate(Date from, Date to) {
        return formatDateRange(from, to, true);
    }

    /**
     * The options are set up even when f is null. A null file returns null.
     */
    public static Bitmap decodeCachedBitmap(File f, BitmapFactory.Options options) {
        if (options == null) {
            options = new BitmapFactory.Options();
        }

        // Decoding keeps the file's pixel size (no density scaling) and uses no dithering.
        options.inInputShareable = true;
        options.inPurgeable = true;
        options.inDither = false;
        options.inScaled = false;

        if (null == f) {
            return null;
        }

        // Keyed by absolute path; a cache miss decodes the file and stores the result under the
        // same key.
        Bitmap bitmap = SymeVexCFApp.getInstance().getCachedBitmap(f.getAbsolutePath());
        if (null == bitmap) {
            AppLogger.info("Getting bitmap from Cache failed");
            bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
            SymeVexCFApp.getInstance().cacheBitmap(f.getAbsolutePath(), bitmap);
        }
        return bitmap;
    }

    /**
     * Get InputStream as byte array.
     */
    public static byte[] readAllBytes(InputStream inputStream) throws IOException {
        // Reads 16 KiB chunks until read returns -1. The stream stays open and belongs to the
        // caller.
        final int bufLen = 16 * 1024;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buf = new byte[bufLen];
        int readLen;

        while ((readLen = inputStream.read(buf, 0, bufLen)) != -1) {

            outputStream.write(buf, 0, readLen);
        }

        outputStream.flush();
        return outputStream.toByteArray();
    }

    /**
     * Scrolls at once if the content allows. Otherwise, when listener is null, it adds a layout
     * listener that retries after each layout pass. A non-null listener argument means nothing is
     * registered here.
     */
    public static void scrollToPosition(final NestedScrollView scrollView, ViewTreeObserver.OnGlobalLayoutListener listener, int x, int y) {

        // If the content is not laid out yet, the scroll range is too small and the view lands
        // short of x or y.
        scrollView.scrollTo(x, y);
        if (scrollView.getScrollX() == x && scrollView.getScrollY() == y) {
            return;
        }

        // Not scrolled yet; mark the axes that are already in place
        final int EOS = -1;
        // -1 marks an axis that already reached its target, so the retry keeps whatever scroll the
        // view has on that axis.
        x = (scrollView.getScrollX() == x) ? EOS : x;
        y = (scrollView.getScrollY() == y) ? EOS : y;

        if(listener == null) {
            final int actualX = x, actualY = y;  // actual values are locked in onGlobalLayout
            listener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Scroll to the right position
                    int x = actualX;  // access on anonymous inner class needs final
                    int y = actualY;
                    // Marked axes take the current scroll value, so only the axes still short of
                    // their target get changed.
                    x = (x == EOS) ? scrollView.getScrollX() : x;
                    y = (y == EOS) ? scrollView.getScrollY() : y;

                    float viewX = scrollView.getX(), viewY = scrollView.getY();
                    scrollView.scrollTo(x, y);
                    // The listener removes itself once the target is reached, or when the view's
                    // X/Y position differs from its scroll offsets. Otherwise it stays and tries
                    // again on the next layout.
                    if ((scrollView.getScrollX() == x && scrollView.getScrollY() == y) || viewX != scrollView.getScrollX() || viewY != scrollView.getScrollY())
                        // remove the listener once the position is reached or the view position differs from the scroll position
                        scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            };
            // The listener stays on this scroll view's tree observer until its own condition
            // removes it.
            scrollView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        }
    }

}
