/*
 * Coordinates installing bundled content, checking for a newer app build, fetching the remote
 * content list and applying downloaded content updates, each as an AsyncTask on the shared serial
 * executor. Every public entry method adds its callback to that operation's listener set under the
 * matching lock, and starts a task only if none is pending; the task later clears its field and
 * notifies the whole set. Installed content lives per CacheTarget in a storage root holding one
 * directory per version number, and the active version is kept as a string preference under the
 * type key. An update copies the active version directory, unzips downloads onto the copy, then
 * switches the stored versions, deletes old folders in a follow-up cleanup task and calls
 * reloadApp so databases and services reopen.
 */
package de.teldatix.android.eyeguidecf.content;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.bauma16.R;

import app.base.BaseActivity;

import app.api.ExhibitorSync;
import app.api.DownloadsDatabase;
import app.api.AppointmentsDatabase;
import app.api.BooksDatabase;

import app.feed.CacheTarget;
import app.feed.ContentItem;
import app.feed.ContentDownloader;

import app.database.QueryCache;
import app.database2.AppDatabase;

import app.settings.AppLogger;

import app.geofence.GeofenceRegistrar;

import app.util.AppUtils;
import app.util.HttpClient;
import app.util.HttpResponse;
import app.util.OperationCallback;
import app.util.PlistParser;
import app.util.UriUtils;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

public final class ContentSyncManager {
    
    /**
     * Each lock guards one listener set and its task field: initLock covers initListeners,
     * initTask and initializing; contentLock, versionLock and updateLock cover the content list,
     * version check and update sets.
     */
    private final ReentrantLock initLock = new ReentrantLock();
    private final ReentrantLock contentLock = new ReentrantLock();
    private final ReentrantLock versionLock = new ReentrantLock();
    private final ReentrantLock updateLock = new ReentrantLock();
    
    private InitTask initTask;
    private ContentListTask contentListTask;
    private VersionCheckTask versionCheckTask;
    private UpdateTask updateTask;
    /**
     * Stays true after a successful init, so later initialize calls answer at once; only
     * notifyInitFailed and clearInitializing set it back to false.
     */
    private boolean initializing = false;
    
    /**
     * Being sets, registering one callback twice still gives one notification per event; completed
     * tasks never clear these sets, so a callback also hears later runs until removeListener drops
     * it.
     */
    private HashSet<SyncCallback.ReadyCallback> initListeners = new HashSet<>();
    private HashSet<SyncCallback.SaveCallback> versionListeners = new HashSet<>();
    private HashSet<SyncCallback.LoadCallback> contentListeners = new HashSet<>();
    private HashSet<SyncCallback.SimpleCallback> updateListeners = new HashSet<>();
    
    
    
