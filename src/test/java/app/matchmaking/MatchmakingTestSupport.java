/*
 * Shared fixture for the matchmaking tests. The constructor starts a MatchmakingServer on a free
 * port, writes the sample configs with that port in matchmaking_url, installs the content
 * database, stops SyncManager and builds a plain Activity whose context the requests use.
 * register, asDevice and cache set up users and the device identity. call and status wrap a
 * request's ResultCallback and block by pumping the main looper. close must run after each test to
 * close the database and stop the server and sync.
 */
package app.matchmaking;

import de.teldatix.android.eyeguidecf.SampleContent;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.Settings;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import app.api.AppointmentsDatabase;
import app.api.DownloadsDatabase;
import app.database2.AppDatabase;
import app.favourites.FavouritesDb;
import app.matchmaking2.ApiBase;
import app.matchmaking2.UserApi;
import app.model4.CalendarRange;
import app.model4.ChoiceStore;
import app.model4.UserProfile;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import ezvcard.VCard;
import ezvcard.property.FormattedName;
import ezvcard.property.StructuredName;
import network.ResultCallback;
import standin.MatchmakingServer;

/**
 * Test side of the matchmaking tests: the stand-in server (its port put into the sample urlconfig), devices
 * (ANDROID_ID) and waiting for the app's request tasks.
 */
public class MatchmakingTestSupport {
    /**
     * A request that receives the callback it reports to. If it throws, the exception propagates
     * out of call or status.
     */
    public interface Call {
        void run(ResultCallback callback) throws Exception;
    }

    public final MatchmakingServer server;
    public final Activity activity;

    /** Puts the sample content's config.plist, urlconfig.plist and uicustom.plist where the app reads them and loads them. */
    public static void loadSampleConfigs() throws Exception {
        // With DEFAULT_PORT the replacement below swaps a text for itself, so the configs keep
        // their port.
        loadSampleConfigs(MatchmakingServer.DEFAULT_PORT);
    }

    /** The same, with the matchmaking stand-in's port in matchmaking_url (so parallel runs do not share a port). */
    static void loadSampleConfigs(int matchmakingPort) throws Exception {
        for (String name : new String[]{"config.plist", "urlconfig.plist", "en/uicustom.plist"}) {
            // Only the "en/" file is localized. Its target name drops that prefix, and the
            // localized flag is passed to StorageManager instead.
            boolean localized = name.startsWith("en/");
            File target = StorageManager.INSTANCE.getFile(name.replace("en/", ""), true, localized);
            String text = new String(Files.readAllBytes(Paths.get("src/main/content/data", name)), StandardCharsets.UTF_8);
            text = text.replace("127.0.0.1:" + MatchmakingServer.DEFAULT_PORT + "/", "127.0.0.1:" + matchmakingPort + "/");
            Files.write(target.toPath(), text.getBytes(StandardCharsets.UTF_8));
        }
        // The configs are reloaded only after all three files are written, so the app picks up the
        // new port.
        SymeVexCFApp.getInstance().loadConfigs();
    }

