/*
 * Keeps the matchmaking state shared across the app as a single instance: cached unread-message,
 * contact-request and appointment-request counters, the parsed appointments and rooms, and two
 * listener lists. Server fetches (counts, matches, chat messages) each run at most one task at a
 * time, tracked in a task field that the callbacks clear, and push messages and deep links adjust
 * the counters between fetches. Each counter change goes through an update*Badge method, which
 * sets the badge count, assigns it to the matchmaking tile and then reports all three counts to
 * the listeners. Outgoing appointment requests are queued and sent one at a time in order, with a
 * 30-second retry when sending fails.
 */
package app.matchmaking;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;

import app.settings.AppLogger;

import app.api.ExhibitorSync;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import app.search2.MessageSearch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model4.Appointment;
import app.model4.Person;
import app.model4.Room;
import app.model4.UserProfile;

import app.util.MatchmakingUtils;

import app.util.UriUtils;

import app.util.CallNotifications;

import app.util.AppUtils;

import app.matchmaking2.ApiBase;
import app.matchmaking2.AppointmentRequests;
import app.matchmaking2.MessageRequests;
import app.matchmaking2.UserApi;

import app.model3.TileItem;

import badge.BadgeManager;

import network.ResultCallback;

/**
 * Central manager for matchmaking.
 */
public class MatchmakingManager {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static MatchmakingManager instance;
    /**
     * Set by pushes and deep links when the cached counts may be out of date; fetchCounts passes
     * its inverse to the request and clears it only after a successful response, so a failed fetch
     * leaves it set for the next try.
     */
    private boolean countsStale = false;
    private boolean matchesStale = false;

    public ArrayList<Appointment> appointments = new ArrayList<>();
    public List<Room> rooms = new ArrayList<>();
    /**
     * Each non-null task means that kind of request is in flight; fetch calls made meanwhile are
     * dropped, not queued.
     */
    private AsyncTask<String, Void, Object> countsTask, matchesTask, chatTask;
    /**
     * FIFO queue of appointment requests; the head stays in the list while it is being sent and is
     * removed only after a successful response. Access is guarded by the list's own monitor.
     */
    List<PendingRequest> pendingRequests = new ArrayList<>();
    AsyncTask<String, Void, Object> pendingTask;

    /**
     * Bound to the main looper, so delayed retries run on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private MatchmakingManager() {
    }

    public static MatchmakingManager getInstance() {
        if (instance == null)
            instance = new MatchmakingManager();
        return instance;
    }


    /**
     * Validate if the current user is a member of matchmaking.
     *
     * @return true, if he is a member.
     */
    public static boolean isMatchmakingUser() {

        // Any exception while reading the profile counts as not a member, so callers such as
        // fetchCounts and fetchMatches simply do nothing.
        try {
            UserProfile userProfile = ApiBase.getCurrentUser(SymeVexCFApp.getInstance().getApplicationContext());
            return userProfile != null && userProfile.hasVideoChat;
        } catch (Exception e) {
            AppLogger.error("Error while validating matchmaking user: ", e);
            return false;
        }
    }

    /**
     * Holds everything MessageRequests.sendMessage needs, so a failed send can be retried later
     * with the same arguments and the same requestId.
     */
    private class PendingRequest {
        private String requestId;
        private String targetId;
        private String text;
        private Date date;
        private UserProfile user;
        private ApiBase.ChatType type;

        public PendingRequest(String requestId, String targetId, String text, Date date, UserProfile user, ApiBase.ChatType type) {
            this.requestId = requestId;
            this.targetId = targetId;
            this.text = text;
            this.date = date;
            this.user = user;
            this.type = type;
        }

        public ApiBase.ChatType getType() {
            return type;
        }

        public String getRequestId() {
            return requestId;
        }

        public String getTargetId() {
            return targetId;
        }

        public String getText() {
            return text;
        }

        public UserProfile getUser() {
            return user;
        }

        public Date getDate() {
            return date;
        }
    }

