/*
 * Covers two utilities used at app start. The first test parses one plist that uses every value
 * kind the readers expect (string, int, an integer too large for int, booleans, string arrays, an
 * array of dicts, a mixed dict, a date and an empty array) and checks the Java type each accessor
 * returns. The second test shows that strict parsing rejects unknown elements. The third drives
 * PermissionHelper through no stored time, a fresh time and a stale time, and checks isExpired and
 * clearIfExpired against the stored preference.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

import java.util.Date;
import java.util.Map;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;

/**
 * The content's plist configs as PlistParser hands them to every reader, and the expiry of
 * permission prompts that StartActivity and BaseActivity rest on (J9).
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionAndConfigTest {

    private static final String PLIST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
            + "<plist version=\"1.0\"><dict>"
            + "<key>kcheck_url</key><string>http://localhost:8080/check</string>"
            + "<key>matomo_id</key><integer>7</integer>"
            + "<key>bannerRotationTime</key><integer>5000000000</integer>"
            + "<key>mapRoutingEnabled</key><true/>"
            + "<key>themeFavoriteRootIds</key><array><string>t1</string><string>t2</string></array>"
            + "<key>controllerInfos</key><array><dict><key>controllerType</key><string>CATALOG</string>"
            + "<key>showNavBar</key><false/></dict></array>"
            + "<key>matchMakingAnswerLimits</key><dict><key>q1</key><integer>3</integer><key>q2</key><string>x</string></dict>"
            + "<key>eventStartDate</key><date>2026-06-01T08:00:00Z</date>"
            + "<key>interests</key><array/>"
            + "</dict></plist>";

    @Test
    public void plistValuesComeBackAsTheReadersCastThem() throws Exception {
        PlistParser config = new PlistParser();
        // The second argument turns on strict mode, the same mode the broken-plist test uses to
        // make parsing throw.
        config.parse(PLIST, true);
        assertEquals("http://localhost:8080/check", config.get("kcheck_url"));
        assertEquals(7, config.getInt("matomo_id", -1));
        // A key that is absent gives the default passed in, here -1.
        assertEquals(-1, config.getInt("matomo_url", -1));
        assertEquals(5000000000L, config.getLong("bannerRotationTime", 0));
        assertTrue(config.getFlag("mapRoutingEnabled"));
        assertFalse(config.getBoolean("missing", false));
        assertArrayEquals(new String[]{"t1", "t2"}, (String[]) config.getObject("themeFavoriteRootIds", null));
        // An empty array still comes back as a String[] of length 0, not null.
        assertEquals(0, ((String[]) config.get("interests")).length);
        // Arrays of dicts come back as Object[] whose elements are Maps, and booleans inside them
        // come back as Boolean.
        Object[] tabs = (Object[]) config.get("controllerInfos");
        assertEquals("CATALOG", ((Map) tabs[0]).get("controllerType"));
        assertEquals(Boolean.FALSE, ((Map) tabs[0]).get("showNavBar"));
        assertEquals(Integer.valueOf(3), config.getIntegerMap("matchMakingAnswerLimits").get("q1"));
        // A size of 1 confirms that the string entry q2 was dropped.
        assertEquals(1, config.getIntegerMap("matchMakingAnswerLimits").size());
        // The date element is read as UTC and returned as a java.util.Date.
        assertEquals(1780300800000L, ((Date) config.get("eventStartDate")).getTime());
        // Asking for a map under a key that holds a string gives null rather than an exception.
        assertNull(config.getStringMap("kcheck_url"));
    }

    @Test(expected = XmlPullParserException.class)
    public void brokenPlistFailsWhenStrict() throws Exception {
        // An element the parser does not know, inside a dict, makes strict parsing throw
        // XmlPullParserException.
        new PlistParser().parse("<plist><dict><key>a</key><unknown/></dict></plist>", true);
    }

    @Test
    public void permissionPromptTimesExpire() {
        String key = "locationPermissionRequestTime";
        // Starts from no stored time, so the outcome does not depend on an earlier test.
        SymeVexCFApp.getInstance().removePref(key);
        assertTrue(PermissionHelper.isExpired(key, PermissionHelper.dayWindow));
        // With no stored time the key counts as expired, yet clearIfExpired returns false because
        // there is nothing to remove.
        assertFalse(PermissionHelper.clearIfExpired(key, PermissionHelper.dayWindow));

        PermissionHelper.recordRequestTime(key);
        assertFalse(PermissionHelper.isExpired(key, PermissionHelper.dayWindow));
        assertFalse(PermissionHelper.clearIfExpired(key, PermissionHelper.dayWindow));

        // Stores a time one day plus one second in the past, as a millisecond string, which is the
        // format recordRequestTime uses.
        SymeVexCFApp.getInstance().putStringPref(key, Long.toString(System.currentTimeMillis() - PermissionHelper.dayMillis - 1000));
        assertTrue(PermissionHelper.isExpired(key, PermissionHelper.dayWindow));
        // The same stored time is still inside a two-day window, so the window argument decides
        // expiry.
        assertFalse(PermissionHelper.isExpired(key, 2 * PermissionHelper.dayMillis));
        assertTrue(PermissionHelper.clearIfExpired(key, PermissionHelper.dayWindow));
        // clearIfExpired removes the preference itself, not just its value.
        assertNull(SymeVexCFApp.getInstance().getStringPrefs(key));
    }
}