    public MatchmakingTestSupport() throws Exception {
        // Port 0 lets the server bind any free port, which getPort then reports.
        server = new MatchmakingServer().start(0);
        loadSampleConfigs(server.getPort());
        installContentDb();
        // SyncManager is stopped once the configs and database are in place, and close stops it
        // again.
        cache.SyncManager.getInstance().stop();
        // Fails at once, with the actual URL as the message, if the loaded config did not pick up
        // this server's port.
        assertTrue(ApiBase.getMatchmakingUrl(), ApiBase.getMatchmakingUrl().startsWith("http://127.0.0.1:" + server.getPort() + "/"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The sample content database (eyec.bin made from eyec.sql as the build does), with the favourites attached. */
    public void installContentDb() throws Exception {
        SampleContent.writeDatabase();
        // Favourites are attached after the content database is written. The downloads and
        // appointments databases are then reopened so they work on the new files.
        FavouritesDb.attachFavouriteDb();
        // attached at start by ContentSyncManager
        DownloadsDatabase.getInstance().reopenDatabase();
        AppointmentsDatabase.getInstance().reopenDatabase();
    }

    public void close() {
        AppDatabase.INSTANCE.close();
        server.stop();
        cache.SyncManager.getInstance().stop();
    }

    public void asDevice(String androidId) {
        // Each ANDROID_ID value acts as a separate device, so tests switch it before each user's
        // requests.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
    }

    /** Registers a confirmed user from a new device and caches it as the current user, as the profile editor does. */
    public UserProfile register(String device, String title, String firstName, String lastName) throws Exception {
        asDevice(device);
        VCard card = new VCard();
        StructuredName name = new StructuredName();
        if (title != null) name.getPrefixes().add(title);
        name.setGiven(firstName);
        name.setFamily(lastName);
        card.setStructuredName(name);
        card.setFormattedName(new FormattedName(firstName + " " + lastName));
        card.addEmail(firstName.toLowerCase() + "@example.org");
        UserProfile draft = new UserProfile();
        ChoiceStore themes = new ChoiceStore();
        // The draft gets MM11 as the default choice of MM1.
        themes.setDefault(Arrays.asList("MM11"));
        draft.themes.put("MM1", themes);

        JSONObject res = new JSONObject(call(cb -> UserApi.submitUserProfile(activity, false, draft, cb, card, true)));
        // The cached profile is built from the server's reply, not from the draft: its fields and
        // response data, the confirmed flag as hasVideoChat, and the parsed themes.
        UserProfile profile = new UserProfile();
        profile.readFields(res);
        profile.applyResponse(res);
        profile.hasVideoChat = res.getBoolean("confirmed");
        profile.themes = ApiBase.parseThemes(res.getJSONObject("themes"));
        UserApi.cacheUserProfile(profile);
        return profile;
    }

    public void cache(UserProfile profile) {
        UserApi.cacheUserProfile(profile);
    }

    /** What the accept link of the chat page does: me confirms the other user's contact request. */
    public void acceptContact(UserProfile me, UserProfile other) throws IOException {
        // Replaces "api/" in the matchmaking URL with contact/<me>-<other>. For example, a base
        // ending in api/ with me id b1 and other id a1 ends in contact/b1-a1.
        URL url = new URL(ApiBase.getMatchmakingUrl().replace("api/", "contact/" + me.getId() + "-" + other.getId()));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // getInputStream throws on an HTTP error status, so a failed accept surfaces as an
        // IOException. The page is read to the end so the request completes.
        try (InputStream in = connection.getInputStream()) {
            while (in.read() >= 0) {
                // read the page
            }
        }
    }

    public CalendarRange range(JSONObject slot) throws Exception {
        Calendar from = Calendar.getInstance();
        from.setTimeInMillis(slot.getLong("from"));
        Calendar to = Calendar.getInstance();
        to.setTimeInMillis(slot.getLong("to"));
        // The slot JSON needs from and to as epoch milliseconds plus an integer id; getLong and
        // getInt throw if any of them is missing.
        return new CalendarRange(slot.getInt("id"), from, to);
    }

    /** Runs the request and returns its 200 body; a status or error fails the test. */
    public String call(Call request) throws Exception {
        Object[] result = new Object[1];
        // The callback writes the body string, the Integer status or the exception into result[0],
        // and await pumps the looper until one of them arrives.
        request.run(callback(result));
        await(() -> result[0] != null);
        // Anything but a String fails the test, with the status or the exception in the message.
        if (!(result[0] instanceof String)) fail("request failed: " + result[0]);
        return (String) result[0];
    }

    /** Runs the request and returns the HTTP status it ended with (null on success). */
    public Integer status(Call request) throws Exception {
        Object[] result = new Object[1];
        request.run(callback(result));
        await(() -> result[0] != null);
        // Both success and an exception return null here, so only a non-null value tells which
        // status the request ended with.
        return result[0] instanceof Integer ? (Integer) result[0] : null;
    }

    /**
     * Whichever callback runs last sets the result. A null success body would leave result[0] null
     * and keep await polling until it times out.
     */
    private static ResultCallback callback(Object[] result) {
        return new ResultCallback() {
            @Override
            public void onSuccess(String response) {
                result[0] = response;
            }

            @Override
            public void onStatus(int status, String response) {
                result[0] = status;
            }

            @Override
            public void onError(Exception e) {
                result[0] = e;
            }
        };
    }

    /** Lets the main looper run (request results are posted there) until the condition holds. */
    public void await(BooleanSupplier condition) {
        // The wait allows 10 seconds. Each pass runs the work posted to the main looper, then
        // sleeps 10 ms so background threads can finish and post their results.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // On interrupt the flag is restored and the wait returns without the condition
                // holding, so the caller continues with whatever state exists.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