    /**
     * Retries the queue 30 seconds later. If enqueueRequest starts a send before the timer fires,
     * the later processNextPending finds pendingTask set and does nothing.
     */
    private void scheduleProcessing() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                processNextPending();
            }
        }, TimeUnit.SECONDS.toMillis(30));
    }

    /**
     * Sends only the head of the queue and only when no send is in flight. On success the head is
     * removed, listeners get the request ID with the server's "id" (or the error message), and the
     * next entry is sent straight away; on error or a non-success status the head stays and a
     * retry is scheduled.
     */
    private void processNextPending() {
        synchronized (pendingRequests) {
            if (pendingRequests.size() > 0) {
                if (pendingTask == null) {
                    final PendingRequest request = pendingRequests.get(0);
                    pendingTask = MessageRequests.sendMessage(SymeVexCFApp.getInstance(), false, new ResultCallback() {
                        @Override
                        public void onError(Exception e) {
                            AppLogger.logNetworkError(MatchmakingManager.class, e);
                            synchronized (pendingRequests) {
                                pendingTask = null;
                                scheduleProcessing();
                            }
                        }

                        @Override
                        public void onStatus(int status, String json) {
                            synchronized (pendingRequests) {
                                pendingTask = null;
                                scheduleProcessing();
                            }
                        }

                        @Override
                        public void onSuccess(String json) {
                            try {
                                JSONObject jsonResponse = new JSONObject(json);
                                if (!MatchmakingUtils.hasError (jsonResponse)) {
                                    String requestId = jsonResponse.getString ("id");

                                    // Listeners match this result to their request through the
                                    // UUID that enqueueRequest returned.
                                    notifyAppointmentChanged (request.getRequestId (), requestId, null);
                                } else {
                                    notifyAppointmentChanged (request.getRequestId (), null, MatchmakingUtils.getErrorMessage (jsonResponse));
                                }

                            } catch (JSONException e) {
                                AppLogger.info(json);
                                AppLogger.error(e);
                            }

                            // Even if the response could not be parsed, the request is dropped
                            // from the queue and no listener is notified for it.
                            synchronized (pendingRequests) {
                                pendingTask = null;

                                pendingRequests.remove(request);
                                if (pendingRequests.size() > 0) {
                                    processNextPending();
                                }
                            }
                        }
                    }, request.getUser(), request.getRequestId(), request.getTargetId(), request.getText(), request.getDate(), request.getType());

                }
            }
        }
    }

    private void updateAppointmentBadge(int count) {

        BadgeManager.getInstance().setCount(BadgeManager.BadgeType.MATCHMAKING_APPOINTMENT_REQUESTS, count, "appointment_requests");
        BadgeManager.getInstance().assignBadge(TileItem.TileType.MATCHMAKING, BadgeManager.BadgeType.MATCHMAKING_APPOINTMENT_REQUESTS);

        notifyBadgeCounts();
    }

    private void updateContactBadge(int count) {
        BadgeManager.getInstance().setCount(BadgeManager.BadgeType.MATCHMAKING_CONTACT_REQUESTS, count, "contact_requests");
        BadgeManager.getInstance().assignBadge(TileItem.TileType.MATCHMAKING, BadgeManager.BadgeType.MATCHMAKING_CONTACT_REQUESTS);

        notifyBadgeCounts();
    }

    /**
     * The arguments are, in order, unread messages, contact requests and open appointment
     * requests, which match the listener's numberUnread, numberNotifications and
     * numberOpenRequests.
     */
    private void notifyBadgeCounts() {
        if (hasListeners()) {
            for (int i = 0; i < listeners.size(); i++)
                listeners.get(i).onBadgeCounts(unreadMessages, contactRequests, appointmentRequests);
        }
    }

    private void notifyChatResult(String chatPartner, String json, int status, String error) {
        if (listeners.size() > 0) {
            synchronized (MatchmakingManager.this) {
                for (int i = 0; i < listeners.size(); i++)
                    listeners.get(i).onChatResult(chatPartner, json, status, error);
            }
        }
    }

    private void notifyGroupResult(String chatGroup, String json, int status, String error, ApiBase.ChatType chatType) {
        if (listeners.size() > 0) {
            synchronized (MatchmakingManager.this) {
                for (int i = 0; i < listeners.size(); i++)
                    listeners.get(i).onGroupResult(chatGroup, json, status, error, chatType);
            }
        }
    }

    /**
     * The badge uses the manager's own unreadMessages field, while listeners get the count passed
     * in, which the parameter with the same name hides.
     */
    private void notifyNewMessage(String chatPartner, int unreadMessages) {
        updateUnreadBadge(this.unreadMessages);
        if (listeners.size() > 0) {
            synchronized (MatchmakingManager.this) {
                for (int i = 0; i < listeners.size(); i++)
                    listeners.get(i).onUnreadMessages(chatPartner, unreadMessages);
            }
        }
    }

    private void updateUnreadBadge(int count) {

        BadgeManager.getInstance().setCount(BadgeManager.BadgeType.MATCHMAKING_MESSAGES, count, "unread_messages");
        BadgeManager.getInstance().assignBadge(TileItem.TileType.MATCHMAKING, BadgeManager.BadgeType.MATCHMAKING_MESSAGES);

        notifyBadgeCounts();
    }

    /**
     * Counts only appointments that someone else requested and that are still in
     * MAStatusRequested; for example, with three appointments of which two came from others and
     * only one of those is still requested, the badge shows 1. Appointment listeners are refreshed
     * after the badge.
     */
    private void updateAppointments() {
        appointmentRequests = 0;
        for (Appointment a : appointments) {
            if (a.isRequestedByOther() && a.getStatus() == Appointment.Status.MAStatusRequested)
                appointmentRequests++;
        }
        updateAppointmentBadge(appointmentRequests);

        if (appointmentListeners.size() > 0) {
            synchronized (MatchmakingManager.this) {
                for (int i = 0; i < appointmentListeners.size(); i++)
                    appointmentListeners.get(i).refresh();
            }
        }
    }

    /**
     * Register a listener that is refreshed when the appointments change.
     */
    public void addAppointmentListener(Refreshable listener) {
        synchronized (MatchmakingManager.this) {
            // Null and already registered listeners are ignored, so each listener is refreshed
            // once per change.
            if (listener != null && !appointmentListeners.contains(listener))
                appointmentListeners.add(listener);
        }
    }

    /**
     * Register a listener to observe message counts.
     */
    public void addListener(MatchmakingListener listener) {
        synchronized (MatchmakingManager.this) {
            // Null and duplicate registrations are ignored, so each listener gets each callback
            // once.
            if (listener != null && !listeners.contains(listener))
                listeners.add(listener);
        }
    }

    /**
     * Unregister a listener that observed the appointments.
     */
    public void removeAppointmentListener(Refreshable listener) {
        synchronized (MatchmakingManager.this) {
            if (listener != null) {
                appointmentListeners.remove(listener);
            }
        }
    }

    /**
     * Unregister a listener that observed message counts.
     */
    public void removeListener(MatchmakingListener listener) {
        synchronized (MatchmakingManager.this) {
            if (listener != null) {
                listeners.remove(listener);
            }
        }
    }

    /**
     * Returns a fresh UUID as the request ID; the same ID is later passed to onAppointmentChanged,
     * so callers must keep it to match the outcome.
     */
    public String enqueueRequest(String toId, String text, Date date, UserProfile fromId, ApiBase.ChatType type) {
        String uniqueId = UUID.randomUUID().toString();
        synchronized (pendingRequests) {
            pendingRequests.add(new PendingRequest(uniqueId, toId, text, date, fromId, type));
        }

        // Starts sending at once if the queue was idle; otherwise the request waits behind those
        // already queued.
        processNextPending();
        return uniqueId;
    }

    /**
     * Single-flight: a call while chatTask is set does nothing and reports nothing. Every outcome
     * is reported through onChatResult, with status 0 for success and for exceptions.
     */
    public void fetchChatMessages(Context context, final boolean firstFetch, final UserProfile user, final String chatPartner, final boolean hasConnection) {
        if (chatTask == null) {
            chatTask = MessageRequests.setGroupSubscription(context, firstFetch, new ResultCallback() {
                        @Override
                        public void onError(Exception e) {
                            notifyChatResult(chatPartner, null, 0, e.getMessage());
                            chatTask = null;
                        }

                        @Override
                        public void onStatus(int status, String json) {
                            // A 403 means the server refused chat for this user, so the profile is
                            // cached with hasVideoChat false and isMatchmakingUser can answer
                            // false afterwards.
                            if (status == 403) {
                                user.hasVideoChat = false;
                                UserApi.cacheUserProfile(user);
                            }

                            notifyChatResult(chatPartner, null, status, null);
                            chatTask = null;
                        }

                        @Override
                        public void onSuccess(String json) {
                            notifyChatResult(chatPartner, json, 0, null);
                            chatTask = null;
                        }
                    },
                    user, chatPartner, hasConnection);
        }
    }

    public void refreshAll () {

        fetchCounts();
        fetchMatches();
    }

    /**
     * Requires a matchmaking user, a current profile and no matches fetch in flight. The inverted
     * stale flag is passed to the request, and matchesStale is cleared only after a successful
     * response.
     */
    public void fetchMatches() {
        if (isMatchmakingUser()) {

            UserProfile user = ApiBase.getCurrentUser(SymeVexCFApp.getInstance().getApplicationContext());
            if (matchesTask == null && user != null) {
                matchesTask = AppointmentRequests.getAppointments(SymeVexCFApp.getInstance().getApplicationContext(), false, new ResultCallback() {
                            @Override
                            public void onError(Exception e) {
                                if (e != null)
                                    AppLogger.logNetworkError(MatchmakingManager.class, e);
                                matchesTask = null;
                            }

                            @Override
                            public void onStatus(int status, String json) {
                                if (json != null)
                                    AppLogger.error(json);
                                matchesTask = null;
                            }

                            @Override
                            public void onSuccess(String json) {
                                try {
                                    JSONObject jsonResponse = new JSONObject(json);
                                    parseMatchesResponse (jsonResponse);

                                } catch (JSONException e) {
                                    AppLogger.error(e);
                                }
                                matchesTask = null;
                                matchesStale = false;
                            }
                        }, user, !matchesStale, true
                );
            }
        }
    }

    /**
     * Marks matches stale before fetching so the next request is made with the flag inverted; if a
     * fetch is already running, no new one starts.
     */
    public void refreshMatches () {

        matchesStale = true;
        fetchMatches();
    }

    /**
     * Null entries in the listener list are skipped.
     */
    protected void notifyAppointmentChanged (String requestId, String appointmentId, String error) {
        synchronized (MatchmakingManager.this) {
            for (int i = 0; i < listeners.size(); i++) {
                if (listeners.get(i) != null) {
                    listeners.get(i).onAppointmentChanged(requestId, appointmentId, error);
                }
            }
        }
    }

    /**
     * Requires a matchmaking user, a current profile and no counts fetch in flight; error and
     * status responses only log and clear countsTask.
     */
    public void fetchCounts() {
        if (isMatchmakingUser()) {

            UserProfile user = ApiBase.getCurrentUser(SymeVexCFApp.getInstance().getApplicationContext());
            if (countsTask == null && user != null) {
                countsTask = MessageRequests.getChatUsers(null, null, SymeVexCFApp.getInstance().getApplicationContext(), false, new ResultCallback() {
                            @Override
                            public void onError(Exception e) {
                                if (e != null)
                                    AppLogger.logNetworkError(MatchmakingManager.class, e);
                                countsTask = null;
                            }

                            @Override
                            public void onStatus(int status, String json) {
                                if (json != null)
                                    AppLogger.error(json);
                                countsTask = null;
                            }

                            @Override
                            public void onSuccess(String json) {
                                try {
                                    JSONObject jsonResponse = new JSONObject(json);
                                    // Both keys are read before anything is changed, so if either
                                    // is missing the JSONException leaves both counters and badges
                                    // untouched.
                                    int nUnreadMessages = jsonResponse.getInt("unread_messages");
                                    int nContactRequests = jsonResponse.getInt("contact_requests");

                                    // A badge is only updated when its count changed: with cached
                                    // unread 2 and a response of 5, unreadMessages becomes 5 and
                                    // the badge updates; an unchanged contact count triggers no
                                    // update.
                                    if (unreadMessages != nUnreadMessages) {
                                        unreadMessages = nUnreadMessages;
                                        updateUnreadBadge(unreadMessages);
                                    }
                                    if (contactRequests != nContactRequests) {
                                        contactRequests = nContactRequests;
                                        updateContactBadge(contactRequests);
                                    }

                                } catch (JSONException e) {
                                    AppLogger.error(e);
                                }
                                countsTask = null;
                                countsStale = false;
                            }
                        }, user, !countsStale, true
                );
            }
        }
    }

    // push info that appointments have changed
    public void onRefreshPush(Map<String, String> data) {
        // Setting the flag forces the next fetch to run with the stale value. The fetch is skipped
        // until the app config has loaded, but the flag stays set for a later fetch.
        synchronized (MatchmakingManager.this) {
            // force refresh, because we know that something has changed
            matchesStale = true;
            if (SymeVexCFApp.getInstance().isConfigLoaded())
                fetchMatches ();
        }
    }

    /** Parse a matchmaking server response and cache the appointments and rooms */
    public void parseMatchesResponse (JSONObject jsonResponse) {

        // "users" and "appointments" are required, and a missing one throws before anything is
        // replaced; "rooms" is optional, and when it is absent the previous rooms are kept.
        try {
            UserProfile currentUser = ApiBase.getCurrentUser(SymeVexCFApp.getInstance().getApplicationContext());
            JSONArray usersJson = jsonResponse.getJSONArray("users");
            JSONArray appointmentsJson = jsonResponse.getJSONArray("appointments");
            JSONArray roomsJson = jsonResponse.optJSONArray("rooms");

            ArrayList<Person> users = new ArrayList<>();
            for (int i = 0; i < usersJson.length(); i++)
                users.add(Person.fromJson(usersJson.getJSONObject(i)));

            ArrayList<Appointment> appointments = new ArrayList<>();
            for (int i = 0; i < appointmentsJson.length(); i++) {
                JSONObject json = appointmentsJson.getJSONObject(i);
                Appointment appointment = Appointment.fromJson(json, currentUser, users);
                // Appointments without participants are skipped; every kept appointment has its
                // state recorded in ExhibitorSync.
                if (!appointment.getParticipants().isEmpty()) {
                    ExhibitorSync.getInstance().storeState(appointment.getId(), appointment.getItemClass(), null, 4);
                    appointments.add(appointment);
                }
            }

            // The field gets a new list instead of the old one being changed. Because this happens
            // before the rooms are parsed, an error in a room leaves the new appointments with the
            // old rooms and skips updateAppointments.
            this.appointments = appointments;

            if (roomsJson != null) {
                List<Room> rooms = new ArrayList<>(roomsJson.length());
                for (int idx=0; idx<roomsJson.length(); idx++) {
                    Room room = Room.fromJson(roomsJson.getJSONObject(idx));
                    rooms.add (room);
                }

                this.rooms = rooms;
            }

            updateAppointments();

        } catch (Exception e) {
            AppLogger.error(e);
        }
    }

    /**
     * These counters mirror the server's counts and are changed locally by pushes and deep links
     * between fetches.
     */
    private int unreadMessages;
    private int contactRequests;
    private int appointmentRequests;
    private final List<MatchmakingListener> listeners = new ArrayList<>();
    private final List<Refreshable> appointmentListeners = new ArrayList<>();

    /**
     * Takes the counts from a MessageSearch and updates a badge only when its value differs from
     * the cached one.
     */
    public void applyCounts(MessageSearch search) {
        if (unreadMessages != search.getUnreadMessages())
            updateUnreadBadge(unreadMessages = search.getUnreadMessages());

        if (contactRequests != search.getContactRequests())
            updateContactBadge(contactRequests = search.getContactRequests());
    }

    /**
     * Zeroes all counters and empties appointments, leaving rooms as they are. Listeners get
     * onBadgeCounts four times, each time with zeros: once directly, then once from each of the
     * unread, contact and appointment badge updates.
     */
    public void reset() {

        ExhibitorSync.getInstance().rebuildSyncData();
        unreadMessages = 0;
        contactRequests = 0;
        appointmentRequests = 0;
        appointments = new ArrayList<>();
        notifyBadgeCounts();
        updateUnreadBadge(unreadMessages);
        updateContactBadge(contactRequests);
        updateAppointments();
    }

    /**
     * Only http(s) links under the matchmaking URL are handled. A URL ending in "api/" loses those
     * four characters, so for example ".../mm/api/" becomes ".../mm/" before "contact/",
     * "ignore/", "appointment_accept/" or "appointment_reject/" is appended.
     */
    public void handleDeepLink(Uri data) {
        if (data != null && UriUtils.isHttpScheme(data.getScheme())) {
            String matchmakingUrl = ApiBase.getMatchmakingUrl();
            if (!TextUtils.isEmpty(matchmakingUrl)) {
                String dataString = data.toString();

                if (matchmakingUrl.endsWith("api/"))
                    matchmakingUrl = matchmakingUrl.substring(0, matchmakingUrl.length() - 4);
                String contactUrl = matchmakingUrl + "contact/";
                String ignoreUrl = matchmakingUrl + "ignore/";
                if (dataString.startsWith(contactUrl) || dataString.startsWith(ignoreUrl)) {

                    // Opening a contact or ignore link marks counts stale and lowers
                    // contactRequests by one, never below zero. onContactIgnored fires only when
                    // there was a request to lower.
                    synchronized (MatchmakingManager.this) {
                        countsStale = true;
                        if (contactRequests > 0) {
                            contactRequests--;
                            updateContactBadge(contactRequests);
                            if (listeners.size() > 0) {
                                for (int i = 0; i < listeners.size(); i++)
                                    listeners.get(i).onContactIgnored();
                            }
                        }
                    }
                }

                String acceptUrl = matchmakingUrl + "appointment_accept/";
                String rejectUrl = matchmakingUrl + "appointment_reject/";

                // Accepting or rejecting an appointment changes the match list, so the matches are
                // fetched again with the stale flag set.
                if (dataString.startsWith(acceptUrl) || dataString.startsWith(rejectUrl))
                    refreshMatches();
            }
        }
    }


    public void onPushMessage(Map<String, String> data) {

        final String toId = data.get("sender_id");
        final String idReadList = data.get("id_read_list");
        final String chatGroup = data.get("group_id");

        synchronized (MatchmakingManager.this) {

            // A push without a sender ID is either a read receipt or ignored: a non-empty
            // "id_read_list" is parsed as a JSON array of message IDs and sent to every listener
            // if it has at least one ID. This branch always returns.
            if (TextUtils.isEmpty(toId)) {
                if (!TextUtils.isEmpty(idReadList)) {
                    if (hasListeners()) {
                        try {
                            JSONArray messages = new JSONArray(idReadList);
                            ArrayList<String> ids = new ArrayList<>();
                            for (int i = 0; i < messages.length(); i++)
                                ids.add(messages.getString(i));

                            if (!ids.isEmpty()) {
                                for (int i = 0; i < listeners.size(); i++)
                                    listeners.get(i).onReadReceipts(ids);
                            }

                        } catch (JSONException e) {
                            AppLogger.info(idReadList);
                            AppLogger.error(e);
                        }
                    }
                }

                return;
            }

            // Any push from a sender marks the counts stale, even one without a message "id".
            countsStale = true;
            final String id = data.get("id");
            final String badge = data.get("badge");
            final String title = data.get("title");
            final String message = data.get("message");
            final String imageUri = data.get("avatar");
            // number is the push's "badge" value, with -1 as the default; it is passed to
            // listeners and to the notification.
            final int number = AppUtils.parseIntOrDefault(badge, -1);

            if (id != null) {

                // Only direct messages (no "group_id") increase the local unread count and trigger
                // onUnreadMessages; group messages only reach onMessageReceived and the
                // notification.
                if (chatGroup == null) {
                    countsStale = true;

                    unreadMessages++;
                    notifyNewMessage(toId, number);
                }

                boolean showNotification = true;
                if (hasListeners()) {
                    // Every listener is called even after one has claimed the message; a single
                    // true is enough to suppress the system notification.
                    for (int i = 0; i < listeners.size(); i++) {
                        if (listeners.get(i).onMessageReceived(toId, number, chatGroup))
                            showNotification = false;
                    }
                }

                // The notification also needs the "pushNotificationsEnabled" setting, which counts
                // as enabled when it is not set.
                if (showNotification && SymeVexCFApp.getInstance().getBooleanSafe("pushNotificationsEnabled", Boolean.TRUE)) {

                    // no listener handled the message, so show a system notification

                    String actualTitle = title == null ? "" : title;
                    Notification notification = CallNotifications.createNotification(actualTitle, message, number, UriUtils.chatUri(toId, actualTitle, imageUri, chatGroup), null, "chat");
                    NotificationManager mNotificationManager = (NotificationManager) SymeVexCFApp.getInstance().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    // The id comes from a new object's hash code rather than a constant, so chat
                    // notifications are not all posted under one fixed id.
                    mNotificationManager.notify(new Object().hashCode(), notification);
                }
            }
        }
    }


    /**
     * Adds one to the local contact-request count right away and marks counts stale, so the next
     * fetchCounts corrects it from the server.
     */
    public void onPushContact(Map<String, String> data) {
        synchronized (MatchmakingManager.this) {
            countsStale = true;
            contactRequests++;
            updateContactBadge(contactRequests);
            if (listeners.size() > 0) {
                for (int i = 0; i < listeners.size(); i++)
                    listeners.get(i).onNewContact();
            }
        }
    }

    /**
     * @return true, if at least one listener is registered. This does not validate if a listener returns true on the method!
     */
    private boolean hasListeners() {
        return listeners.size() > 0;
    }

    public String enqueuePrivateRequest (String toId, String text, Date date, UserProfile fromId) {

        return enqueueRequest (toId, text, date, fromId, ApiBase.ChatType.PRIVATE);
    }

    /**
     * Not single-flight: each call starts its own request, and the caller owns the returned task.
     * On success the counts are fetched again and the chat partner's unread count is reported as 0
     * before the messages go out through onGroupResult with type PRIVATE.
     */
    public AsyncTask<String, Void, Object> startPrivateRequest (Context context, final boolean firstFetch, final UserProfile currentUser, final String toId, final Date sinceDate) {

        return MessageRequests.getMessages(context, firstFetch, new ResultCallback() {

                    private ApiBase.ChatType chatType = ApiBase.ChatType.PRIVATE;

                    @Override
                    public void onSuccess(String json) {

                        countsStale = true;
                        fetchCounts();
                        notifyNewMessage(toId, 0);

                        notifyGroupResult(toId, json, 0, null, chatType);
                    }

                    @Override
                    public void onStatus(int status, String json) {
                        // A 403 clears hasVideoChat and caches the profile, as in
                        // fetchChatMessages. For non-success statuses the response body is passed
                        // in the error argument.
                        if (status == 403) {
                            currentUser.hasVideoChat = false;
                            UserApi.cacheUserProfile(currentUser);
                        }

                        notifyGroupResult(toId, null, status, json, chatType);
                    }

                    @Override
                    public void onError(Exception e) {
                        notifyGroupResult(toId, null, 0, e.getMessage(), chatType);
                    }
                },
                currentUser, toId, sinceDate);
    }

    /**
     * Works like startPrivateRequest but with type GROUP, and success does not touch the unread
     * counts or refetch them.
     */
    public AsyncTask<String, Void, Object> startGroupRequest (Context context, final boolean firstFetch, final UserProfile currentUser, final String groupId, final Date sinceDate) {

        return MessageRequests.getGroupMessages(context, firstFetch, new ResultCallback() {

                    private ApiBase.ChatType chatType = ApiBase.ChatType.GROUP;

                    @Override
                    public void onError(Exception e) {
                        notifyGroupResult(groupId, null, 0, e.getMessage(), chatType);
                    }

                    @Override
                    public void onStatus(int status, String json) {
                        if (status == 403) {
                            currentUser.hasVideoChat = false;
                            UserApi.cacheUserProfile(currentUser);
                        }
                        notifyGroupResult(groupId, null, status, json, chatType);
                    }

                    @Override
                    public void onSuccess(String json) {
                        notifyGroupResult(groupId, json, 0, null, chatType);
                    }
                },
                currentUser, groupId, sinceDate);
    }


}
