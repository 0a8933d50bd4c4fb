/*
 * Tests the content sync rules under Robolectric against a loopback HttpServer that is started
 * before each test on a free port. The app singleton's checkUrl and downloadUrl point at that
 * server, so ContentDownloader and the crash upload reach it. The handler logs every request URI
 * in order and answers by path: /list returns whatever listBody holds at that moment, /crash
 * accepts only queries naming ok.txt, /files/pics_2.zip returns a one-entry zip, and every other
 * path returns 404. Tests set their stored versions as prefs before they call the code. The
 * default Locale is restored after each test because one test changes it.
 */
package de.teldatix.android.eyeguidecf.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.SymeVexCFApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.database2.UpdateInterval;
import app.feed.CacheTarget;
import app.feed.ContentDownloader;
import app.feed.ContentItem;

/**
 * Rules the content install and update rest on: stored vs bundled versions, the storage layout of a
 * content version with its language folders, the zip install guard, the content list and file download of
 * ContentDownloader against a local server, and the list update interval.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentSyncRulesTest {
    private HttpServer server;
    /**
     * Filled in arrival order, so requests.get(0) is the first call a test makes, such as the
     * content list request.
     */
    private final List<String> requests = new ArrayList<>();
    /**
     * Read on each /list request rather than once, so a test can change it between two fetchItems
     * calls.
     */
    private String listBody;
    /**
     * Captured when the test instance is built, before any test sets Locale.GERMAN, and put back
     * in stopServer.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 asks HttpServer for its
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A single context on "/" receives every path, so the branches below do all the routing.
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            String path = exchange.getRequestURI().getPath();
            byte[] body;
            int code = 200;
            if (path.startsWith("/list")) {
                body = listBody.getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/crash")) {
                // ok.txt gets 200 and any other name gets 500, which lets one upload run see one
                // report accepted and one refused.
                code = exchange.getRequestURI().getQuery().contains("ok.txt") ? 200 : 500;
                body = new byte[0];
            } else if (path.equals("/files/pics_2.zip")) {
                body = zip("logos/new.png", "png");
            } else {
                code = 404;
                body = "missing".getBytes(StandardCharsets.UTF_8);
            }
            // A length of 0 makes HttpServer use chunked encoding, so the empty /crash body still
            // ends properly when the stream closes.
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The actual port comes from the running server, because the socket was bound to port 0.
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        SymeVexCFApp.getInstance().checkUrl = base + "/list";
        // The trailing slash lets a file name be appended to give paths such as /files/pics_2.zip,
        // which the handler serves.
        SymeVexCFApp.getInstance().downloadUrl = base + "/files/";
    }

    @After
    public void stopServer() {
        server.stop(0);
        Locale.setDefault(locale);
    }

    /**
     * The entry name is written unchanged, so "../evil.txt" produces an entry that points outside
     * the extraction folder.
     */
    private static byte[] zip(String name, String content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    @Test
    public void bundledContentNeedsInstallUntilStoredAndPresent() {
        // A fresh run has no stored version, which reads as 0, so the bundled content must be
        // installed.
        assertEquals(0, ContentSyncManager.getStoredVersion(CacheTarget.DATABASE));
        assertTrue(ContentSyncManager.needsInstall());

        // Install counts as done only when, for all three types, the pref holds the bundled
        // version and a folder named after that version exists.
        for (CacheTarget type : new CacheTarget[]{CacheTarget.DATABASE, CacheTarget.PICTURES, CacheTarget.WEB}) {
            long bundled = ContentSyncManager.getBundledVersion(type);
            SymeVexCFApp.getInstance().putStringPref(ContentSyncManager.getTypeKey(type, false), Long.toString(bundled));
            assertTrue(new File(ContentSyncManager.getStorageDir(type), Long.toString(bundled)).mkdirs());
        }
        assertFalse(ContentSyncManager.needsInstall());

        // a content folder that went missing is installed again
        StorageManager.INSTANCE.deleteDirectory(ContentSyncManager.getStorageDir(CacheTarget.WEB));
        assertTrue(ContentSyncManager.needsInstall());
        assertEquals(CacheTarget.UNDEFINED, ContentSyncManager.typeFromKey("video"));
    }

    @Test
    public void contentFilesLiveInTheStoredVersionWithEnglishFallback() throws IOException {
        // "data" is the pref key that the DATABASE version is read from, so all lookups below
        // resolve inside folder 7.
        SymeVexCFApp.getInstance().putStringPref("data", "7");
        Locale.setDefault(Locale.GERMAN);
        File en = new File(StorageManager.INSTANCE.getDataDir(), "7/en");
        // With the locale set to German but only an en folder present, lookups must fall back to
        // English.
        assertTrue(en.mkdirs());

        assertEquals(new File(en, "uicustom.plist"), StorageManager.INSTANCE.getFile("uicustom.plist", false, true));
        assertEquals(new File(en, "eyec.bin"), StorageManager.INSTANCE.getConfigFile());
        assertEquals("en", ContentSyncManager.getAppLanguage());

        File de = new File(StorageManager.INSTANCE.getDataDir(), "7/de");
        assertTrue(de.mkdirs());
        // Once 7/de exists, the German folder wins for both the config file and the reported app
        // language.
        assertEquals(new File(de, "eyec.bin"), StorageManager.INSTANCE.getConfigFile());
        assertEquals("de", ContentSyncManager.getAppLanguage());
        // With false as the last argument the file resolves in the version root, not in a language
        // folder.
        assertEquals(new File(StorageManager.INSTANCE.getDataDir(), "7/config.plist"),
                StorageManager.INSTANCE.getFile("config.plist", false, false));
    }

    @Test
    public void unzipRefusesEntriesOutsideTheTarget() throws IOException {
        File target = new File(StorageManager.INSTANCE.getBaseDir(), "unzip");
        StorageManager.INSTANCE.unzip(new ByteArrayInputStream(zip("a/b.txt", "ok")), target);
        assertEquals("ok", StorageManager.INSTANCE.readText(new File(target, "a/b.txt")));
        try {
            // The entry resolves to target/../evil.txt; unzip must throw SecurityException before
            // it writes anything there.
            StorageManager.INSTANCE.unzip(new ByteArrayInputStream(zip("../evil.txt", "x")), target);
            fail("path traversal accepted");
        } catch (SecurityException expected) {
            assertFalse(new File(target.getParentFile(), "evil.txt").exists());
        }
    }

    @Test
    public void contentListOffersOnlyNewerVersionsAndDownloadsTheirFiles() throws Exception {
        // Stored versions: pics 1 and data 3. The list offers pics 2, which is newer, data 3,
        // which is not newer, and video 9, a type with no key, so only pics survives.
        SymeVexCFApp.getInstance().putStringPref("pics", "1");
        SymeVexCFApp.getInstance().putStringPref("data", "3");
        listBody = "{\"message\":\"New content ($(SIZE))\",\"items\":["
                + "{\"type\":\"pics\",\"version\":\"2\",\"files\":[{\"name\":\"pics_2.zip\",\"size\":120}]},"
                + "{\"type\":\"data\",\"version\":\"3\",\"files\":[{\"name\":\"data_3.zip\",\"size\":50}]},"
                + "{\"type\":\"video\",\"version\":\"9\",\"files\":[{\"name\":\"v.zip\",\"size\":1}]}]}";

        List<ContentItem> items = ContentDownloader.getInstance().fetchItems();

        assertEquals(1, items.size());
        ContentItem item = items.get(0);
        assertEquals("pics", item.getType());
        assertEquals("2", item.getVersion());
        // The item size is the sum of its file sizes, here the single 120.
        assertEquals(120L, item.getSize());
        // The list message is kept as the group key with its $(SIZE) placeholder still unfilled.
        assertEquals("New content ($(SIZE))", item.getGroupKey());
        // The list request must report every stored version as a query parameter.
        assertTrue(requests.get(0), requests.get(0).contains("pics=1") && requests.get(0).contains("data=3"));

        File file = new File(StorageManager.INSTANCE.getUpdateDir(), item.getFileName(0));
        List<Integer> progress = new ArrayList<>();
        ContentDownloader.getInstance().downloadItem(item, 0, file, (tag, done, total) -> progress.add(done));
        assertTrue(file.length() > 0);
        // Progress reports the bytes done, so the last report equals the length of the file
        // written.
        assertTrue(progress.contains((int) file.length()));

        // This entry has no size and no message; its file is not served, so the server returns
        // 404.
        listBody = "{\"items\":[{\"type\":\"web\",\"version\":\"5\",\"files\":[{\"name\":\"gone.zip\"}]}]}";
        ContentItem missing = ContentDownloader.getInstance().fetchItems().get(0);
        assertNull(missing.getTotalSize());
        File gone = new File(StorageManager.INSTANCE.getUpdateDir(), "gone.zip");
        try {
            ContentDownloader.getInstance().downloadItem(missing, 0, gone, null);
            fail("failed download accepted");
        } catch (IOException expected) {
            // A failed download throws IOException and must leave no partial file behind.
            assertFalse(gone.exists());
        }
    }

    @Test
    public void crashReportsAreDeletedOnlyWhenTheServerTookThem() throws IOException {
        File logs = StorageManager.INSTANCE.getLogsDir();
        StorageManager.INSTANCE.writeString(new File(logs, "ok.txt"), "trace 1", false);
        StorageManager.INSTANCE.writeString(new File(logs, "bad.txt"), "trace 2", false);

        // $(NAME) in the URL template is replaced per report, and each report is uploaded as its
        // own request.
        new ContentSyncManager().uploadCrashReports(
                "http://127.0.0.1:" + server.getAddress().getPort() + "/crash?name=$(NAME)");

        assertFalse(new File(logs, "ok.txt").exists());
        assertTrue(new File(logs, "bad.txt").exists());
        // The recorded URI must match exactly, including the text that follows the file name.
        assertTrue(requests.toString(), requests.contains("/crash?name=ok.txt7_alt_"));
    }

    @Test
    public void listUpdateIntervalDecidesWhenToCheck() {
        long hourAgo = System.currentTimeMillis() - 3600_000L;
        // NEVER reports not expired even for a last check at time 0.
        assertFalse(UpdateInterval.NEVER.isExpired(0));
        assertTrue(UpdateInterval.ON_START.isExpired(hourAgo));
        // One hour is inside the day; 25 hours is past it.
        assertFalse(UpdateInterval.DAILY.isExpired(hourAgo));
        assertTrue(UpdateInterval.DAILY.isExpired(hourAgo - 24 * 3600_000L));
    }
}
