/*
 * Schedules exact alarms for local push notifications taken from the push configuration and for
 * talk reminders, and shows a system notification when such an alarm is broadcast back to this
 * receiver. NotificationData turns a configuration entry, a talk or a received intent into one
 * explicit broadcast intent, and its index becomes the PendingIntent request code that later
 * cancels use to find the same alarm. Talk reminder indices are kept in the "tmn_prefs"
 * preferences under talkReminder_<talk id>, numbered from 1000 by talkNextIndex, so they do not
 * collide with configuration entries numbered from 0 while there are fewer than 1000 of them. The
 * first constructed object becomes a static singleton. hasPending, reschedule, setListener and
 * release act only if it existed before the call, while registerAndReschedule also subscribes it
 * to ExhibitorSync, whose callbacks rebuild or toggle reminders.
 */
package de.teldatix.android.eyeguidecf.content;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;

import app.lecture.Talk;
import app.lecture.TalkListProvider;
import app.lecture.TalkProvider;

import app.api.ActionListener;
import app.api.ExhibitorSync;

import app.feed.ContentItem;

import app.model2.CursorRepository;
import app.model2.Item;
import app.model2.LoadMode;

import app.settings.AppLogger;
import app.settings.AppSettings;

import app.util.AnalyticsTracker;
import app.util.AppUtils;
import app.util.CallNotifications;
import app.util.KeyValueEntry;
import app.util.PlistParser;
import app.util.UriUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * Receives the alarm broadcasts that toIntent addresses to this class and listens to ExhibitorSync
 * actions; both roles share the static instance and its preferences.
 */
public final class TimedNotificationManager extends BroadcastReceiver implements ActionListener {

    /**
     * Told when alarms cannot be scheduled; the only code sent by this class is
     * NOTIFICATION_PERMISSION_REQUIRED, raised when exact alarms are not allowed on Android 12 (S)
     * and later.
     */
    public interface ErrorListener {
        public static final int NOTIFICATION_PERMISSION_REQUIRED = 1;
        void onError(int error);
    }

    /**
     * Holds everything needed to schedule, cancel and display one timed notification, carried from
     * scheduling to receiving as intent extras via toIntent and the Intent constructor.
     */
    private final class NotificationData {
        private final String action;
        private final String title;
        private final String text;
        private final Uri url;
        private final Date date;
        private final Integer index;
        private final String id;
        private final String[] interests;
        private final String sender;

        /**
         * Builds a configuration notification from one plist mapping entry; the values are cast
         * straight to String, Date and String[], so an entry holding another type throws
         * ClassCastException. Interests exist only here and are never written to the intent, so
         * they are checked before scheduling, not on receipt.
         */
        public NotificationData(final Map<String, Object> item, final Integer index) {
            this.action = ACTION_TRIGGER_NOTIFICATION;
            this.title = (String) item.get("title");
            this.text = (String) item.get("text");
            final String uri = (String) item.get("url");
            this.url = uri != null ? Uri.parse(uri) : null;
            this.date = (Date) item.get("date");
            this.id = (String) item.get("id");
            final String[] notificationInterests = (String[]) item.get("interests");
            this.interests = notificationInterests;
            this.sender = (String) item.get("sender");
            this.index = index;
        }

        /**
         * Rebuilds the data from a received alarm intent; the action decides whether it is a
         * reminder, and interests stay null because toIntent does not write them.
         */
        public NotificationData(final Intent intent) {
            this.action = intent.getAction();
            this.title = intent.getStringExtra("title");
            this.text = intent.getStringExtra("text");
            final String uri = intent.getStringExtra("url");
            this.url = uri != null ? Uri.parse(uri) : null;
            // A missing date extra becomes the epoch, 0 ms.
            this.date = new Date(intent.getLongExtra("date", 0L));
            this.id = intent.getStringExtra("id");
            this.interests = null;
            this.sender = intent.getStringExtra("sender");
            // Falls back to request code 0 when the intent carries no index.
            this.index = intent.getIntExtra(EXTRA_INDEX, 0);
        }

