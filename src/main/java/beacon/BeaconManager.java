/*
 * Singleton that drives beacon scanning through the AltBeacon library and turns range results into
 * time-windowed push notifications, hall-unlock notices and position updates. initialize creates
 * the instance, binds it as consumer and starts BeaconService; onBeaconServiceConnect then sets
 * scan periods and starts ranging. Each didRangeBeaconsInRegion waits for the content cache before
 * matching beacons to configured action groups. Notification cooldowns live in shared preferences.
 * Position is computed on a worker thread that is replaced only after the previous one ends.
 * Static methods reach the state through the one instance field, which release clears.
 */
package beacon;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;
import de.teldatix.android.eyeguidecf.content.SimpleBroadCastReceiver;
import de.teldatix.android.eyeguidecf.content.SyncCallback;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.logging.LogManager;

import app.api.RouteMapManager;
import app.database2.AppDatabase;
import app.database2.EventLogger;
import app.feed.ContentItem;
import app.model2.Item;
import app.model2.LoadMode;
import app.model3.Beacon;
import app.query.HallQuery;
import app.query.ProductItem;
import app.settings.AppLogger;
import app.settings.AppSettings;
import app.util.AnalyticsTracker;
import app.util.AppUtils;
import app.util.CallNotifications;
import app.util.KeyValueEntry;
import app.util.UriUtils;

import beacon.ranging.BeaconMeasurement;

import org.altbeacon.beacon.service.BeaconService;

/**
 * Acts as BeaconConsumer, so the library binds its service through bindService and unbindService
 * below, and as both monitor and range notifier for regionId.
 */
public final class BeaconManager implements BeaconConsumer, MonitorNotifier, RangeNotifier {

    private final Context context;
    private final org.altbeacon.beacon.BeaconManager beaconScanner;
    /**
     * Null before initialize and after release; the static entry points check it before touching
     * the instance.
     */
    private static BeaconManager instance = null;
    private boolean regionsFound;
    /**
     * Passed to BeaconLocator.setHistorySize and, with the one-minute (60000 ms) value below, to
     * setHistoryTimeout before every location update.
     */
    private static int sampleCount = 5;
    private static long sampleIntervalMs = TimeUnit.MINUTES.toMillis(1);
    /**
     * Static, so only the first location failure prints a stack trace and logs the bare message;
     * later ones are logged with the exception.
     */
    private static boolean locationErrorLogged;
    private final NotificationManager notificationManager;
    private final SyncListener scanListener;
    /**
     * Null identifiers make this region match any beacon id, so ranging reports every beacon the
     * parsers decode.
     */
    private final Region regionId = new Region("EGCFBeaconRegion", null, null, null);
    /**
     * Time of the last demo notification; 0 lets the first demo check pass at once.
     */
    private long lastDemoTime = 0;
    /**
     * Action groups from the beacon config "mapping", keyed by lowercased name.
     */
    private Map<String, ActionGroup> regionsByName;
    /**
     * Known beacon locations from the database keyed by Beacon.getKey; findRegion looks readings
     * up here.
     */
    private Map<String, Beacon> regionsByKey;
    /**
     * Set in onBeaconServiceConnect; isScanning reports it.
     */
    private boolean started = false;
    /**
     * True while foreground monitoring and ranging run; keeps suspendScanning and resumeScanning
     * from repeating their work.
     */
    private boolean locating = false;
    private long lastStopTime = 0;
    /**
     * Non-null while a location calculation runs, which makes calculateAsync drop new batches.
     */
    private Thread locationThread;
    /**
     * Kept so release stops the same service, and so initialize starts it only once.
     */
    private Intent serviceIntent;
    /**
     * When true, each location calculation also appends the beacon list to a log file through
     * logLocations.
     */
    private boolean logEnabled = false;

