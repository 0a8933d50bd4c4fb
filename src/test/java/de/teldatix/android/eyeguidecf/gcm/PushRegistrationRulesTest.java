/*
 * Writes a content set "1" to disk with empty config and uicustom plists and a urlconfig whose
 * apns_url uses every $(...) placeholder, loads it, sets one interest and checks that
 * ReceiverService.buildPushUrl fills each placeholder. It then turns the push preference off and
 * checks that the alert value follows it.
 */
package de.teldatix.android.eyeguidecf.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.SymeVexCFApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashSet;

import app.settings.AppSettings;

/**
 * The push server registration URL is built from urlconfig apns_url with the app's and the device's values.
 */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationRulesTest {

    @Test
    public void registrationUrlCarriesTokenSettingsAndInterests() throws Exception {
        SymeVexCFApp app = SymeVexCFApp.getInstance();
        // Points the app at content set "1", which the next lines fill.
        app.putStringPref("data", "1");
        File dir = new File(StorageManager.INSTANCE.getDataDir(), "1");
        String head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>";
        // Empty dicts, so only urlconfig carries any values.
        StorageManager.INSTANCE.writeString(new File(dir, "config.plist"), head + "</dict></plist>", false);
        StorageManager.INSTANCE.writeString(new File(dir, "en/uicustom.plist"), head + "</dict></plist>", false);
        // Written as &amp; because this is plist XML; it is read back as & in the URL.
        // kapp_name_base "fair" fills both $(APP_NAME) and $(APP_PUSH_NAME), as the expected URL
        // shows.
        StorageManager.INSTANCE.writeString(new File(dir, "urlconfig.plist"), head
                + "<key>kapp_name_base</key><string>fair</string><key>apns_url</key><string>"
                + "http://127.0.0.1:1/push?p=$(PLATFORM)&amp;app=$(APP_NAME)&amp;push=$(APP_PUSH_NAME)&amp;t=$(DEVICE_TOKEN)"
                + "&amp;alert=$(PUSH_ALERT)&amp;lang=$(LANGUAGE)&amp;dev=$(DEVELOPMENT)&amp;topics=$(TOPICS)</string>"
                + "</dict></plist>", false);
        // Must run after the files are written so that the new plists are read.
        app.loadConfigs();
        AppSettings.setInterests(new LinkedHashSet<>(Arrays.asList("press")));

        // Trace: "a b" becomes t=a+b, the single interest becomes topics=press, and the enabled
        // preference gives alert=enabled.
        String url = ReceiverService.buildPushUrl("a b");
        assertEquals("http://127.0.0.1:1/push?p=android&app=fair&push=fair&t=a+b&alert=enabled&lang=en"
                + "&dev=production&topics=press", url);

        app.putBooleanPref("pushNotificationsEnabled", false);
        assertTrue(ReceiverService.buildPushUrl("a b").contains("alert=disabled"));
    }
}