        /**
         * Builds a talk reminder: the text is the talk's raw title, the url is the stand reminder
         * URI for its id, and the date is the talk start moved earlier by the configured lead
         * time.
         */
        public NotificationData(final Talk talk, final Integer index) {
            this.action = ACTION_TRIGGER_REMINDER;
            this.title = null;
            this.text = talk.getRawTitle();
            this.url = UriUtils.standReminderUri(talk.getId());

            // move the reminder ahead of the talk's start by the configured lead time
            calendar.setTime(talk.getStartDate());
            // Example: a talk starting at 10:00 with type MINUTES_BEFORE and amount 15 subtracts
            // 15 from Calendar.MINUTE, giving 09:45; for any other type the field is -1 and the
            // start time is used unchanged. The calendar is shared, so setTime, add and getTime
            // must run without another reminder being built in between.
            final int field = getLeadField();
            if (field > 0) {
                calendar.add(field, -(ExhibitorSync.getInstance().getReminderAmount()));
            }
            this.date = calendar.getTime();
            this.index = index;

            this.id = talk.getId();
            this.interests = null;
            this.sender = null;
        }

        /**
         * Produces the broadcast that scheduleAlarm and cancelAlarm wrap in a PendingIntent.
         * Android ignores extras when comparing PendingIntents, so an intent rebuilt with the same
         * action and index matches the scheduled alarm even if text or date differ.
         */
        public Intent toIntent() {
            final Intent intent = new Intent(SymeVexCFApp.getInstance().getApplicationContext(), TimedNotificationManager.class);
            intent.setAction(action);
            if (title != null) {
                intent.putExtra("title", title);
            }
            intent.putExtra("text", text);
            if (url != null) {
                intent.putExtra("url", url.toString());
            }
            // date must be non-null here; a value of 0 makes scheduleAlarm skip the intent.
            intent.putExtra("date", date.getTime());
            intent.putExtra(EXTRA_INDEX, index);
            if (id != null) {
                intent.putExtra("id", id);
            }
            if (sender != null) {
                intent.putExtra("sender", sender);
            }
            return intent;
        }

        /**
         * Maps the configured reminder type to the Calendar field to subtract from; -1 marks a
         * type without a lead time, which the caller's field > 0 test skips.
         */
        private int getLeadField() {
            return switch (ExhibitorSync.getInstance().getReminderType()) {
                case MINUTES_BEFORE -> Calendar.MINUTE;
                case HOURS_BEFORE -> Calendar.HOUR_OF_DAY;
                case DAYS_BEFORE -> Calendar.DAY_OF_YEAR;
                default -> -1;
            };
        }

        public Date getDate() {
            return date;
        }

        public String getId() {
            return id;
        }

        public String getSender() {
            return sender;
        }

        public String getText() {
            return text;
        }

        public String getTitle() {
            return title;
        }

        public Uri getUrl() {
            return url;
        }

        /**
         * Delegates to AppSettings to compare the entry's interests with the user's; used only for
         * configuration entries before they are scheduled.
         */
        public boolean hasInterests() {
            return AppSettings.matchesInterests(interests);
        }

        public boolean isReminder() {
            return ACTION_TRIGGER_REMINDER.equals(action);
        }
    }

    /**
     * The action tells the two kinds apart on receipt; isReminder and onReceive compare against
     * these strings.
     */
    private static final String ACTION_TRIGGER_NOTIFICATION = "de.teldatix.android.eyeguidecf.content.TimedNotificationManager.ACTION_TRIGGER_NOTIFICATION";
    private static final String ACTION_TRIGGER_REMINDER = "de.teldatix.android.eyeguidecf.content.TimedNotificationManager.ACTION_TRIGGER_REMINDER";
    private static final String EXTRA_INDEX = "index";
    /**
     * Set by the first constructor call and cleared only by release.
     */
    private static TimedNotificationManager instance = null;

    /**
     * One Calendar shared by every reminder built in the NotificationData talk constructor, which
     * overwrites its time on each use.
     */
    private static final Calendar calendar = Calendar.getInstance();
    /**
     * Holds talkReminder_<id> mapped to request code, plus talkNextIndex; read through prefs() so
     * a value left null here is loaded later.
     */
    private SharedPreferences prefs;
    private ErrorListener listener;