    /**
     * Every task here, including the CleanupTask queued after an update, goes to
     * AsyncTask.SERIAL_EXECUTOR, so their doInBackground bodies run one after another and never
     * overlap.
     */
    protected final void executeTask(AsyncTask<Object, Integer, Object> task, Object... params){
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, params);
    }    
    
    /**
     * Falls back to "en" whenever the storage manager reports no localized database.
     */
    public static String getAppLanguage() {        
        return StorageManager.INSTANCE.hasLocalizedDatabase() ? StorageManager.INSTANCE.getLanguage() : "en";
    }

    /**
     * UNDEFINED gives null, so callers must filter it out before calling methods on the result, as
     * needsInstall does.
     */
    public static File getStorageDir(final CacheTarget type) {
        switch (type) {
            case DATABASE:
                return StorageManager.INSTANCE.getDataDir();
            case PICTURES:
                return StorageManager.INSTANCE.getPicsDir();
            case WEB:
                return StorageManager.INSTANCE.getWebStorageDir();
        }
        return null;
    }

    /**
     * True as soon as any defined type has a bundled version above the stored one (bundled 5,
     * stored 3) or its storage root directory does not exist; false only when every type passes
     * both checks.
     */
    public static boolean needsInstall() {
        for (CacheTarget type : CacheTarget.values()) {
            if (type == CacheTarget.UNDEFINED) {
                continue;
            }

            long sver = getStoredVersion(type);
            long aver = getBundledVersion(type);

            if (aver > sver) {
                return true;
            }
            
            if(!getStorageDir(type).exists()){
                return true;
            }
        }

        return false;
    }

    /**
     * Versions come from string resources parsed as long, so a non-numeric resource throws
     * NumberFormatException; UNDEFINED gives 0.
     */
    public static long getBundledVersion(final CacheTarget type) {
        switch (type) {
            case DATABASE:
                return Long.parseLong(SymeVexCFApp.getInstance().getString(R.string.app_initial_db_ver));
            case PICTURES:
                return Long.parseLong(SymeVexCFApp.getInstance().getString(R.string.app_initial_pics_ver));
            case WEB:
                return Long.parseLong(SymeVexCFApp.getInstance().getString(R.string.app_initial_web_ver));
        }
        return 0;
    }

    /**
     * Uses the key without a language suffix, e.g. "data"; an absent preference reads as 0, so any
     * bundled version above 0 counts as newer.
     */
    public static long getStoredVersion(final CacheTarget type) {
        final String key = getTypeKey(type, false);
        final String prefs = SymeVexCFApp.getInstance().getStringPrefsDefault(key, null);
        return prefs != null ? Long.parseLong(prefs) : 0;
    }

    /**
     * Inverse of getTypeKey without language; any other key, including a suffixed one such as
     * "data_en", maps to UNDEFINED.
     */
    public static CacheTarget typeFromKey(final String key) {
        if (key.equals("data")) {
            return CacheTarget.DATABASE;
        } else if (key.equals("pics")) {
            return CacheTarget.PICTURES;
        } else if (key.equals("web")) {
            return CacheTarget.WEB;
        }
        return CacheTarget.UNDEFINED;
    }

    private static void putStoredVersion(final CacheTarget type, final long value) {
        final String key = getTypeKey(type, false);
        SymeVexCFApp.getInstance().putStringPref(key, Long.toString(value));
    }

    /**
     * UNDEFINED leaves the key empty; with includeLang the default locale's language is appended,
     * e.g. PICTURES under a German locale gives "pics_de".
     */
    public static String getTypeKey(final CacheTarget type, final boolean includeLang) {
        String key = "";

        switch (type) {
            case DATABASE:
                key = "data";
                break;
            case PICTURES:
                key = "pics";
                break;
            case WEB:
                key = "web";
                break;
        }

        if (includeLang) {
            key += "_" + Locale.getDefault().getLanguage();
        }

        return key;
    }
    
    /**
     * Runs after init and after an update succeeds or fails, so the app picks up whichever version
     * directories the stored versions now point to.
     */
    private static void reloadApp() {
        SymeVexCFApp.getInstance().loadConfigs();
        BaseActivity.ensureInitialized();
        ContentSyncManager.initContentStores();

        DownloadsDatabase.getInstance().reopenDatabase();
        AppointmentsDatabase.getInstance().reopenDatabase();
        BooksDatabase.getInstance().attachDatabase();

        SymeVexCFApp.getInstance().refreshServices();

        // The loaded flag reflects only whether the word list is available.
        final boolean wordLst = AppUtils.isWordListAvailable();
        SymeVexCFApp.getInstance().loaded = wordLst;
        
        SymeVexCFApp.getInstance().loadFeatureFlags();
    }
    
    private static void initContentStores() {
        ExhibitorSync.getInstance().resetAndSync();
    }
    
    /**
     * Creates a new GeofenceRegistrar on every call and connects it with the application instance.
     */
    public static void startBackgroundSync() {
        GeofenceRegistrar registrar = new GeofenceRegistrar();
        registrar.connect(SymeVexCFApp.getInstance());
    }
    
    /**
     * Example: stored 3 and bundled 5 unzips the asset into root/5, stores 5 and deletes root/3. A
     * missing root with equal versions reinstalls but deletes nothing, because sver equals aver.
     */
    private static void installBundle(final CacheTarget type, final String file) throws IOException {
        long sver = getStoredVersion(type);
        long aver = getBundledVersion(type);
        
        if (aver <= sver && getStorageDir(type).exists()) {
            return;
        }
        
        // Copies the pressVersion preference into switchToPressVersion, which UpdateTask reads to
        // choose "p" suffixed target directories and the renaming steps.
        String isPress = SymeVexCFApp.getInstance().getStringPrefsDefault("pressVersion", "false");
        if (isPress.equals("true"))
            SymeVexCFApp.getInstance().putStringPref("switchToPressVersion", "true");

        File dir = new File(getStorageDir(type), Long.toString(aver));
        dir.mkdirs();

        SymeVexCFApp.getInstance().copyAssetZip(file, dir);
        // The version is recorded only after the copy returns, so an IOException from the copy
        // keeps the old stored version and the next needsInstall check asks again.
        putStoredVersion(type, aver);

        if (sver != aver) {
            StorageManager.INSTANCE.deleteDirectory(new File(getStorageDir(type), Long.toString(sver)));
        }
    }
    
    private static void installDatabase() throws IOException {        
        // Closes the database before its files are replaced by the bundle.
        AppDatabase.INSTANCE.close();
        installBundle(CacheTarget.DATABASE, "data");
    }

    private static void installPictures() throws IOException {
        installBundle(CacheTarget.PICTURES, "pics");
    }

    private static void installWeb() throws IOException {
        installBundle(CacheTarget.WEB, "web");
    }
    
    /**
     * Posts each file's text as octet-stream, with $(NAME) replaced by the URL-encoded name, the
     * text length and "_" pfx "_", e.g. "log.txt" of 120 chars with pfx "int" gives
     * "log.txt120_int_". A file is deleted only on HTTP 200, so failed uploads stay for the next
     * run; an IOException stops the remaining files. A missing folder makes listFiles return null
     * and nothing is sent.
     */
    private void uploadFolder(String url_pat, File sdir, String pfx) throws IOException {
        File[] files = sdir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.getName().startsWith(".compactdisk_extended_attributes")) {
                    continue;
                }

                String data = StorageManager.INSTANCE.readText(f);
                String url = url_pat.replace("$(NAME)",
                       URLEncoder.encode(f.getName(), "UTF-8")
                       + data.length()+ "_"+ pfx +"_");

                StringBuffer httpBuf = new StringBuffer();
                int result = HttpClient.post(url, data.getBytes(), "application/octet-stream", httpBuf);

                if (result == 200) {
                    f.delete();
                }
            }
        }
    }
    
    /**
     * Writes the ".nomedia" marker file Android's media scanner honours into the base directory
     * once; a write failure is only logged so init continues.
     */
    private void ensureNoMediaFile() {
        File none = new File(StorageManager.INSTANCE.getBaseDir(), ".nomedia");
        if (!none.exists()) {
            try {
                StorageManager.INSTANCE.writeString(none, "nomedia", false);
            } catch (Exception eEx) {
                AppLogger.error(ContentSyncManager.class, eEx);
            }
        }
    }
    
    /**
     * With initTask already cleared, the next initialize call starts a fresh InitTask instead of
     * answering at once.
     */
    public void clearInitializing() {
        initializing = false;
    }
    
    /**
     * Passing null makes the upload read its endpoint from urlconfig.plist.
     */
    public void sendCrashReports() {
        uploadCrashReports(null);
    }
    
    /**
     * Concurrent callers share one pending VersionCheckTask and every registered listener receives
     * its outcome; a null callback still starts the check.
     */
    public void checkAppVersion(SyncCallback.SaveCallback callback) {
        versionLock.lock();

        if (callback != null) {
            versionListeners.add(callback);
        }

        if (versionCheckTask == null) {
            executeTask(versionCheckTask = new VersionCheckTask());
        }

        versionLock.unlock();
    }
    
    /**
     * Same pattern as checkAppVersion: one pending ContentListTask serves every listener
     * registered while it runs.
     */
    public void requestContentList(SyncCallback.LoadCallback callback) {
        contentLock.lock();

        if (callback != null) {
            contentListeners.add(callback);
        }

        if (contentListTask == null) {
            executeTask(contentListTask = new ContentListTask());
        }

        contentLock.unlock();
    }
    
    /**
     * Services are stopped, a local shutdown broadcast sent and the database closed before the
     * task starts, since the update replaces content directories. If an update is already running,
     * the items argument is ignored and the caller only joins its listeners.
     */
    public void startUpdate(SyncCallback.SimpleCallback callback, final List<ContentItem> items) {
        updateLock.lock();
        
        if (callback != null) {
            updateListeners.add(callback);
        }
        
        if (updateTask == null) {
            
            SymeVexCFApp.getInstance().stopServices();
            AppLogger.info("sending EYEGUIDECFACTIVITY_SHUTDOWN");
            LocalBroadcastManager.getInstance(SymeVexCFApp.getInstance().getApplicationContext())
                    .sendBroadcast(new Intent("EYEGUIDECFACTIVITY_SHUTDOWN"));
            AppDatabase.INSTANCE.close();
            
            executeTask(updateTask = new UpdateTask(items));
        }
        
        updateLock.unlock();
    }
    
    /**
     * Registers only while an update is pending and reports whether it did; with no update running
     * the listener is not added and false is returned.
     */
    public boolean addUpdateListener(SyncCallback.SimpleCallback listener) {
        boolean success = false;

        updateLock.lock();

        if (updateTask != null) {
            updateListeners.add(listener);
            success = true;
        }

        updateLock.unlock();

        return success;
    }
    
    /**
     * Takes each lock in turn and removes the callback from all four sets; sets that lack it are
     * unchanged.
     */
    public void removeListener(SyncCallback callback) {
        initLock.lock();
        initListeners.remove(callback);
        initLock.unlock();

        contentLock.lock();
        contentListeners.remove(callback);
        contentLock.unlock();

        versionLock.lock();
        versionListeners.remove(callback);
        versionLock.unlock();

        updateLock.lock();
        updateListeners.remove(callback);
        updateLock.unlock();
    }
    
    /**
     * Synchronizes on the instance rather than updateLock; true from startUpdate until
     * notifyFinished or notifyFailure clears the task.
     */
    public synchronized boolean isUpdating() {
        return updateTask != null ? true : false;
    }
    
    /**
     * The first call registers the callback, sets initializing and starts InitTask; callers
     * arriving while that task runs are queued, and once it has completed onReady runs at once on
     * the caller's thread. After clearInitializing during a running task, a new caller joins the
     * running task because initTask is still set.
     */
    public void initialize(final SyncCallback.ReadyCallback callback) {
        initLock.lock();

        if (initializing) {
            AppLogger.info("already initialized");

            if (callback != null) {
                // notifyInitDone clears initTask, so a null task or a finished status both mean
                // initialization completed.
                if (initTask == null || initTask.getStatus() == AsyncTask.Status.FINISHED) {
                    callback.onReady();
                } else {
                    initListeners.add(callback);
                }
            }
        } else {
            AppLogger.info("starting InitTask");
            if (callback != null) {
                initListeners.add(callback);
            }

            initializing = true;

            if (initTask == null) {
                executeTask(initTask = new InitTask());
            }
        }

        initLock.unlock();
    }
    
    /**
     * A null endpoint is read from the "crashreport_url" entry of urlconfig.plist; if that is
     * still null nothing is sent. The external logs go with prefix "alt" and the internal ones
     * with "int". Every exception, from a missing plist to a network error, is swallowed so the
     * calling task continues.
     */
    public void uploadCrashReports(String endPointUrl) {
        try {
            if(endPointUrl==null){
                File c = StorageManager.INSTANCE.getFile("urlconfig.plist",false,false);
                PlistParser plist = new PlistParser();
                plist.parse(StorageManager.INSTANCE.readText(c),true);
                endPointUrl = plist.getValue("crashreport_url");
            }
            
            if(endPointUrl!=null){
                uploadFolder(endPointUrl, StorageManager.INSTANCE.getLogsDir(), "alt");
                uploadFolder(endPointUrl, StorageManager.INSTANCE.getInternalLogsDir(), "int");
            }
        } catch (Exception ex) {
        }
    }
    
    
    /**
     * Runs the update for a fixed item list: for each item of known type it downloads the files,
     * copies the active version directory to a new target, unzips the downloads onto it and, for
     * the database, runs SQL scripts. Stored versions are switched only in onPostExecute on
     * success; on failure partial artifacts are deleted and listeners get the error.
     */
    private final class UpdateTask extends AsyncTask<Object, Integer, Object> {

        final List<ContentItem> items;
        /**
         * Only used to time the SQL step.
         */
        long startTime;
        /**
         * Set before each item's download so progress callbacks name the item in work; CleanupTask
         * reports the last one.
         */
        ContentItem currentItem;

        public UpdateTask(final List<ContentItem> items) {
            super();
            this.items = items;
            this.startTime = 0;
        }

        /**
         * Collects, per item, the directory named by its version and its downloaded files in the
         * update directory. Stored versions are unchanged at this point, so the previous content
         * stays active.
         */
        private void cleanupArtifacts(final List<ContentItem> items) {
            ArrayList<File> cleanup = new ArrayList<>();

            for (ContentItem citem : items) {
                CacheTarget type = typeFromKey(citem.getType());

                cleanup.add(new File(getStorageDir(type), citem.getVersion()));

                for (int i = 0; i < citem.getFileCount(); i++) {
                    cleanup.add(new File(StorageManager.INSTANCE.getUpdateDir(), citem.getFileName(i)));
                }
            }

            // One try covers every deletion, so the first exception stops the rest and is only
            // logged.
            try {
                for (File f : cleanup) {
                    if (!f.isDirectory()) {
                        f.delete();
                    } else {
                        StorageManager.INSTANCE.cleanDirectory(f, true);
                    }
                }
            } catch (Exception eEx) {
                AppLogger.error(UpdateTask.class, new Exception("Failed to clean up updates artifacts",eEx));
            }
        }

        /**
         * Target is the item's version, plus "p" while switchToPressVersion is "true" (version
         * "12" gives "12p"). Copying the active directory first keeps every file the downloads do
         * not replace.
         */
        private File applyUpdate(final ContentItem citem, final CacheTarget type) throws IOException {
            File target = new File(getStorageDir(type), citem.getVersion() + (isPressVersion() ? "p" : ""));
            File base = new File(getStorageDir(type), Long.toString(getStoredVersion(type)));

            StorageManager.INSTANCE.copyDirectory(base, target, true);
            
            return target;
        }

        /**
         * Downloads each file of the item in order into the update directory. base is the byte
         * count of files already finished, so a second file at 100 bytes after a 400-byte first
         * reports 500 of the total; a missing total size is sent as 0.
         */
        private List<File> downloadFiles(final ContentItem citem) throws Exception {
            List<File> files = new ArrayList<>();
            int sum = 0;
            int totalSize = (citem.getTotalSize() != null ? citem.getTotalSize() : 0);
            
            for (int i = 0; i < citem.getFileCount(); i++) {
                File updfile = new File(StorageManager.INSTANCE.getUpdateDir(), citem.getFileName(i));
                
                // Copied into final locals because the anonymous callback can only capture
                // effectively final values.
                final int base = sum;
                final int totalSz = totalSize;

                ContentDownloader.getInstance().downloadItem(citem, i, updfile, new OperationCallback<Integer>() {
                    @Override
                    public void onOperationResult(Integer result, int progress, int total) {
                        UpdateTask.this.publishDownloadProgress(base + progress, totalSz);
                    }
                });
                
                // The file length is read right after downloadItem returns, so the next file's
                // progress starts from this sum.
                sum += updfile.length();                
                files.add(updfile);
            }
            
            return files;
        }

        /**
         * Runs on the main thread from onPostExecute. For each item it queues the active version
         * directory (renamed with "_old" in press mode) and the downloads for deletion, then
         * stores the new version, which makes the new directory active. Press mode then renames
         * "p" targets to plain names and resets its flag; the bitmap cache is cleared only when
         * pictures changed, the query cache always.
         */
        private ArrayList<File> prepareFiles(List<ContentItem> items) {
            ArrayList<File> toDelete = new ArrayList<>();
            boolean imgv = false;

            for (ContentItem item : items) {
                CacheTarget type = typeFromKey(item.getType());

                File base = new File(getStorageDir(type), Long.toString(getStoredVersion(type)));

                if (isPressVersion()) {
                    File old = new File(base.getAbsolutePath() + "_old");
                    // A failed rename is only logged; base still moves to the "_old" path queued
                    // for deletion.
                    if (!base.renameTo(old)) {
                        AppLogger.error("could not rename " + base.getAbsolutePath() + " to " + old.getAbsolutePath());
                    }
                    base = old;
                }

                toDelete.add(base);

                for (int i = 0; i < item.getFileCount(); i++) {
                    toDelete.add(new File(StorageManager.INSTANCE.getUpdateDir(), item.getFileName(i)));
                }

                // The item version must be numeric; Long.parseLong throws otherwise.
                putStoredVersion(type, Long.parseLong(item.getVersion()));

                if (type == CacheTarget.PICTURES) {
                    imgv = true;
                }
            }

            if (isPressVersion()) {
                for (ContentItem fitem : items) {
                    CacheTarget type = typeFromKey(fitem.getType());

                    // isPressVersion is still true here because the flag is reset only after this
                    // loop.
                    File old = new File(getStorageDir(type), fitem.getVersion() + (isPressVersion() ? "p" : ""));
                    File target = new File(getStorageDir(type), fitem.getVersion());
                    if (!old.renameTo(target)) {
                        AppLogger.error("could not rename " + old.getAbsolutePath() + " to " + target.getAbsolutePath());
                    }
                }

                SymeVexCFApp.getInstance().putStringPref("switchToPressVersion", "false");
            }
            
            if (imgv) {
                SymeVexCFApp.getInstance().getBitmapCache().clear();
            }

            // Query cache failures are ignored so version switching completes.
            try {
                QueryCache.getInstance().clear();
            } catch (Exception eEx) {
            }
            
            return toDelete;
        }

        private boolean isPressVersion() {
            return SymeVexCFApp.getInstance().getStringPrefsDefault("switchToPressVersion", "false").equals("true");
        }


        /**
         * Publishes one value, seen as the UPDATE state, and only if at least one listener reports
         * isCancelled true; the break keeps it to one publish.
         */
        private void publishStep(int step) {
            updateLock.lock();

            for (SyncCallback listener : updateListeners) {
                if (listener.isCancelled()) {
                    publishProgress(step);
                    break;
                }
            }

            updateLock.unlock();
        }

        /**
         * Publishes (total, current), which onProgressUpdate turns into the DOWNLOAD state, under
         * the same isCancelled gate as publishStep.
         */
        private void publishDownloadProgress(int curr, int total) {
            updateLock.lock();

            for (SyncCallback listener : updateListeners) {
                if (listener.isCancelled()) {
                    publishProgress(total, curr);
                    break;
                }
            }

            updateLock.unlock();
        }

        /**
         * Clearing updateTask makes isUpdating false and lets the next startUpdate start a new
         * task; listeners stay registered after being told.
         */
        private void notifyFailure(final Exception eEx) {
            updateTask = null;
            updateLock.lock();
            for (SyncCallback.SimpleCallback listener : updateListeners) {
                listener.onError(eEx);
            }
            updateLock.unlock();
        }

        private void notifyFinished() {
            updateTask = null;
            updateLock.lock();
            for (SyncCallback.SimpleCallback listener : updateListeners) {
                listener.onFinished();
            }
            updateLock.unlock();
        }

        /**
         * Walks target breadth-first by appending subdirectories to the list being iterated. Each
         * update.sql that has an eyec.bin beside it is imported into that file and then deleted,
         * so it is not run again; scripts without eyec.bin stay in place.
         */
        private void applySqlUpdates(final File target) {
            // search for update scripts and apply
            ArrayList<File> directories = new ArrayList<>();
            directories.add(target);
            for (int index = 0; index < directories.size(); index++) {
                File dir = directories.get(index);
                
                File[] list = dir.listFiles();
                for (File fyl : list) {
                    if (fyl.isDirectory()) {
                        directories.add(fyl);
                    } else {
                        if (fyl.getName().equals("update.sql")) {
                            // directories.get(index) is dir, the folder holding the script.
                            File newDbFile = new File(directories.get(index),"eyec.bin");
                            if(newDbFile.exists()){
                                AppDatabase.INSTANCE.importSqlScript(newDbFile.getPath(), fyl.getPath());
                                fyl.delete();
                            }
                        }
                    }
                }
            }
        }

        /**
         * Skips UNDEFINED items; any exception stops the remaining items. The return value picks
         * the onPostExecute branch: the item list on success, the exception on failure.
         */
        @Override
        protected Object doInBackground(Object... params) {
            try {
                // downloads and update start here
                for (ContentItem citem : items) {
                    CacheTarget type = typeFromKey(citem.getType());

                    if (type == CacheTarget.UNDEFINED) {
                        continue;
                    }
                    
                    this.currentItem = citem;

                    List<File> downloads = this.downloadFiles(citem);

                    publishStep(0);
                    File target = applyUpdate(citem, type);

                    for (File dfile : downloads) {

                        StorageManager.INSTANCE.unzipFile(dfile, target);

                        if (type == CacheTarget.DATABASE) {
                            startTime = System.currentTimeMillis();
                            applySqlUpdates(target);
                            // Integer seconds, e.g. 2500 ms logs "2".
                            long duration = (System.currentTimeMillis() - startTime) / 1000;
                            String info = Long.toString(duration);
                            AppLogger.info(UpdateTask.class, "Update end, duration: "+ info);
                        }
                    }
                }
            } catch (Exception eEx) {
                String info = eEx.toString();
                AppLogger.info(UpdateTask.class, "Update failed: "+ info);
                // cleanupArtifacts catches its own errors, and the log here records the original
                // update exception.
                try {
                    cleanupArtifacts(items);
                } catch (Exception aeEx) {
                    AppLogger.error(UpdateTask.class, eEx);
                }
                return eEx;
            }
            
            return this.items;
        }

        /**
         * Two values mean DOWNLOAD with total then current; one value means UPDATE with 0 and the
         * step. Every listener receives it, not only those that passed the isCancelled gate.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            updateLock.lock();
            for (SyncCallback listener : updateListeners) {
                if (progress.length > 1) {
                    listener.onStateChanged(currentItem, SyncCallback.SyncState.DOWNLOAD, progress[0], progress[1]);
                } else {
                    listener.onStateChanged(currentItem, SyncCallback.SyncState.UPDATE, 0, progress[0]);
                }
            }
            updateLock.unlock();
        }

        /**
         * On failure reloadApp reopens what startUpdate closed before listeners get onError. On
         * success versions switch here and cleanup runs as a separate task, so listeners hear
         * onFinished only after cleanup and reload, and isUpdating stays true until then.
         */
        @Override
        protected void onPostExecute(final Object result) {
            if (result instanceof Exception) {
                try{
                    reloadApp();
                }catch(Exception eEx){
                    AppLogger.error(ContentSyncManager.class, eEx);
                }
                
                notifyFailure((Exception) result);
            } else {
                ArrayList<File> cleanups = prepareFiles((List<ContentItem>) result);
                executeTask(new CleanupTask(cleanups));
            }
        }
        
        /**
         * Deletes the paths returned by prepareFiles, reports the CLEANUP state, reloads the app
         * and ends the update with the outer task's notify methods.
         */
        private final class CleanupTask extends AsyncTask<Object, Integer, Object> {
            ArrayList<File> files;

            public CleanupTask(ArrayList<File> files) {
                this.files = files;
            }

            /**
             * Same isCancelled gate as publishStep, reported as CLEANUP.
             */
            private void publishCleanupProgress(int step) {
                updateLock.lock();

                for (SyncCallback listener : updateListeners) {
                    if (listener.isCancelled()) {
                        publishProgress(step);
                        break;
                    }
                }

                updateLock.unlock();
            }
            
            @Override
            protected void onProgressUpdate(Integer... progress) {
                updateLock.lock();
                for (SyncCallback listener : updateListeners) {
                    listener.onStateChanged(currentItem, SyncCallback.SyncState.CLEANUP, 0, progress[0]);
                }
                updateLock.unlock();
            }
            
            /**
             * The first failing deletion stops the rest and is only logged; null is always
             * returned, so reload and notification always follow.
             */
            @Override
            protected Object doInBackground(Object... params) {
                try{
                    // cleanup
                    publishCleanupProgress(0);
                    for (File f : files) {
                        if (!f.isDirectory()) {
                            f.delete();
                        } else {
                            StorageManager.INSTANCE.cleanDirectory(f, true);
                        }
                    }
                } catch (Exception eEx) {
                    AppLogger.error(UpdateTask.class, new Exception("Failed to clean up updates artifacts",eEx));
                } 
                return null;
            }
            
            /**
             * A reload failure reaches listeners as onError rather than onFinished, although the
             * stored versions are already switched.
             */
            @Override
            protected void onPostExecute(final Object result) {
                try {
                    reloadApp();
                } catch (Exception eEx) {
                    AppLogger.error(ContentSyncManager.class, eEx);
                    notifyFailure(eEx);
                    return;
                }

                notifyFinished();
            }
        }
    }
    
    /**
     * Uploads pending crash reports, then fetches the remote item list; the result is that list or
     * the exception thrown.
     */
    private final class ContentListTask extends AsyncTask<Object, Integer, Object> {
        
        /**
         * Clearing contentListTask lets the next requestContentList start a new fetch; listeners
         * stay registered.
         */
        private void notifyContentError(final Exception eEx) {
            contentLock.lock();
            contentListTask = null;
            
            for (SyncCallback.LoadCallback listener : contentListeners) {
                listener.onLoadError(eEx);
            }
            
            contentLock.unlock();
        }
        
        private void notifyContentLoaded(final String version, List<ContentItem> items) {
            contentLock.lock();
            contentListTask = null;
            
            for (SyncCallback.LoadCallback listener : contentListeners) {
                listener.onLoaded(version, items);
            }
            
            contentLock.unlock();
        }

        @Override
        protected Object doInBackground(Object... params) {
            try {
                sendCrashReports();
                return ContentDownloader.getInstance().fetchItems();
            } catch (Exception eEx) {
                return eEx;
            }
        }

        /**
         * A non-empty list reports the first item's group key as the version; null or empty
         * reports "" with null items.
         */
        @Override
        protected void onPostExecute(final Object result) {
            List<ContentItem> items = null;
            if (result != null && result instanceof Exception) {
                notifyContentError((Exception) result);
            } else {
                items = (List<ContentItem>) result;
                if (items != null && items.size() > 0) {
                    notifyContentLoaded(items.get(0).getGroupKey(), items);
                } else {
                    notifyContentLoaded("", null);
                }
            }
        }
    }
    
    /**
     * Asks the server for the latest version code of this app alias; true only when that number
     * exceeds the installed versionCode.
     */
    private final class VersionCheckTask extends AsyncTask<Object, Integer, Object> {
        
        private void notifyVersionError(final Exception eEx) {
            versionCheckTask = null;
            versionLock.lock();
            for (SyncCallback.SaveCallback listener : versionListeners) {
                listener.onSaveError(eEx);
            }
            versionLock.unlock();
        }
        
        private void notifyVersionResult(final boolean result) {
            versionCheckTask = null;
            versionLock.lock();
            for (SyncCallback.SaveCallback listener : versionListeners) {
                listener.onSaved(result);
            }
            versionLock.unlock();
        }

        /**
         * Replaces APP_NAME with the app alias and VER with the installed versionCode. A non-200
         * status or an error response returns null; otherwise the body without newlines is parsed,
         * e.g. "42\n" gives 42, beating an installed 40. A parse failure comes back as the
         * exception.
         */
        @Override
        protected Object doInBackground(Object... params) {
            StringBuffer dbuf = new StringBuffer();
            try {
                sendCrashReports();
                boolean result = false;

                PackageManager manager = SymeVexCFApp.getInstance().getPackageManager();
                String pkg = SymeVexCFApp.getInstance().getApplicationContext().getPackageName();
                PackageInfo mPInfo = manager.getPackageInfo(pkg, 0);
                String url = UriUtils.eccPackUri("getAndroidAppVersion.php?name=$(APP_NAME)&appversion=$(VER)");
                url = url.replace("$(APP_NAME)", SymeVexCFApp.getInstance().aliasName).replace("$(VER)", Integer.toString(mPInfo.versionCode));
                HttpResponse httpResp = HttpClient.fetchToBuffer(url, dbuf, false);

                if (httpResp.getStatusCode() == 200) {
                    String message = dbuf.toString();

                    if (httpResp.isError()) {
                        return null;
                    }

                    int remoteVersion = Integer.parseInt(message.replace("\n", ""));
                    if (remoteVersion > mPInfo.versionCode) {
                        result = true;
                    }
                } else {
                    return null;
                }

                return result;
            } catch (Exception eEx) {
                return eEx;
            }
        }

        /**
         * No answer (null) is reported as onSaved(false), not as an error.
         */
        @Override
        protected void onPostExecute(final Object result) {
            if (result == null || result instanceof Boolean) {
                notifyVersionResult(result != null && (boolean) result);
            } else if (result instanceof Exception) {
                notifyVersionError((Exception) result);
            }
        }
    }
    /**
     * Resets versions when storage is empty, writes the marker file, installs the three bundles
     * and uploads crash reports, publishing progress between steps; onPostExecute then reloads the
     * app before listeners get onReady.
     */
    private final class InitTask extends AsyncTask<Object, Integer, Object> {
        
        // one progress step per content type plus two extra steps
        private final int stepCount = CacheTarget.values().length - 1 + 2;
        /**
         * If CacheTarget holds exactly the four constants used here, stepCount is 5 and stepSize
         * 20, so the six advanceProgress calls publish 0, 20, 40, 60, 80 and 100.
         */
        private final int stepSize = 100 / stepCount;
        SyncCallback.SyncState state = SyncCallback.SyncState.INIT;
        
        /**
         * With no files in storage, stored versions drop to 0, so installBundle reinstalls each
         * bundle even if preferences survived.
         */
        void resetVersions() {
            if (!StorageManager.INSTANCE.hasFiles()) {
                putStoredVersion(CacheTarget.DATABASE, 0);
                putStoredVersion(CacheTarget.PICTURES, 0);
                putStoredVersion(CacheTarget.WEB, 0);
            }
        }

        /**
         * Resetting initializing lets the next initialize call start a new InitTask.
         */
        private void notifyInitFailed(final Throwable eEx) {
            initLock.lock();
            initTask = null;
            initializing = false;
            for (SyncCallback.ReadyCallback listener : initListeners) {
                listener.onFault(eEx);
            }
            initLock.unlock();
        }

        /**
         * Leaves initializing true so later initialize calls run onReady at once.
         */
        private void notifyInitDone() {
            initLock.lock();
            initTask = null;
            for (SyncCallback.ReadyCallback listener : initListeners) {
                listener.onReady();
            }
            initLock.unlock();
        }

        /**
         * Unlike the update variants there is no break, so the value is published once per
         * listener whose isCancelled is true.
         */
        private void publishInitProgress(int percent) {
            initLock.lock();

            for (SyncCallback.ReadyCallback listener : initListeners) {
                if (listener.isCancelled()) {
                    publishProgress(percent);
                }
            }

            initLock.unlock();
        }
        
        /**
         * Publishes the current value and returns the next one a step higher.
         */
        int advanceProgress(final int prog) {
            publishInitProgress(prog);
            return prog + stepSize;
        }

        /**
         * On an exception that is not a full-disk error, the error is logged and crash reports go
         * to the startup dumps endpoint, with failures there ignored; the original exception is
         * returned as the result.
         */
        @Override
        protected Object doInBackground(Object... params) {
            int progress = 0;
            try {
                AppLogger.info("InitTask::doInBackground");

                progress = advanceProgress(progress);

                resetVersions();
                ensureNoMediaFile();

                progress = advanceProgress(progress);
                installDatabase();

                progress = advanceProgress(progress);
                installPictures();

                progress = advanceProgress(progress);
                installWeb();

                progress = advanceProgress(progress);
                sendCrashReports();

                progress = advanceProgress(progress);

                AppLogger.info("InitTask::doInBackground done");
                return null;
            } catch (Exception eEx) {
                Exception fallback = eEx;

                if (!AppLogger.isDiskFullException(eEx)) {
                    try {
                        AppLogger.error(InitTask.class, eEx);
                        uploadCrashReports(UriUtils.eccPackUri("getDumps.php?name=$(NAME)startup_"));
                    } catch (Exception eEx2) {
                        
                    }
                }

                return fallback;
            }
        }

        /**
         * Listeners get stepCount as the third argument and the percentage as the fourth, with no
         * item.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            initLock.lock();
            for (SyncCallback.ReadyCallback listener : initListeners) {
                listener.onStateChanged(null, SyncCallback.SyncState.INIT, stepCount, progress[0]);
            }
            initLock.unlock();
        }

        /**
         * reloadApp is guarded as Throwable so errors are caught too; they are logged unless
         * caused by a full disk or a failed native library load, then reported as a fault with
         * initializing reset.
         */
        @Override
        protected void onPostExecute(final Object result) {
            if (result != null && result instanceof Exception) {
                notifyInitFailed((Exception) result);
            } else {
                try {
                    reloadApp();
                } catch (Throwable eEx) {
                    if (!AppLogger.isDiskFullException(eEx) && !AppLogger.isNativeLibraryLoadFailure(eEx)) {
                        AppLogger.error(ContentSyncManager.class, eEx);
                    }
                    
                    notifyInitFailed(eEx);
                    return;
                }
                
                notifyInitDone();
            }
        }
    }
}
