/*
 * Turns plist XML text into plain Java values and answers typed lookups on the root dict's
 * top-level keys. parse walks the document once with a pull parser, steps over the plist wrapper
 * and hands the first value element to readValue. readValue recurses through dicts and arrays and
 * leaves the parser on each value's end tag. The resulting map is the only state: every getter
 * reads it and converts on the way out, falling back to a default or null when a key is missing or
 * its type does not fit.
 */
package app.util;

import android.util.Base64;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Reads an Apple XML property list (config.plist, urlconfig.plist, uicustom.plist, push.plist,
 * beacon.plist) whose root is a dict. Values come back as: dict → Map&lt;String, Object&gt;, array →
 * String[] when every element is a string (also when empty), else Object[]; string → String;
 * integer → Integer (Long when it does not fit); real → Double; true/false → Boolean; date →
 * Date (UTC); data → byte[].
 */
public class PlistParser {

    /**
     * Never null: it starts empty, and parse assigns a fresh map before reading, so a failed or
     * non-dict parse keeps no values from an earlier document.
     */
    private Map<String, Object> values = new HashMap<>();

    /**
     * Replaces the loaded values with the root dict of the given plist. With strict, a document
     * that cannot be read throws; otherwise it leaves the parser empty.
     */
    public void parse(String xml, boolean strict) throws XmlPullParserException, IOException {
        values = new HashMap<>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                // Events before the first element are skipped, and the plist start tag is stepped
                // over because it is not a value element.
                if (parser.getEventType() == XmlPullParser.START_TAG && !"plist".equals(parser.getName())) {
                    Object root = readValue(parser);
                    // A root that is an array or a scalar is read but dropped, so the parser stays
                    // empty without any error, even in strict mode.
                    if (root instanceof Map) {
                        values = (Map<String, Object>) root;
                    }
                    // Only the first value is read; anything after it is never looked at.
                    break;
                }
            }
        } catch (XmlPullParserException | IOException | RuntimeException e) {
            // RuntimeException is caught too because bad numbers (NumberFormatException) and bad
            // base64 (IllegalArgumentException) leave readValue unchecked. Either way the whole
            // document is discarded, not only the broken value.
            values = new HashMap<>();
            if (strict) {
                throw e;
            }
        }
    }

    /** The parser stands on the start tag of a value; on return it stands on its end tag. */
    private static Object readValue(XmlPullParser parser) throws XmlPullParserException, IOException {
        String tag = parser.getName();
        switch (tag) {
            case "dict": {
                Map<String, Object> dict = new HashMap<>();
                String key = null;
                // A key is held until the next non-key element; nextText leaves the parser on the
                // key's end tag, so nextTag then moves on to its value. A value with no key before
                // it is read and dropped, a key followed by another key is replaced, and a
                // repeated key keeps its last value.
                while (nextTag(parser) == XmlPullParser.START_TAG) {
                    if ("key".equals(parser.getName())) {
                        key = parser.nextText();
                    } else {
                        Object value = readValue(parser);
                        if (key != null) {
                            dict.put(key, value);
                        }
                        key = null;
                    }
                }
                return dict;
            }
            case "array": {
                List<Object> list = new ArrayList<>();
                boolean allStrings = true;
                while (nextTag(parser) == XmlPullParser.START_TAG) {
                    Object value = readValue(parser);
                    // An empty array stays all-strings and comes back as String[0]. A single
                    // non-string element turns the whole array into Object[], e.g. string "a" then
                    // integer 1 gives Object[]{"a", 1}.
                    allStrings &= value instanceof String;
                    list.add(value);
                }
                return allStrings ? list.toArray(new String[0]) : list.toArray();
            }
            case "string":
                return parser.nextText();
            case "integer": {
                // Long.parseLong rejects decimals and values beyond the long range with
                // NumberFormatException. Example: 42 fits and comes back as Integer 42, while
                // 3000000000 casts to -1294967296, which differs, so it comes back as Long.
                long number = Long.parseLong(parser.nextText().trim());
                // not a ?: expression: with Integer and Long operands it would unbox both and
                // always box a Long
                if (number == (int) number) {
                    return Integer.valueOf((int) number);
                }
                return Long.valueOf(number);
            }
            case "real":
                return Double.valueOf(parser.nextText().trim());
            case "true":
            case "false":
                // These elements carry no text to read, so the parser is moved onto their end tag
                // by hand to keep readValue's contract.
                nextTag(parser);
                return "true".equals(tag);
            case "date":
                return parseDate(parser.nextText().trim());
            case "data":
                return Base64.decode(parser.nextText().trim(), Base64.DEFAULT);
            default:
                // Any element outside the plist types fails the whole parse, so in non-strict mode
                // one unknown tag empties the parser.
                throw new XmlPullParserException("unknown plist element <" + tag + ">", parser, null);
        }
    }

    /**
     * Unlike XmlPullParser.nextTag, this skips any text between elements instead of rejecting
     * non-whitespace text. Stopping at END_DOCUMENT also ends the dict and array loops once input
     * runs out.
     */
    private static int nextTag(XmlPullParser parser) throws XmlPullParserException, IOException {
        int type;
        do {
            type = parser.next();
        } while (type != XmlPullParser.START_TAG && type != XmlPullParser.END_TAG
                && type != XmlPullParser.END_DOCUMENT);
        return type;
    }

    private static Date parseDate(String text) throws XmlPullParserException {
        // A new formatter on each call, so none is shared between threads. Locale.US keeps digit
        // handling independent of the device locale. The Z is a literal, so an offset such as
        // +01:00 fails with ParseException.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(text);
        } catch (ParseException e) {
            throw new XmlPullParserException("bad plist date " + text);
        }
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public Object get(String key) {
        return values.get(key);
    }

    public Object getObject(String key, Object defaultValue) {
        Object value = values.get(key);
        return value != null ? value : defaultValue;
    }

    public Object getOrDefault(String key, Object defaultValue) {
        return getObject(key, defaultValue);
    }

    public Object getValue(String key, Object defaultValue) {
        return getObject(key, defaultValue);
    }

    /** The value as text (numbers and booleans as written), or null when the key is missing. */
    public String getValue(String key) {
        return getString(key, null);
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        Object value = values.get(key);
        // toString does the conversion: Integer 5 gives "5", Boolean gives "true", and Double 1.5
        // gives "1.5".
        return value != null ? value.toString() : defaultValue;
    }

    public String getStringOrDefault(String key, String defaultValue) {
        return getString(key, defaultValue);
    }

    public String getUrl(String key) {
        return getString(key, null);
    }

    /** Booleans as they are; numbers are true unless 0; strings "true" / "yes" / "1". */
    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = values.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof Number) {
            // Any non-zero number counts: 0.5 is true and 0.0 is false.
            return ((Number) value).doubleValue() != 0;
        } else if (value instanceof String) {
            String text = ((String) value).trim();
            // A string that is none of these, such as "no" or "2", gives false, not the default.
            return text.equalsIgnoreCase("true") || text.equalsIgnoreCase("yes") || text.equals("1");
        }
        return defaultValue;
    }

    public boolean getFlag(String key) {
        return getBoolean(key, false);
    }

    public boolean isFeatureEnabled(String key) {
        return getBoolean(key, false);
    }

    /** 0 when the key is missing or not a number. */
    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        // The value is narrowed from getLong, so one outside the int range keeps only its low 32
        // bits, e.g. 3000000000 gives -1294967296.
        return (int) getLong(key, defaultValue);
    }

    public int getIntOrDefault(String key, int defaultValue) {
        return getInt(key, defaultValue);
    }

    /** Numbers as they are (reals truncated); strings are parsed; anything else gives the default. */
    public long getLong(String key, long defaultValue) {
        Object value = values.get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        } else if (value instanceof String) {
            try {
                // Only whole numbers parse: the string "3.7" falls to the default, while the real
                // 3.7 gives 3 in the branch above.
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /** The array under key, or null when the key is missing or holds no array. */
    public Object[] getArray(String key) {
        Object value = values.get(key);
        // A String[] passes this check because Java arrays are covariant. Data values are byte[],
        // not Object[], so they give null.
        return value instanceof Object[] ? (Object[]) value : null;
    }

    /** Every element as text; the default when the key is missing or holds no array. */
    public String[] getStringArray(String key, String[] defaultValue) {
        Object[] array = getArray(key);
        if (array == null) {
            return defaultValue;
        }
        String[] result = new String[array.length];
        for (int i = 0; i < array.length; i++) {
            result[i] = array[i] != null ? array[i].toString() : null;
        }
        return result;
    }

    /** The dict under key with each value as text, or null when the key holds no dict. */
    public Map<String, String> getStringMap(String key) {
        Object value = values.get(key);
        if (!(value instanceof Map)) {
            return null;
        }
        // A copy one level deep: writing to it does not change the parser, and nested dicts or
        // arrays become their toString text.
        Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
            result.put(entry.getKey(), entry.getValue() != null ? entry.getValue().toString() : null);
        }
        return result;
    }

    /** The dict under key with its numeric values (numeric strings parsed; others left out), or null. */
    public Map<String, Integer> getIntegerMap(String key) {
        Object value = values.get(key);
        if (!(value instanceof Map)) {
            return null;
        }
        Map<String, Integer> result = new HashMap<>();
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
            Object item = entry.getValue();
            if (item instanceof Number) {
                // intValue truncates reals (2.9 gives 2) and narrows longs. Booleans, dates, data
                // and nested values are neither Number nor String, so they are left out.
                result.put(entry.getKey(), ((Number) item).intValue());
            } else if (item instanceof String) {
                try {
                    result.put(entry.getKey(), Integer.parseInt(((String) item).trim()));
                } catch (NumberFormatException e) {
                    // not a number: left out
                }
            }
        }
        return result;
    }
}