    /**
     * Registers scanListener with the scanner's parser list (undone in release), clears any beacon
     * simulator, and loads action groups and beacon locations so hasRegions and isRunning hold
     * right after construction.
     */
    private BeaconManager(Context context)  {
        this.context = context;
        this.beaconScanner = org.altbeacon.beacon.BeaconManager.getInstanceForApplication(context);
        org.altbeacon.beacon.BeaconManager.setBeaconSimulator(null);
        this.scanListener = new SyncListener();
        this.beaconScanner.getBeaconParsers().add(this.scanListener);
        this.notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        lastDemoTime = 0;
        loadRegionRules();
        loadRegionsByKey();

    }

    /**
     * Returns false with no instance when the config is missing. On the first call it builds the
     * instance; if the event window is not current and the database holds no beacon locations, it
     * sets a start alarm (only when the event is still ahead) and releases the instance again.
     * Otherwise it binds, starts BeaconService once and sets the stop alarm. Later calls with an
     * instance present just return true.
     */
    public static boolean initialize(Context context) {
        if (!ensureConfig()) {
            return false;
        }
        if (instance == null) {

            instance = new BeaconManager(context);
            if (!BeaconManager.isEventActive() && !BeaconManager.isRunning()) {
                // Needs eventStartDate in the config; a start time already past sets no alarm.
                if (System.currentTimeMillis() < BeaconManager.getEventStart().getTime()) {
                    instance.scheduleStartAlarm();
                }
                release();
                return false;
            }
            // Binding leads the library to call bindService and, once connected,
            // onBeaconServiceConnect.
            instance.beaconScanner.bind(instance);

            // Routes the library's logging through AppLogger.
            LogManager.setLogger(AppLogger.getInstance());
            try {

                if (instance.serviceIntent == null) {
                    instance.serviceIntent = new Intent(SymeVexCFApp.getInstance().getApplicationContext(), BeaconService.class);
                    SymeVexCFApp.getInstance().getApplicationContext().startService(instance.serviceIntent);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
            instance.scheduleEndAlarm();

        }
        return true;
    }

    /**
     * Rebuilds regionsByKey from the database; regionsFound becomes true only when at least one
     * location exists and is not reset to false here.
     */
    private void loadRegionsByKey() {
        regionsByKey = new HashMap<>();
        List<Beacon> beacons = AppDatabase.INSTANCE.findBeaconLocations();

        if (beacons != null && beacons.size() > 0) {
            for (Beacon region : beacons) {
                regionsByKey.put(region.getKey(), region);
            }

            regionsFound = true;
        }
    }

    /**
     * Each mapping entry becomes an ActionGroup built from its original key and value map, stored
     * under the lowercased key. A missing mapping leaves the map empty.
     */
    private void loadRegionRules() {
        regionsByName = new HashMap<>();
        Map mapping = (Map) SymeVexCFApp.getInstance().getBeaconConfig().get("mapping");
        if (mapping != null) {
            // The cast is unchecked: the config must supply string keys and map values, or
            // ActionGroup construction gets the wrong types.
            Set<Map.Entry<String, Map<String, Object>>> entries = (Set<Map.Entry<String, Map<String, Object>>>)mapping.entrySet();
            for (Map.Entry<String, Map<String, Object>> entry : entries) {
                regionsByName.put(entry.getKey().toLowerCase(), new ActionGroup(entry.getKey(), entry.getValue()));
            }
        }
    }


    /**
     * Same inclusive, null-open range test as ActivationWindow, taken against the current clock.
     */
    private static boolean isWithin(Date start, Date end) {
        long timeMillis = System.currentTimeMillis();
        long startMillis = start == null ? Long.MIN_VALUE : start.getTime();
        long endMillis = end == null ? Long.MAX_VALUE : end.getTime();

        return timeMillis >= startMillis && timeMillis <= endMillis;
    }


    /**
     * Demo mode (config "demo", default false) allows one demo every 60000 ms: with lastDemoTime 0
     * the first call passes, a call 30 s later fails, one at 60 s passes and resets the clock.
     */
    private boolean isDemoDue() {
        boolean demo = (boolean)SymeVexCFApp.getInstance().getBeaconConfig().getValue("demo", false);
        if (demo) {
            if (System.currentTimeMillis() - lastDemoTime >= 60000) {
                lastDemoTime = System.currentTimeMillis();
                return true;
            }
        }
        return false;
    }

    /**
     * False with no config; otherwise whether now lies between eventStartDate and eventEndDate,
     * where a null date leaves that side open.
     */
    public synchronized static boolean  isEventActive() {
        if (isConfigLoaded()) {
            return isWithin(getEventStart(), getEventEnd());
        }
        return false;
    }

    /**
     * Opens the window one day (86400000 ms) early: with a start at T, any time from T minus
     * 86400000 up to the end counts. Needs eventStartDate.
     */
    public static boolean isEventSoon() {
        if (isConfigLoaded()) {

            long startTime = getEventStart().getTime();
            long dayBeforeStart = startTime - TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);
            Date dayBefore = new Date(dayBeforeStart);
            return isWithin(dayBefore, getEventEnd());
        }
        return false;
    }


    /**
     * Posted to the main thread by calculateLocation; any exception from RouteMapManager is logged
     * and not rethrown.
     */
    private static void sendLocation(double longitude, double latitude, String id, float distance) {
        try {
            RouteMapManager.getInstance().updateLocation(longitude, latitude, id, distance);
        } catch (Exception e) {
            AppLogger.error("setBeaconLocation error:", e);
        }
    }

    /**
     * Runs on locationThread. Only a location array of exactly two values, longitude first and
     * latitude second, is forwarded with the locator's identifier and accuracy, posted to the main
     * looper. The finally block clears locationThread so the next range batch can start a new
     * worker, even after an exception.
     */
    private void calculateLocation(List beacons) {
        try {
            BeaconLocator locator = BeaconLocator.getInstance();
            locator.setHistorySize(sampleCount);
            locator.setHistoryTimeout(sampleIntervalMs);
            if (locator.updateLocation(beacons)) {
                if (locator.getLocation() != null && locator.getLocation().length == 2) {
                    final double longitude = locator.getLocation()[0];
                    final double latitude = locator.getLocation()[1];
                    final String id = locator.getIdentifier();
                    final float distance = locator.getAccuracy();
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            sendLocation(longitude, latitude, id, distance);
                        }
                    };
                    mainHandler.post(myRunnable);

                }
            }
            if (logEnabled) {
                logLocations(beacons);
            }
        } catch (Exception e) {
            if (!locationErrorLogged) {
                locationErrorLogged = true;
                e.printStackTrace();
                AppLogger.error("calculateCurrentLocation error:" + e.getMessage());
            } else {
                AppLogger.error("calculateCurrentLocation error:", e);
            }
        } finally {
            if (locationThread != null) {
                locationThread = null;
            }
        }
    }

    /**
     * Erases every last-notified time written by recordNotified, so all cooldowns start over.
     */
    public static void clearPreferences() {
        SymeVexCFApp.getInstance().getSharedPreferences("beacon_conf", Context.MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * Does nothing until the scan service is connected. true puts the scanner in background mode
     * (slower scan cycle), false in foreground mode; the shell passes true when it pauses.
     */
    public static void setScanEnabled(boolean enabled) {
        if (isScanning()) {
            instance.beaconScanner.setBackgroundMode(enabled);
        }
    }
    
    /**
     * Sets a one-shot RTC_WAKEUP alarm at eventStartDate that broadcasts startBeaconAction to
     * SimpleBroadCastReceiver. FLAG_UPDATE_CURRENT reuses a pending intent with the same action
     * and request code 0, and FLAG_IMMUTABLE is added on Android M and later.
     */
    private void scheduleStartAlarm() {

        Intent alarmIntent = new Intent(SymeVexCFApp.getInstance().getApplicationContext(), SimpleBroadCastReceiver.class);
        alarmIntent.setAction(SimpleBroadCastReceiver.startBeaconAction);
        PendingIntent pendingIntent;
        int flag = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag |= PendingIntent.FLAG_IMMUTABLE;
        }
        pendingIntent = PendingIntent.getBroadcast(SymeVexCFApp.getInstance().getApplicationContext(), 0, alarmIntent, flag);

        AlarmManager mgr = (AlarmManager) SymeVexCFApp.getInstance().getSystemService(Context.ALARM_SERVICE);
        Calendar cal = Calendar.getInstance();
        cal.setTime(getEventStart());
        try {
            mgr.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
        } catch (Exception ex) {
            AppLogger.error("failed to start ACTION_START_BEACON alarm", ex);
        }
    }

    /**
     * Mirrors scheduleStartAlarm for eventEndDate and stopBeaconAction; the different action keeps
     * the two pending intents apart despite the shared request code 0. An exception from
     * AlarmManager.set here reaches the caller.
     */
    private void scheduleEndAlarm() {
        Intent alarmIntent = new Intent(SymeVexCFApp.getInstance().getApplicationContext(), SimpleBroadCastReceiver.class);
        alarmIntent.setAction(SimpleBroadCastReceiver.stopBeaconAction);

        PendingIntent pendingIntent;
        int flag = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag |= PendingIntent.FLAG_IMMUTABLE;
        }
        pendingIntent = PendingIntent.getBroadcast(SymeVexCFApp.getInstance().getApplicationContext(), 0, alarmIntent, flag);

        AlarmManager mgr = (AlarmManager) SymeVexCFApp.getInstance().getSystemService(Context.ALARM_SERVICE);
        Calendar cal = Calendar.getInstance();
        cal.setTime(getEventEnd());

        mgr.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
    }

    /**
     * Builds a "beacon" notification from the action's text, URL and trigger delay, tagged with
     * beaconActionId. A nonzero delay hands it to SimpleBroadCastReceiver for later delivery;
     * otherwise it is shown now under an id taken from a fresh object's hash code, so it normally
     * does not replace earlier ones.
     */
    private void notifyRegion(WindowEntry region, String beaconActionId) {
        final Notification notification = CallNotifications.createNotificationWithType(null, region.getWindow().getText(), region.getWindow().getUrl(),
                new KeyValueEntry[] { new KeyValueEntry("beaconActionId", beaconActionId) }, "beacon", region.getWindow().getTriggerDelay());

        if (region.getWindow().getTriggerDelay() != 0) {
            SimpleBroadCastReceiver.scheduleNotification(notification, region.getWindow().getTriggerDelay());
        } else {
            notificationManager.notify(new Object().hashCode(), notification);
        }
    }

    /**
     * Analytics key of uppercased UUID, major and minor joined by underscores, e.g. UUID "u",
     * major 3, minor 7 gives "U_3_7".
     */
    String buildRegionKey(BeaconRegion region) {
        return region.getUuid().toUpperCase() + "_" + region.getMajor() + "_" + region.getMinor();
    }

    /**
     * Takes the first group and then the first child whose keys start with "demo", in HashMap
     * order, so which one is not fixed. It notifies one action of that child with action id "demo"
     * and stops; with no match nothing is sent.
     */
    private void sendDemoNotification() {
        for (ActionGroup region : regionsByName.values()) {
            if (region.getKey().startsWith("demo")) {
                for (ActionGroup child : region.getChildren().values()) {
                    if (child.getKey().startsWith("demo")) {
                        // Index drawn by AppUtils.randomInRange over 0 to length-1.
                        int index = AppUtils.randomInRange(0, child.getActions().length - 1);
                        notifyRegion(new WindowEntry(child, child.getActions()[index]), "demo");
                        return;
                    }
                }
            }
        }
    }

    /**
     * Despite its name this starts foreground monitoring and ranging of the region (locating is
     * then true); the shell calls it when it comes to the front. It acts only after the scan
     * service is connected and the app reports beacons ready. lastStopTime starts the 2 s guard
     * used by resumeScanning.
     */
    public synchronized static void suspendScanning() {
        try {
            if (isScanning() && SymeVexCFApp.getInstance().isBeaconReady()) {
                if (instance != null && instance.beaconScanner != null) {
                    if (!instance.locating) {
                        instance.beaconScanner.setBackgroundMode(false);
                        instance.beaconScanner.startMonitoringBeaconsInRegion(instance.regionId);
                        instance.beaconScanner.startRangingBeaconsInRegion(instance.regionId);
                        instance.lastStopTime = System.currentTimeMillis();
                        instance.locating = true;
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.error(e);
        }
    }


    /**
     * Despite its name this stops monitoring and ranging and turns the scanner to background mode
     * (the shell calls it when it pauses outside the event). Requests within 2000 ms of the last
     * suspendScanning are ignored: a suspend at t followed by a resume at t+1500 keeps scanning.
     */
    public synchronized static void resumeScanning() {
        try {
            if (isScanning() &&  instance != null && instance.beaconScanner != null) {
                if (instance.locating) {
                    long currentTime = System.currentTimeMillis();
                    if (currentTime - instance.lastStopTime > 2000L) {
                        instance.beaconScanner.setBackgroundMode(true);
                        instance.beaconScanner.stopMonitoringBeaconsInRegion(instance.regionId);
                        instance.beaconScanner.stopRangingBeaconsInRegion(instance.regionId);
                        instance.locating = false;
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.error(e);
        }
    }
    /**
     * Guard for initialize; logs a warning when the app has no beacon config.
     */
    private static boolean ensureConfig() {
        if (SymeVexCFApp.getInstance().getBeaconConfig() == null) {
            AppLogger.warn("Beacon config is null");
            return false;
        }
        return true;
    }


    /**
     * Appends one line per call to a daily file named "yyyy-MM-dd" plus "beaconLocation.log" in
     * BeaconLocation on external storage: current millis, a tab, then each beacon's toString
     * inside braces. Any I/O or permission failure is swallowed, so logging never interrupts the
     * location calculation.
     */
    private void logLocations(List<Beacon> beacons) {
        try {
            if (beacons != null && beacons.size() > 0) {
                String logFileName;

                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                logFileName = formatter.format(new Date(System.currentTimeMillis()));

                logFileName += "beaconLocation.log";


                File logDir = new File(Environment.getExternalStorageDirectory(),
                        "BeaconLocation");
                if (!logDir.exists()) {
                    logDir.mkdirs();
                }
                File log = new File(logDir, logFileName);
                if (!log.exists()) {
                    log.createNewFile();
                }
                if (log.exists() && log.canWrite()) {
                    StringBuffer logText = new StringBuffer();
                    logText.append(System.currentTimeMillis());
                    logText.append("\t");
                    logText.append("{");
                    for (Beacon beacon : beacons) {
                        logText.append(beacon);
                    }
                    logText.append("}");
                    logText.append("\n");

                    AppUtils.writeStringToFile(logText.toString(), log, true);
                }
            }
        } catch (Exception exception) {
        }
    }


    /**
     * Three gates in order: a once-only action already flagged "true" is skipped; the action must
     * be active now and match the user's interests; the last recorded notification must be absent
     * or old enough. Elapsed time is divided by 1000 first, e.g. 6500 ms since the last one gives
     * 6, which is then compared with getTimeoutMs.
     */
    private boolean shouldNotify(ActionGroup parent, Action window) {

        String actionKey = window.buildKey(parent);
        if (window.isOnce() && SymeVexCFApp.getInstance().getStringPrefsDefault(actionKey, "false").equals("true")) {
            return false;
        }
        long time = System.currentTimeMillis();
        if (window.isActiveAt(time) && window.hasTags()) {
            Date lastNotified = getLastNotified(actionKey);

            if (lastNotified == null || (time - lastNotified.getTime()) / 1000 > getTimeoutMs()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The config value must be a Date or null; any other type fails the cast.
     */
    private static Date getEventEnd() {
        return (Date)SymeVexCFApp.getInstance().getBeaconConfig().get("eventEndDate");
    }

    /**
     * Same cast rule as getEventEnd, for eventStartDate.
     */
    private static Date getEventStart() {
        return (Date)SymeVexCFApp.getInstance().getBeaconConfig().get("eventStartDate");
    }

    /**
     * True once the app holds a beacon config; the event checks return false before that.
     */
    public static boolean isConfigLoaded() {
        return SymeVexCFApp.getInstance().getBeaconConfig() != null;
    }
    /**
     * True when an instance exists and the database held beacon locations when they were last
     * loaded.
     */
    public synchronized static boolean isRunning() {
        return instance != null &&  instance.hasRegions();
    }
    /**
     * True only after onBeaconServiceConnect has run on the current instance.
     */
    public static boolean isScanning() {
        return instance != null && instance.isStarted();
    }

    /**
     * Undoes initialize: removes the parser listener, unbinds, stops BeaconService if this
     * instance started it, and drops the singleton so the next initialize starts from scratch.
     * Alarms already set stay in place.
     */
    public static void release() {
        if (instance != null) {
            instance.beaconScanner.getBeaconParsers().remove(instance.scanListener);
            instance.beaconScanner.unbind(instance);

            if (instance.serviceIntent != null) {
                SymeVexCFApp.getInstance().getApplicationContext().stopService(instance.serviceIntent);
                instance.serviceIntent = null;
            }
            instance = null;
        }
    }

    /**
     * Always false.
     */
    public static boolean isLegacyMode() {
        return false;
    }

    /**
     * Gathers the groups a beacon triggers, most specific first: children of the UUID's group
     * tagged "major_minor", then those tagged with the major alone, then the group itself. Major
     * 3, minor 7 searches tags "3_7" and "3". Returns null when the UUID has no group, which the
     * caller checks.
     */
    private List<ActionGroup> collectRegions(BeaconRegion region) {
        List<ActionGroup> regions = null;
        ActionGroup parent = regionsByName.get(region.getUuid());
        if (parent != null) {
            regions = new ArrayList<>();
            List<ActionGroup> children = parent.findChildrenByTag(String.format("%d_%d", region.getMajor(), region.getMinor()));

            if (children != null) {
                regions.addAll(children);
            }
            children = parent.findChildrenByTag(Integer.toString(region.getMajor()));
            if (children != null) {
                regions.addAll(children);
            }
            regions.add(parent);
        }
        return regions;
    }
    /**
     * Reads the same "beacon_conf" file recordNotified writes; -1 (absent) or any non-positive
     * value means never notified.
     */
    private Date getLastNotified(String actionKey) {
        long timeMillis = SymeVexCFApp.getInstance().getSharedPreferences("beacon_conf", Context.MODE_PRIVATE).getLong(actionKey, -1);

        if (timeMillis > 0) {

            return new Date(timeMillis);
        }
        return null;
    }

    /**
     * Config "timeout" as an int, or 5000 when absent; a non-numeric value is logged and also
     * gives 5000.
     */
    private int getTimeoutMs() {
        try {
            Number timeout;
            return (timeout = (Number) SymeVexCFApp.getInstance().getBeaconConfig().get("timeout")) != null ? timeout.intValue() : 5000;
        } catch (Exception e) {
            AppLogger.error(BeaconManager.class, e);
        }
        return 5000;
    }

    /**
     * Walks from the given group up through getParent, pairing each action active now with the
     * group that owns it, so a parent's actions follow the child's. The list is empty, not null,
     * when nothing applies.
     */
    private List<WindowEntry> collectActiveWindows(ActionGroup region) {
        List<WindowEntry> windows = new ArrayList<>();
        long time = System.currentTimeMillis();
        while (region != null) {
            if (region.hasActions()) {
                for (Action window : region.getActions()) {
                    if (window.isActiveAt(time)) {
                        windows.add(new WindowEntry(region, window));
                    }
                }
            }
            region = region.getParent();
        }
        return windows;
    }

    /**
     * Stores the current millis under the action key; shouldNotify measures the cooldown from it.
     */
    public void recordNotified(String key) {
        SymeVexCFApp.getInstance().getSharedPreferences("beacon_conf", Context.MODE_PRIVATE).edit().putLong(key, new Date().getTime()).apply();
    }


    /**
     * Once the scan service is connected: notifiers and scan periods are set and ranging starts
     * (suspendScanning) until resumeScanning stops it.
     */
    @Override
    public  void onBeaconServiceConnect() {
        // Must be set before suspendScanning runs, since that checks isScanning.
        started = true;

        beaconScanner.setRangeNotifier(this);

        beaconScanner.setMonitorNotifier(this);
        // Each scan lasts 1100 ms in both modes, followed by 10000 ms idle in foreground and 20000
        // ms in background.
        beaconScanner.setForegroundScanPeriod(1100L);
        beaconScanner.setBackgroundScanPeriod(1100L);
        beaconScanner.setForegroundBetweenScanPeriod(10000L);
        beaconScanner.setBackgroundBetweenScanPeriod(20000L);
        suspendScanning();
    }


    /**
     * Empty batches are ignored. Work waits for the content cache: onReady does it and onFault
     * detaches the callback. In onReady a due demo takes precedence and ends the batch, and
     * outside the event window with no known locations nothing happens.
     */
    @Override
    public void didRangeBeaconsInRegion(final Collection<org.altbeacon.beacon.Beacon> regions, Region identifier) {
        if (regions != null && regions.size() > 0) {
            // Rebuilds the location map if it is missing before any lookups.
            if (regionsByKey == null) {
                loadRegionsByKey();
            }
            SymeVexCFApp.getInstance().getContentCache().initialize(new SyncCallback.ReadyCallback() {
                @Override
                public boolean isCancelled() {
                    return false;
                }

                @Override
                public void onFault(Throwable fault) {
                    SymeVexCFApp.getInstance().getContentCache().removeListener(this);
                }

                @Override
                public void onStateChanged(ContentItem item, SyncCallback.SyncState state, int totalCount, int failedCount) {

                }


                @Override
                public void onReady() {
                    if (isDemoDue()) {
                        sendDemoNotification();
                        return;
                    }
                    if (!BeaconManager.isEventActive() && !BeaconManager.isRunning()) {
                        return;
                    }
                    if (regions != null && regions.size() > 0) {
                        List<Beacon> beacons = null;
                        for (org.altbeacon.beacon.Beacon item : regions) {
                            // Only readings decoded as BeaconRegion have the UUID, major and minor
                            // accessors; others are skipped, also for location.
                            if (item instanceof BeaconRegion) {
                                BeaconRegion region = (BeaconRegion) item;
                                List<ActionGroup> regions = collectRegions(region);

                                if (regions != null && !regions.isEmpty()) {
                                    for (ActionGroup child : regions) {
                                        List<WindowEntry> windows = collectActiveWindows(child);
                                        if (windows != null && windows.size() > 0) {
                                            processWindows(windows, region);
                                        }
                                    }
                                    // Hall unlock runs once per hall: the suffixed
                                    // "hall_clearance_" flag is set after the check even when
                                    // nothing was unlocked, so later sightings of that hall skip
                                    // the query.
                                    String stationId = EventLogger.getHall(region);
                                    if (stationId != null && !SymeVexCFApp.getInstance().getBooleanSuffixed("hall_clearance_" + stationId, false)) {

                                        HallQuery hallQuery = new HallQuery(stationId);
                                        ArrayList<Item> products = hallQuery.loadItems(LoadMode.LIST);
                                        ArrayList<ProductItem> unlockedItems = new ArrayList<>();
                                        // Items not yet accessible are the ones counted as
                                        // unlocked by this visit.
                                        for (ProductItem product : (ArrayList<ProductItem>) (ArrayList) products) {
                                            if (!product.isAccessible()) {
                                                unlockedItems.add(product);
                                            }
                                        }
                                        if (unlockedItems.size() > 0) {
                                            AnalyticsTracker.getInstance().trackInnovationUnlock("iBeacon", stationId, unlockedItems.size());
                                            if (AppSettings.isPushNotificationsEnabled()) {
                                                // Hall "*" uses the strings without a hall name; the
                                                // count picks singular or plural, e.g. 1 item gives
                                                // the singular resource, 3 gives the plural with 3
                                                // and the hall id.
                                                final Notification notification = CallNotifications.createNotificationDefault(null, stationId.equals("*") ?
                                                    context.getString(unlockedItems.size() == 1 ? R.string.ig_innovation_unlocked : R.string.ig_innovations_unlocked, unlockedItems.size()) :
                                                    context.getString(unlockedItems.size() == 1 ? R.string.ig_innovation_unlocked_hall : R.string.ig_innovations_unlocked_hall, unlockedItems.size(), stationId),
                                                        UriUtils.innovationHallUri(stationId), null, "innovation");
                                                notificationManager.notify(new Object().hashCode(), notification);
                                            }

                                        }
                                        SymeVexCFApp.getInstance().putSuffixedBoolean("hall_clearance_" + stationId, true);
                                    }
                                }
                                // Beacons with a stored location get this reading attached and are
                                // gathered for one location calculation after the loop; the list
                                // stays null when none matched, which calculateAsync ignores.
                                Beacon beacon = findRegion(region);
                                if (beacon != null) {
                                    if (beacons == null) {
                                        beacons = new ArrayList<>();
                                    }
                                    beacon.setMeasurement(new BeaconMeasurement(item));
                                    beacons.add(beacon);
                                }
                            }
                        }
                        calculateAsync(beacons);
                    }
                }
            });
        }
    }

    /**
     * For each window that passes shouldNotify, the action id falls back to the action key when
     * empty. The time is recorded before anything is shown, so the cooldown applies even with push
     * notifications off, and once-only actions are flagged "true" afterwards. Notification and
     * analytics happen only when push is enabled.
     */
    private void processWindows(List<WindowEntry> windows, BeaconRegion region) {
        for (WindowEntry window : windows) {
            if (shouldNotify(window.getRegion(), window.getWindow())) {
                String actionKey = window.getWindow().buildKey(window.getRegion());
                String actionId = window.getWindow().getId();
                if (TextUtils.isEmpty(actionId)) {
                    actionId = actionKey;
                }
                recordNotified(actionKey);
                if (AppSettings.isPushNotificationsEnabled()) {
                    notifyRegion(window, actionId);
                    AnalyticsTracker.getInstance().trackBeaconView(actionId, buildRegionKey(region));
                }
                if (window.getWindow().isOnce()) {
                    SymeVexCFApp.getInstance().putStringPref(actionKey, "true");
                }
            }
        }
    }

    /**
     * Starts a worker only when no calculation is running and the instance has known locations; a
     * batch arriving meanwhile is dropped, not queued.
     */
    protected void calculateAsync(final List<Beacon> beacons) {
        if (isRunning() && beacons != null && beacons.size() > 0) {
            try {
                if (locationThread == null) {
                    Runnable runnable = () -> calculateLocation(beacons);
                    locationThread = new Thread(runnable);
                    locationThread.start();
                }
            } catch (Exception e) {
                AppLogger.error("calculateCurrentLocation error", e);
            }
        }
    }

    /**
     * Lookup key is the lowercased UUID, major and minor joined by colons, e.g. "u:3:7"; it has to
     * match Beacon.getKey as stored in the database. Null when no locations were loaded.
     */
    protected Beacon findRegion(BeaconRegion region) {

        if (regionsByKey != null) {
            return regionsByKey.get(region.getUuid().toLowerCase() + ":" + region.getMajor() + ":" + region.getMinor());
        }
        return null;
    }

    @Override
    public void unbindService(ServiceConnection connection) {
        context.unbindService(connection);
    }

    /**
     * Monitoring callbacks arrive but are ignored; only ranging results drive behaviour.
     */
    @Override
    public void didDetermineStateForRegion(int i, Region identifier) {

    }

    @Override
    public void didExitRegion(Region identifier) {

    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection connection, int value) {
        boolean result = context.bindService(intent, connection, value);

        return result;
    }

    @Override
    public Context getApplicationContext() {
        return context;
    }

    @Override
    public void didEnterRegion(Region identifier) {

    }

    /**
     * Set by loadRegionsByKey.
     */
    public boolean hasRegions() {
        return regionsFound;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Pairs an action with the group that owns it, as value and key, so shouldNotify and buildKey
     * can use both.
     */
    private static final class WindowEntry extends AbstractMap.SimpleEntry<ActionGroup, Action> {
        public WindowEntry(ActionGroup key, Action value) {
            super(key, value);
        }

        public Action getWindow() {
            return getValue();
        }
        public ActionGroup getRegion() {
            return getKey();
        }
    }

}
