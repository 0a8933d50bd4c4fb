/*
 * Runs the content update end to end through the same callbacks StartActivity uses, against
 * FairServer started by AppRun. Calls records each callback in volatile fields, and the tests poll
 * those fields with AppRun.waitFor because the work finishes on other threads. Calls must come in
 * this order: installBundledContent (initialize, then loadConfigs), then requestContentList, then
 * startUpdate with the items that were received. The server field is stopped after each test
 * unless a test already stopped it.
 */
package de.teldatix.android.eyeguidecf.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import de.teldatix.android.eyeguidecf.AppRun;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import app.database2.AppDatabase;
import app.feed.CacheTarget;
import app.feed.ContentItem;
import standin.FairServer;

/**
 * The content update as StartActivity joins it after the start: bundled content installed, content list from the
 * stand-in server, download, update.sql, version switch, cleanup; a download that fails ends in onError.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentUpdateTest {
    /**
     * Set to null by a test that stops the server itself, so stop() does not stop it a second
     * time.
     */
    private FairServer server;

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    /** What StartActivity's callbacks receive. */
    static class Calls implements SyncCallback.ReadyCallback, SyncCallback.LoadCallback, SyncCallback.SimpleCallback {
        /**
         * These fields are written from callbacks on worker threads and read by the polling
         * lambdas; volatile makes those writes visible.
         */
        volatile boolean ready, finished;
        volatile Throwable fault;
        volatile List<ContentItem> items;
        volatile String message;

        @Override public void onStateChanged(ContentItem target, SyncState mode, int progress, int max) { }
        @Override public boolean isCancelled() { return true; }
        @Override public void onReady() { ready = true; }
        /**
         * Every failure path writes the same field, so one wait on fault != null covers list,
         * install and update errors.
         */
        @Override public void onFault(Throwable tr) { fault = tr; }
        /**
         * The first argument of onLoaded is kept as message.
         */
        @Override public void onLoaded(String timestamp, List<ContentItem> loaded) { message = timestamp; items = loaded; }
        @Override public void onLoadError(Exception e) { fault = e; }
        @Override public void onFinished() { finished = true; }
        @Override public void onError(Exception e) { fault = e; }
    }

    /**
     * Shared with NotificationAlarmsTest. It waits up to 60 s for ready or fault and fails on any
     * fault. Only after that does it load the configs of the installed version.
     */
    public static void installBundledContent() {
        Calls calls = new Calls();
        SymeVexCFApp.getInstance().getContentCache().initialize(calls);
        assertTrue("content installed", AppRun.waitFor(() -> calls.ready || calls.fault != null, 60_000));
        assertNull(calls.fault);
        SymeVexCFApp.getInstance().loadConfigs();
    }

    private static int exhibitors(String name) {
        // The name is bound as a parameter. The row count says whether update.sql added the
        // exhibitor, and try-with-resources closes the cursor.
        try (Cursor c = AppDatabase.INSTANCE.query("SELECT ID FROM FIRMEN WHERE NAME = ?", name)) {
            return c.getCount();
        }
    }

    @Test
    public void updateInstallsTheNewerDataVersionWithItsExhibitor() throws Exception {
        server = AppRun.startServer();
        installBundledContent();
        // The version and folder are recorded before the update, so the switch and the cleanup can
        // be checked afterwards.
        long before = ContentSyncManager.getStoredVersion(CacheTarget.DATABASE);
        File oldDir = new File(ContentSyncManager.getStorageDir(CacheTarget.DATABASE), Long.toString(before));
        assertTrue(oldDir.isDirectory());
        assertEquals(0, exhibitors("Zenith Scaffolding Oy"));

        Calls calls = new Calls();
        ContentSyncManager cache = SymeVexCFApp.getInstance().getContentCache();
        cache.requestContentList(calls);
        assertTrue(AppRun.waitFor(() -> calls.items != null || calls.fault != null, 30_000));
        assertNull(calls.fault);
        assertEquals(1, calls.items.size());
        assertEquals("data", calls.items.get(0).getType());

        cache.startUpdate(calls, calls.items);
        // The wait also needs !isUpdating, because the cleanup may still be running after
        // onFinished.
        assertTrue(AppRun.waitFor(() -> (calls.finished || calls.fault != null) && !cache.isUpdating(), 60_000));
        assertNull(calls.fault);

        long after = ContentSyncManager.getStoredVersion(CacheTarget.DATABASE);
        assertEquals(Long.parseLong(calls.items.get(0).getVersion()), after);
        // The old version folder is removed after the switch, possibly later, which is why this is
        // polled.
        assertTrue(AppRun.waitFor(() -> !oldDir.exists(), 10_000));
        // update.sql must be gone once it has been applied, and the new exhibitor row shows that
        // it did run.
        assertFalse(new File(ContentSyncManager.getStorageDir(CacheTarget.DATABASE), after + "/en/update.sql").exists());
        assertEquals(1, exhibitors("Zenith Scaffolding Oy"));
        assertTrue(server.received("/content/files/").size() > 0);
    }

    @Test
    public void failingDownloadEndsInTheErrorCallbackAndKeepsTheContent() throws Exception {
        server = AppRun.startServer();
        installBundledContent();
        long before = ContentSyncManager.getStoredVersion(CacheTarget.DATABASE);
        Calls calls = new Calls();
        ContentSyncManager cache = SymeVexCFApp.getInstance().getContentCache();
        cache.requestContentList(calls);
        assertTrue(AppRun.waitFor(() -> calls.items != null || calls.fault != null, 30_000));
        assertNotNull(calls.items);
        // Stopping the server after the list arrives makes every download in startUpdate fail.
        server.stop();
        server = null;

        cache.startUpdate(calls, calls.items);
        // There is no isUpdating condition here, because on failure only the fault is expected.
        assertTrue(AppRun.waitFor(() -> calls.finished || calls.fault != null, 60_000));
        assertNotNull(calls.fault);
        assertFalse(calls.finished);
        // On failure the stored version stays as it was and the old version's files remain in
        // place.
        assertEquals(before, ContentSyncManager.getStoredVersion(CacheTarget.DATABASE));
        assertTrue(new File(ContentSyncManager.getStorageDir(CacheTarget.DATABASE), before + "/config.plist").exists());
    }

    /**
     * The start joins it all: the own app-version check (no newer version), the crash report of an earlier run sent
     * to crashreport_url and deleted, the newer content offered and installed, and its exhibitor in the list.
     */
    @Test
    public void startInstallsTheOfferedUpdateAndTheListShowsTheNewExhibitor() throws Exception {
        File log = new File(StorageManager.INSTANCE.getLogsDir(), "a_fair_err_1.txt");
        // The report must exist before launch so that the start finds a crash log from an earlier
        // run.
        StorageManager.INSTANCE.writeString(log, "java.lang.IllegalStateException: earlier run", false);
        AppRun run = AppRun.launch(null);
        try {
            EgcfFragmentActivity shell = run.toShell(60_000);
            assertNotNull("the main shell did not show", shell);
            assertEquals(1, run.server.received("/eccpack/getAndroidAppVersion").size());
            assertTrue(run.server.received("/content/files/").size() > 0);
            // After the start, the stored DATABASE version is 2, the version the server offers.
            assertEquals(2, ContentSyncManager.getStoredVersion(CacheTarget.DATABASE));
            assertFalse(log.exists());
            boolean sent = false;
            // Each report is sent in its own request, so one of the /crash/ bodies must carry the
            // log text.
            for (FairServer.Received report : run.server.received("/crash/")) {
                sent |= report.text().contains("earlier run");
            }
            assertTrue(sent);

            shell.openUri(Uri.parse("egcf://companies"));
            // The one-element array lets the polling lambda hand back the list it found.
            final ListView[] list = new ListView[1];
            assertTrue(AppRun.waitFor(() -> (list[0] = find(shell.getWindow().getDecorView(), ListView.class)) != null
                    && list[0].getCount() > 0, 10_000));
            // ListView creates rows only for visible positions, so it scrolls to the end to bring
            // the newest exhibitor's row into the window.
            list[0].setSelection(list[0].getCount() - 1);
            assertTrue(AppRun.waitFor(() -> AppRun.texts(shell).contains("Zenith Scaffolding Oy"), 10_000));
        } finally {
            run.stop();
        }
    }

    /**
     * Depth-first search that returns the first view of the given type which isShown(), meaning it
     * and all its ancestors are visible; it returns null when there is none.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v) && v.isShown()) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }
}
