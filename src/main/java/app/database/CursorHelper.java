/*
 * Reads typed values out of database cursors, runs count queries through SqlDatabase with optional
 * caching in QueryCache, parses fixed-layout date strings and builds table-qualified column names.
 * All typed getters except getDouble go through getString. They turn a non-null default into text
 * and parse either the column value or that text back, so a missing column throws while a SQL NULL
 * yields the default. SqlBuilder uses qualifyColumn for every table-prefixed column it emits.
 */
package app.database;

import android.database.Cursor;

import app.settings.AppLogger;

import java.util.Calendar;
import java.util.Date;

/**
 * contains helper-methods to deal with cursors and raw queries
 */
public final class CursorHelper {

    /**
     * One parser, and with it one Calendar, serves every parseDate call.
     */
    private static final DateParser dateParser = new DateParser();

    public static int countRows(SqlStatement statement) {
        return countRowsCached(statement, false);
    }

    /**
     * returns the "count" column of the first row of the given query, optionally cached
     *
     * @param statement the statement describing the query
     * @param useCache  true if the cache should be used, false otherwise
     * @return the counted rows, or -1 if the statement is null or the query returned no row
     */
    public static int countRowsCached(SqlStatement statement, boolean useCache) {
        if (statement == null) {
            return -1;
        }
        int result = -1;
        if (useCache) {
            Object cached = QueryCache.getInstance().get(statement.toString());
            if (cached instanceof Number) {
                return ((Number) cached).intValue();
            }
        }
        // A statement built with SqlBuilder.count() selects " count(*) as count", which supplies
        // the "count" column read below; only the first row is used.
        Cursor cursor = SqlDatabase.getInstance().rawQuery(statement.getSql(), statement.getArgs());
        if (cursor != null) {
            if (cursor.moveToNext()) {
                result = cursor.getInt(cursor.getColumnIndex("count"));
            }
            cursor.close();
        }
        // The result is stored even when it is -1 from a query that returned no row, so later
        // cached calls return -1 without querying; QueryCache.put skips only a null statement or
        // value.
        if (useCache) {
            QueryCache.getInstance().put(statement, result);
        }
        return result;
    }

    /**
     * Only "true" in any letter case, or "1", gives true; other text such as "0" or "yes" gives
     * false. A NULL column yields the default, and a missing column throws from getString.
     */
    public static Boolean getBoolean(Cursor cursor, String field, Boolean defaultValue) {
        String value = getString(cursor, field, defaultValue != null ? defaultValue.toString() : null);
        Boolean result = defaultValue;
        if (value != null) {
            result = value.toLowerCase().equals("true") || value.equals("1");
        }

        return result;
    }

    public static Double getDouble(Cursor cursor, String field, Double defaultValue) {
        Double result = defaultValue;
        // Unlike the other getters this reads the column natively and returns the default for both
        // a missing column and a NULL value, without throwing.
        int index = cursor.getColumnIndex(field);
        if (index >= 0 && !cursor.isNull(index)) {
            result = cursor.getDouble(index);
        }
        return result;
    }

    public static Float getFloat(Cursor cursor, String field, Float defaultValue) {
        String value = getString(cursor, field, defaultValue != null ? defaultValue.toString() : null);
        if (value != null) {
            try {
                defaultValue = Float.valueOf(value);
            } catch (Exception exception) {
                AppLogger.error(exception);
            }
        }
        return defaultValue;
    }

    public static Integer getInteger(Cursor cursor, String field, Integer defaultValue) {
        // A NULL column with default 5 becomes "5" and parses back to 5; text such as "1.5" fails
        // Integer parsing, is logged, and the default is returned.
        String value = getString(cursor, field, defaultValue != null ? defaultValue.toString() : null);
        if (value != null) {
            try {
                defaultValue = Integer.valueOf(value);
            } catch (Exception exception) {
                AppLogger.error(exception);
            }
        }
        return defaultValue;
    }

    public static Long getLong(Cursor cursor, String field, Long defaultValue) {
        String value = getString(cursor, field, defaultValue != null ? defaultValue.toString() : null);
        if (value != null) {
            try {
                defaultValue = Long.valueOf(value);
            } catch (Exception exception) {
                AppLogger.error(exception);
            }
        }
        return defaultValue;
    }

    /**
     * Throws for a column name the cursor does not have; a SQL NULL value falls back to the
     * default.
     */
    public static String getString(Cursor cursor, String field, String defaultValue) {
        int index = cursor.getColumnIndex(field);
        if (index < 0) {
            throw new RuntimeException("invalid column: " + field);
        }
        String result = index < 0 ? defaultValue : cursor.getString(index);
        if (result == null) {
            result = defaultValue;
        }
        return result;
    }

    /**
     * parses dates of the form "yyyy-MM-dd" or "yyyy-MM-dd hh:mm";
     * any further characters (seconds, time zone) are ignored
     *
     * @param dateString a string indicating a date
     * @return a date, or null if parsing failed
     */
    public static Date parseDate(String dateString) {
        return dateParser.parse(dateString);
    }

    /**
     * ("t", "c") gives "t.c"; a null table leaves the column unqualified.
     */
    public static String qualifyColumn(String table, String column) {
        if (table != null) {
            return table + "." + column;
        } else {
            return column;
        }
    }


    private static final class DateParser {

        /**
         * Shared by all calls; each parse sets every field the result depends on, so no value
         * carries over between calls.
         */
        private static final Calendar calendar = Calendar.getInstance();

        public Date parse(String dateString) {
            try {
                char[] chars = dateString.toCharArray();
                // Digits are read at fixed positions: year 0-3, month 5-6 and day 8-9, so
                // separators are never checked and characters that are not digits still produce
                // numbers rather than an error.
                int year = (chars[0] - '0') * 1000 + (chars[1] - '0') * 100 + (chars[2] - '0') * 10 + chars[3] - '0';
                int month = (chars[5] - '0') * 10 + chars[6] - '0';
                int day = (chars[8] - '0') * 10 + chars[9] - '0';
                int hourOfDay = 0, minute = 0;
                // Hour 11-12 and minute 14-15 are read only when the string is longer than 11
                // chars. A string of 12 to 15 chars then indexes past its end and ends in the
                // catch, as does anything shorter than 10 chars or a null string.
                if (chars.length > 11) {
                    hourOfDay = (chars[11] - '0') * 10 + chars[12] - '0';
                    minute = (chars[14] - '0') * 10 + chars[15] - '0';
                }
                // Calendar months are zero-based, so month digits "03" give 3 and are set as 2.
                // Seconds and milliseconds are zeroed because Calendar.getInstance() starts from
                // the current time.
                calendar.set(year, month - 1, day, hourOfDay, minute, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                return calendar.getTime();
            } catch (Exception ex) {
                AppLogger.info("parsing failed for date: -" + dateString + "-");
                AppLogger.error(ex);
            }
            return null;
        }
    }
}
