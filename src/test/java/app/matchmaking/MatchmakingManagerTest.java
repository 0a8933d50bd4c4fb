/*
 * Exercises MatchmakingManager against a matchmaking server that MatchmakingTestSupport runs
 * inside the test. Setup registers Ann and Bob, sends a first message from Ann to Bob, has the
 * contact accepted, then subscribes a listener that records only onAppointmentChanged's arguments
 * into changed. Tests pick the acting device with asDevice, take API responses through mm.call and
 * wait for asynchronous results with mm.await; badge counts are read from the BadgeManager
 * singleton. The manager is a singleton as well, so the listener is removed and the support closed
 * after each test.
 */
package app.matchmaking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import app.matchmaking2.ApiBase;
import app.matchmaking2.AppointmentRequests;
import app.matchmaking2.MessageRequests;
import app.matchmaking2.UserApi;
import app.model4.CalendarRange;
import app.model4.Room;
import app.model4.UserProfile;
import app.search2.MessageSearch;
import app.search2.NavigationHost;
import app.search2.SearchCallbacks;
import app.ui2.BaseWebFragment;
import app.util.SlotFinder;
import badge.BadgeManager;
import standin.MatchmakingServer;

/**
 * MatchmakingManager's outgoing message queue (kept and retried while the server is down), the badge
 * counts of messages, contact requests and appointment requests, all against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class MatchmakingManagerTest {
    private MatchmakingTestSupport mm;
    private UserProfile ann;
    private UserProfile bob;
    /**
     * Holds the last onAppointmentChanged arguments in order request id, appointment id, error;
     * all stay null until it is called.
     */
    private final String[] changed = new String[3];
    /**
     * Only onAppointmentChanged records anything; the other callbacks do nothing and
     * onMessageReceived returns false.
     */
    private final MatchmakingListener listener = new MatchmakingListener() {
        @Override public void onBadgeCounts(int unread, int notifications, int openRequests) { }
        @Override public void onUnreadMessages(String chatPartner, int unreadMessages) { }
        @Override public void onChatResult(String chatPartner, String json, int status, String error) { }
        @Override public void onGroupResult(String group, String json, int status, String error, ApiBase.ChatType type) { }
        @Override public void onNewContact() { }
        @Override public void onContactIgnored() { }
        @Override public boolean onMessageReceived(String id, int badgeCount, String groupId) { return false; }
        @Override public void onReadReceipts(Collection<String> messageIds) { }

        @Override
        public void onAppointmentChanged(String requestId, String appointmentId, String error) {
            changed[0] = requestId;
            changed[1] = appointmentId;
            changed[2] = error;
        }
    };

    @Before
    public void setUp() throws Exception {
        mm = new MatchmakingTestSupport();
        ann = mm.register("dev-ann", null, "Ann", "Lee");
        bob = mm.register("dev-bob", null, "Bob", "Stone");
        mm.asDevice("dev-ann");
        // Each test starts with one message from Ann to Bob and the contact between them accepted.
        mm.call(cb -> UserApi.sendMessage(mm.activity, cb, ann.getId(), bob.getId(), "Hi Bob"));
        mm.acceptContact(bob, ann);
        MatchmakingManager.getInstance().addListener(listener);
    }

    @After
    public void tearDown() {
        // The manager is a singleton, so without removal this test's listener would still receive
        // later tests' callbacks.
        MatchmakingManager.getInstance().removeListener(listener);
        mm.close();
    }

    @Test
    public void queuedMessageIsKeptWhileTheServerIsDownAndSentOnRetry() throws Exception {
        MatchmakingManager manager = MatchmakingManager.getInstance();
        mm.asDevice("dev-ann");
        // The port is kept so the server can come back on the same address after stop.
        int port = mm.server.getPort();
        mm.server.stop();

        String requestId = manager.enqueuePrivateRequest(bob.getId(), "Are you there?", new Date(), ann);
        // pendingTask becoming null means the failed send attempt has ended; the message must
        // still be queued and no result reported yet.
        mm.await(() -> manager.pendingTask == null);
        assertEquals(1, manager.pendingRequests.size());
        assertNull(changed[0]);

        mm.server.start(port);
        // Advances the main looper's clock by 30 seconds, so a retry posted with a delay up to
        // that long runs now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        mm.await(() -> changed[0] != null);
        // The result carries the id enqueuePrivateRequest returned, an appointment id and no
        // error, and the queue is empty.
        assertEquals(requestId, changed[0]);
        assertNotNull(changed[1]);
        assertNull(changed[2]);
        assertEquals(0, manager.pendingRequests.size());

        mm.asDevice("dev-bob");
        // Read as Bob, the last message in the conversation with Ann is the queued text, so the
        // retry delivered it.
        JSONArray messages = new JSONObject(mm.call(cb ->
                MessageRequests.getMessages(mm.activity, false, cb, bob, ann.getId(), null))).getJSONArray("messages");
        assertEquals("Are you there?", messages.getJSONObject(messages.length() - 1).getString("message"));
    }

    @Test
    public void unreadMessagesAndContactRequestsGoToTheirOwnBadges() throws Exception {
        mm.asDevice("dev-ann");
        for (String text : new String[]{"one", "two"}) {
            // Each send gets its own local id, "local-one" and "local-two".
            mm.call(cb -> MessageRequests.sendMessage(mm.activity, false, cb, ann, "local-" + text, bob.getId(), text,
                    new Date(), ApiBase.ChatType.PRIVATE));
        }
        UserProfile carl = mm.register("dev-carl", null, "Carl", "Berg");
        mm.call(cb -> UserApi.sendMessage(mm.activity, cb, carl.getId(), bob.getId(), "Hello"));

        // the conversation list's counts (MessageSearch) ...
        mm.asDevice("dev-bob");
        mm.cache(bob);
        boolean[] loaded = new boolean[1];
        MessageSearch search = new MessageSearch(Uri.parse("egcf://mm/chats"), new NavigationHost() {
            @Override public BaseWebFragment.FragmentListener getResultHandler() { return null; }
            @Override public void setCallback(SearchCallbacks.SearchMode mode) { }
            @Override public void onNavigationFinished() { loaded[0] = true; }
            @Override public void onException(Exception ex) { throw new AssertionError(ex); }
        });
        // Closing the search starts its load; loaded is set in onNavigationFinished, and
        // onException turns any failure into an assertion error.
        search.onSearchClosed();
        mm.await(() -> loaded[0]);
        // Four unread for Bob: "Hi Bob" from setUp, the two sent here and Carl's "Hello". One
        // contact request: Carl's, since Ann's contact was accepted in setUp.
        assertEquals(4, search.getUnreadMessages());
        assertEquals(4, BadgeManager.getInstance().getCount(BadgeManager.BadgeType.MATCHMAKING_MESSAGES));
        assertEquals(1, BadgeManager.getInstance().getCount(BadgeManager.BadgeType.MATCHMAKING_CONTACT_REQUESTS));

        // ... and the manager's own polling give the same numbers
        MatchmakingManager.getInstance().reset();
        MatchmakingManager.getInstance().fetchCounts();
        mm.await(() -> BadgeManager.getInstance().getCount(BadgeManager.BadgeType.MATCHMAKING_CONTACT_REQUESTS) == 1);
        assertEquals(4, BadgeManager.getInstance().getCount(BadgeManager.BadgeType.MATCHMAKING_MESSAGES));
    }

    @Test
    public void chatPushRaisesUnreadOnlyForPrivateMessagesAndShowsANotification() {
        MatchmakingManager manager = MatchmakingManager.getInstance();
        manager.reset();
        java.util.Map<String, String> push = new java.util.HashMap<>();
        push.put("sender_id", ann.getId());
        push.put("id", "m1");
        push.put("badge", "1");
        push.put("title", "Ann Lee");
        push.put("message", "Hi");
        // A push without group_id is a private message and raises the message badge to 1.
        manager.onPushMessage(push);
        assertEquals(1, BadgeManager.getInstance().getCount(BadgeManager.BadgeType.MATCHMAKING_MESSAGES));

        // The same map is reused: a new id and a group_id make it a group message, which leaves
        // the badge at 1.
        push.put("id", "m2");
        push.put("group_id", "g1");
        manager.onPushMessage(push);
        assertEquals(1, BadgeManager.getInstance().getCount(BadgeManager.BadgeType.MATCHMAKING_MESSAGES));

        android.app.NotificationManager notifications = (android.app.NotificationManager)
                mm.activity.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // Both pushes, private and group, post a notification, two in all.
        assertEquals(2, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void appointmentRequestCountsUntilConfirmed() throws Exception {
        mm.asDevice("dev-ann");
        mm.cache(ann);
        // Ann asks for free slots with Bob under an empty filter and requests the first one
        // returned.
        JSONArray slots = new JSONArray(mm.call(cb ->
                AppointmentRequests.findFreeSlots(mm.activity, bob, new JSONObject(), cb)));
        mm.call(cb -> AppointmentRequests.requestAppointment(mm.activity, bob, mm.range(slots.getJSONObject(0)), cb));

        mm.asDevice("dev-bob");
        mm.cache(bob);
        MatchmakingManager manager = MatchmakingManager.getInstance();
        manager.refreshMatches();
        // refreshMatches loads asynchronously; seen as Bob, the one appointment is requested by
        // the other side and counts as one open request.
        mm.await(() -> manager.appointments.size() == 1);
        assertEquals(1, BadgeManager.getInstance().getCount(BadgeManager.BadgeType.MATCHMAKING_APPOINTMENT_REQUESTS));
        assertTrue(manager.appointments.get(0).isRequestedByOther());

        mm.call(cb -> AppointmentRequests.confirmAppointment(mm.activity, manager.appointments.get(0).getAppointmentId(), cb));
        // After Bob confirms, a refresh has to bring the request badge down to 0.
        manager.refreshMatches();
        mm.await(() -> BadgeManager.getInstance().getCount(BadgeManager.BadgeType.MATCHMAKING_APPOINTMENT_REQUESTS) == 0);
    }

    @Test
    public void freeSlotAskedForInsideTheSecondSlotOfTheDayStartsAtTheAskedTime() throws Exception {
        // Open hours are 09:00 to 10:00 and 10:30 to 12:00; 11:00 lies inside the second window,
        // so the free slot starts at 11:00, not at 10:30.
        JSONObject room = new JSONObject().put("id", "r1").put("room", "Meeting area").put("table_no", "1")
                .put("has_tables", true).put("is_online", false)
                .put("open_hours", new JSONArray()
                        .put(new JSONObject().put("from", "2027-03-01 09:00:00").put("to", "2027-03-01 10:00:00"))
                        .put(new JSONObject().put("from", "2027-03-01 10:30:00").put("to", "2027-03-01 12:00:00")));
        Calendar asked = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Calendar.set leaves milliseconds alone; zeroing the time first keeps the current millis
        // out of the exact comparison with the slot's begin.
        asked.setTimeInMillis(0);
        asked.set(2027, Calendar.MARCH, 1, 11, 0, 0);
        CalendarRange free = SlotFinder.findFreeSlot(asked, Collections.singletonList(Room.fromJson(room)));
        assertEquals(asked.getTime(), free.getBegin().getTime());
    }
}