    /**
     * Any later instance, such as one created to handle a broadcast, does not replace the
     * singleton and leaves prefs null; onReceive still works on it because showNotification does
     * not use prefs.
     */
    public TimedNotificationManager() {
        super();
        if (instance == null) {
            instance = this;
            // The application object may not exist yet here; prefs() then loads the preferences on
            // first use.
            if (SymeVexCFApp.getInstance() != null) {
                prefs = SymeVexCFApp.getInstance().getSharedPreferences("tmn_prefs", Context.MODE_PRIVATE);
            }
        }
    }

    /**
     * The reminder prefs; fetched on first use when the singleton was made before the application was
     * (a manifest receiver instantiated early).
     */
    private SharedPreferences prefs() {
        if (prefs == null) {
            prefs = SymeVexCFApp.getInstance().getSharedPreferences("tmn_prefs", Context.MODE_PRIVATE);
        }
        return prefs;
    }

    /**
     * Returns true when this call had to create the singleton; callers treat that as a fresh
     * instance with nothing to do and skip their work.
     */
    private static boolean initInstance() {
        if (instance == null) {
            new TimedNotificationManager();
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the intent of every stored talk reminder so it can be cancelled, and deletes the
     * key of each talk that still loads; keys whose talk no longer loads stay in the preferences.
     * Appends to the given list and returns it.
     */
    private ArrayList<Intent> collectPendingReminders(final ArrayList<Intent> intents) {
        final Map<String, ?> keys = prefs().getAll();
        final CursorRepository repository = new TalkProvider();
        final SharedPreferences.Editor edit = prefs().edit();
        for (String key : keys.keySet()) {
            if (key.startsWith("talkReminder_")) {
                final String id = key.substring("talkReminder_".length());
                final Talk talk = (Talk) repository.loadItem(LoadMode.LIST, id);
                if (talk != null) {
                    // The stored value is the request code chosen in createReminder, so the
                    // rebuilt intent matches the scheduled PendingIntent; the recomputed date does
                    // not affect matching.
                    final NotificationData data = new NotificationData(talk, (Integer) keys.get(key));
                    intents.add(data.toIntent());
                    edit.remove(key);
                }
            }
        }
        // All removals are written once at the end, asynchronously via apply.
        edit.apply();
        return intents;
    }

    /**
     * Turns the "mapping" array of the push configuration into intents, one per map entry whose
     * date lies ahead and whose interests match. The array position is the request code, so entry
     * 3 gets code 3 even if entries 1 and 2 are skipped; a null or empty parser gives an empty
     * list.
     */
    private ArrayList<Intent> collectMappedNotifications(final PlistParser parser) {
        final ArrayList<Intent> intents = new ArrayList<>();
        if (parser != null && !parser.isEmpty()) {
            final Object[] mapping = parser.getArray("mapping");
            if (mapping != null && mapping.length > 0) {
                for (int i = 0; i < mapping.length; i++) {
                    final Object obj = mapping[i];
                    if (obj instanceof Map) {
                        final NotificationData data = new NotificationData((Map) obj, i);
                        if (data.getDate().getTime() > System.currentTimeMillis() && data.hasInterests()) {
                            intents.add(data.toIntent());
                        }
                    }
                }
            }
        }
        return intents;
    }

    /**
     * Restarts reminder numbering at 1000 and stores a fresh index for every listed talk whose
     * reminder time is still ahead. scheduleAll and onLoadFinished first cancel old reminders
     * through cancelTalkReminders, which reads the old keys before this reset overwrites the
     * counter.
     */
    private ArrayList<Intent> addUpcomingTalkReminders(final ArrayList<Intent> intents) {
        prefs().edit().putInt("talkNextIndex", 1000).apply();
        final Iterator<Item> iterator = new TalkListProvider().loadItems(LoadMode.LIST).iterator();
        while (iterator.hasNext()) {
            final NotificationData data = this.createReminder((Talk) iterator.next());
            // reminders that end in the past should not be scheduled
            if (data != null) {
                intents.add(data.toIntent());
            }
        }
        return intents;
    }

    private NotificationData createReminder(final Talk talk) {
        // Takes the next free index, e.g. 1000 for the first talk after a reset, then 1001; a past
        // reminder returns below without consuming an index, so the numbers stay consecutive.
        int index = prefs().getInt("talkNextIndex", 0);
        final NotificationData reminder = new NotificationData(talk, index);
        // reminders that end in the past should not be scheduled
        if (reminder.getDate().getTime() < System.currentTimeMillis()) {
            return null;
        }
        final SharedPreferences.Editor edit = prefs().edit();
        // Records which request code this talk's alarm uses, so cancelReminder and
        // collectPendingReminders can rebuild a matching PendingIntent.
        edit.putInt("talkReminder_" + talk.getId(), index);
        index++;
        edit.putInt("talkNextIndex", index).apply();
        return reminder;
    }

    /**
     * Reports whether any configuration notification or talk reminder lies ahead; returns false
     * when this call had to create the singleton.
     */
    public static boolean hasPending() {
        boolean reinitialise = initInstance();
        if (!reinitialise) {
            final PlistParser parser = SymeVexCFApp.getInstance().getPushConfig();
            final ArrayList<Intent> intents = instance.collectMappedNotifications(parser);
            if (ExhibitorSync.getInstance().isTalkRemindersOn()) {
                // Besides collecting intents, this resets talkNextIndex to 1000 and stores new
                // reminder keys in the preferences, without scheduling or cancelling any alarm.
                instance.addUpcomingTalkReminders(intents);
            }
            if (intents.size() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the manager as listener to the sync cache and directly reschedules notifications/reminders.
     */
    public static void registerAndReschedule() {
        // The instance may exist unregistered: the receiver the system made for a broadcast, or one
        // made by hasPending, setListener or release, becomes the singleton too.
        initInstance();
        // Registering lets ExhibitorSync deliver the ActionListener callbacks below to the
        // singleton.
        ExhibitorSync.getInstance().addStateListener(instance);
        instance.scheduleAll();
    }

    /**
     * Cancels and schedules all pending update notifications and reminders.
     */
    public static void reschedule() {
        // Does nothing when this call had to create the singleton; registerAndReschedule is the
        // entry point that also schedules on a fresh instance.
        boolean reinitialise = initInstance();
        if (!reinitialise) {
            instance.scheduleAll();
        }
    }

    /**
     * Generates notifications based on the current configuration of the symeVex and schedules these
     * notifications together with the talk reminders.
     */
    private void scheduleAll() {
        // Configuration notifications are not cancelled first; scheduling the same index again
        // replaces the old PendingIntent through FLAG_CANCEL_CURRENT in scheduleAlarm.
        final PlistParser parser = SymeVexCFApp.getInstance().getPushConfig();
        final ArrayList<Intent> intents = this.collectMappedNotifications(parser);

        // reminders
        this.cancelTalkReminders();
        // With reminders switched off, the old reminder alarms are removed above and none are
        // added.
        if (ExhibitorSync.getInstance().isTalkRemindersOn()) {
            this.addUpcomingTalkReminders(intents);
        }

        if (!intents.isEmpty()) {
            final AlarmManager alarmManager = (AlarmManager) SymeVexCFApp.getInstance().getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            // canScheduleExactAlarms exists only from Android 12 (S); earlier versions allow exact
            // alarms without asking.
            final boolean canSchedule = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? alarmManager.canScheduleExactAlarms() : true;
            if (canSchedule) {
                for (final Intent intent : intents) {
                    this.scheduleAlarm(alarmManager, intent);
                }
            } else {
                // Nothing in the list is scheduled in this case, though reminder keys written
                // above stay in the preferences.
                AppLogger.info(TimedNotificationManager.class, "schedule exact alarms failed - permission required");
                if (this.listener != null) {
                    this.listener.onError(ErrorListener.NOTIFICATION_PERMISSION_REQUIRED);
                }
            }
        }
    }

    private void scheduleAlarm(final AlarmManager alarmManager, final Intent intent) {
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same request code and
        // action, so the new extras are used; FLAG_ONE_SHOT lets it fire once; FLAG_IMMUTABLE is
        // available only from Android 6 (M).
        int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }

        // schedule the notification
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(SymeVexCFApp.getInstance().getApplicationContext(), intent.getIntExtra(EXTRA_INDEX, 0), intent, flags);
        final long time = intent.getLongExtra("date", 0);

        // An intent without a date extra reads as 0 and gets no alarm; past times were already
        // filtered by the collectors and createReminder.
        if (time > 0) {
            AppUtils.setExactAlarm(alarmManager, AlarmManager.RTC_WAKEUP, time, pendingIntent);
        }
    }

    /**
     * Sets the listener that is informed when alarms cannot be scheduled.
     *
     * @param listener a listener of {@link TimedNotificationManager.ErrorListener}.
     */
    public static void setListener(final ErrorListener listener) {
        // When this call had to create the singleton the listener is not stored, so it takes
        // effect only once the instance exists, e.g. after registerAndReschedule.
        boolean reinitialise = initInstance();
        if (!reinitialise) {
            instance.listener = listener;
        }
    }

    /**
     * Shows a new notification for the received intent.
     */
    private void showNotification(final Intent intent) {
        final NotificationData data = new NotificationData(intent);
        // The id is passed as an extra only for configuration notifications; reminders identify
        // their talk through the stand reminder URI.
        final KeyValueEntry extras[] = !TextUtils.isEmpty(data.getId()) && !data.isReminder() ? new KeyValueEntry[]{new KeyValueEntry("EXTRA_TIMED_NOTIFICATION_ID", data.getId())} : null;
        // The tag "reminder" or "push_local" separates the two kinds; reminders have a null title.
        final Notification notification = CallNotifications.createNotificationWithTag(data.getTitle(), data.getText(), data.getUrl(), extras, data.isReminder() ? "reminder" : "push_local", data.getSender());
        final NotificationManager notificationManager = (NotificationManager) SymeVexCFApp.getInstance().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // A new object's hash serves as notification id, so each alarm posts its own notification
        // instead of replacing the previous one.
        notificationManager.notify(new Object().hashCode(), notification);

        // analytics
        if (!data.isReminder() && !TextUtils.isEmpty(data.getId())) {
            // Views are tracked only for configuration notifications that have an id.
            AnalyticsTracker.getInstance().trackPushLocalView(data.getId());
        }
    }

    /**
     * Removes the state listener, cancels all remaining alarms and sets this manager to <c>null</c>.
     */
    public static void release() {
        // If this call had to create the singleton, that new instance stays; otherwise the
        // singleton is unsubscribed, its alarms cancelled and the reference cleared, so the next
        // constructor call makes a new one.
        boolean reinitialise = initInstance();
        if (!reinitialise) {
            ExhibitorSync.getInstance().removeStateListener(instance);
            instance.cancelAlarms();
            instance = null;
        }
    }

    /**
     * Cancels all alarms that belong to this {@link TimedNotificationManager} that have not been triggered at the
     * moment.
     */
    private void cancelAlarms() {
        // Only configuration entries still ahead and matching the current interests are rebuilt
        // and cancelled; collecting reminders also deletes their keys.
        final PlistParser parser = SymeVexCFApp.getInstance().getPushConfig();
        final ArrayList<Intent> intents = this.collectMappedNotifications(parser);
        this.collectPendingReminders(intents);
        if (!intents.isEmpty()) {
            final AlarmManager alarmManager = (AlarmManager) SymeVexCFApp.getInstance().getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            for (final Intent intent : intents) {
                cancelAlarm(alarmManager, intent);
            }
        }
    }

    private void cancelReminder(final Talk talk) {
        // -1 means the talk has no stored reminder; only a positive stored index leads to a
        // cancel.
        final int reminder = prefs().getInt("talkReminder_" + talk.getId(), -1);
        if (reminder > 0) {
            final NotificationData data = new NotificationData(talk, reminder);
            final AlarmManager alarmManager = (AlarmManager) SymeVexCFApp.getInstance().getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            this.cancelAlarm(alarmManager, data.toIntent());
            prefs().edit().remove("talkReminder_" + talk.getId()).apply();
        }
    }

    private void cancelTalkReminders() {
        final ArrayList<Intent> intents = new ArrayList<>();
        // Collecting also deletes the key of every talk that still loads, so these reminders are
        // forgotten as well as cancelled.
        this.collectPendingReminders(intents);
        if (!intents.isEmpty()) {
            final AlarmManager alarmManager = (AlarmManager) SymeVexCFApp.getInstance().getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            for (final Intent intent : intents) {
                this.cancelAlarm(alarmManager, intent);
            }
        }
    }

    void cancelAlarm(final AlarmManager alarmManager, final Intent intent) {
        // only look up an already existing pending intent
        int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_NO_CREATE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(SymeVexCFApp.getInstance().getApplicationContext(), intent.getIntExtra(EXTRA_INDEX, 0), intent, flags);
        // null means there is nothing to cancel, for example when a one-shot alarm has already
        // fired.
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
        }
    }

    @Override
    public void onLoadStarted() {
        // no active handling
    }

    @Override
    public void onLoadFinished() {
        // Rebuilds only the talk reminders after a sync load; configuration notifications keep
        // their alarms.
        this.cancelTalkReminders();
        if (ExhibitorSync.getInstance().isTalkRemindersOn()) {
            final ArrayList<Intent> intents = this.addUpcomingTalkReminders(new ArrayList<>());
            final AlarmManager alarmManager = (AlarmManager) SymeVexCFApp.getInstance().getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            // Same permission handling as scheduleAll, applied to reminders only.
            final boolean canSchedule = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? alarmManager.canScheduleExactAlarms() : true;
            if (canSchedule) {
                for (final Intent intent : intents) {
                    this.scheduleAlarm(alarmManager, intent);
                }
            } else {
                AppLogger.info(TimedNotificationManager.class, "schedule exact alarms failed - permission required");
                if (this.listener != null) {
                    this.listener.onError(ErrorListener.NOTIFICATION_PERMISSION_REQUIRED);
                }
            }
        }
    }

    @Override
    public void onStateChanged(final boolean reminders) {
        // no active handling
    }

    @Override
    public void onActionRequested(final String id, final Class type, final Integer options) {
        // Reacts only to talk actions while reminders are switched on; a talk id that does not
        // load is ignored.
        if (type == Talk.class && ExhibitorSync.getInstance().isTalkRemindersOn()) {
            final Talk talk = (Talk) new TalkProvider().loadItem(LoadMode.LIST, id);
            if (talk != null) {
                // With the bit of value 8 set in options a reminder is created and scheduled,
                // otherwise the stored one is cancelled; e.g. options 9 gives 9 & 8 = 8 and
                // schedules, options 4 gives 0 and cancels. The new index continues from the
                // current talkNextIndex.
                if ((options & 8) != 0) {
                    final NotificationData data = this.createReminder(talk);
                    if (data != null) {
                        final AlarmManager alarmManager = (AlarmManager) SymeVexCFApp.getInstance().getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                        final boolean canSchedule = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? alarmManager.canScheduleExactAlarms() : true;
                        if (canSchedule) {
                            this.scheduleAlarm(alarmManager, data.toIntent());
                        } else {
                            AppLogger.info(TimedNotificationManager.class, "schedule exact alarms failed - permission required");
                            if (this.listener != null) {
                                this.listener.onError(ErrorListener.NOTIFICATION_PERMISSION_REQUIRED);
                            }
                        }
                    }
                } else {
                    this.cancelReminder(talk);
                }
            }
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent != null ? intent.getAction() : null;
        // Configuration notifications are shown only while push notifications are enabled;
        // reminders are shown regardless of that setting.
        if (AppSettings.isPushNotificationsEnabled() || ACTION_TRIGGER_REMINDER.equals(action)) {

            if (ACTION_TRIGGER_NOTIFICATION.equals(action) || ACTION_TRIGGER_REMINDER.equals(action)) {
                // The content cache is initialised before the notification is built, and it is
                // shown only from onReady; onFault does nothing, so a failed initialisation shows
                // no notification.
                SymeVexCFApp.getInstance().getContentCache().initialize(new SyncCallback.ReadyCallback() {

                    @Override
                    public void onReady() {
                        TimedNotificationManager.this.showNotification(intent);
                    }

                    @Override
                    public void onFault(Throwable tr) {
                        // not used
                    }

                    @Override
                    public boolean isCancelled() {
                        return false;
                    }

                    @Override
                    public void onStateChanged(ContentItem contentItem, SyncCallback.SyncState syncMode, int progress, int max) {
                        // not used
                    }
                });
            }
        }
    }
}
