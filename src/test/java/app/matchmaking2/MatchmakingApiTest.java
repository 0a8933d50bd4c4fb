/*
 * Drives the REST client calls end to end against a MatchmakingServer held by
 * MatchmakingTestSupport, which is rebuilt before each test and closed after it, so every test
 * starts with no registered users. Each test registers devices first, then switches the acting
 * device with asDevice before each call, because the server checks which device sends a request.
 * The helper call runs an asynchronous API method with a callback and returns the response text,
 * which the test parses as JSON. The tests check registration, contact requests, chat, match
 * lists, device removal and appointment booking through these responses and the cached current
 * user.
 */
package app.matchmaking2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import app.matchmaking.MatchmakingTestSupport;
import app.model4.UserProfile;
import standin.MatchmakingServer;

/**
 * J14: the REST client (UserApi, MessageRequests, AppointmentRequests) against the stand-in matchmaking server:
 * two devices register, ask for contact, chat, book a slot; a foreign device is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class MatchmakingApiTest {
    private MatchmakingTestSupport mm;

    @Before
    public void setUp() throws Exception {
        // A fresh support object per test keeps users, messages and slots from carrying over
        // between tests.
        mm = new MatchmakingTestSupport();
    }

    @After
    public void tearDown() {
        // Because this runs in @After, the server is closed even when a test fails.
        mm.close();
    }

    @Test
    public void registerCachesTheProfileWithItsAcademicTitle() throws Exception {
        UserProfile ann = mm.register("dev-ann", "Dr.", "Ann", "Lee");

        assertNotNull(ann.getId());
        assertTrue(ann.hasVideoChat);
        // the cached profile is read back from the preferences as it was stored
        ApiBase.currentUser = null;
        UserProfile cached = ApiBase.getCurrentUser(mm.activity);
        assertEquals(ann.getId(), cached.getId());
        assertEquals("Dr.", cached.getAcademicTitle());
        assertEquals("Lee", cached.getLastName());
    }

    @Test
    public void contactRequestChatAndCountsReachTheOtherDevice() throws Exception {
        UserProfile ann = mm.register("dev-ann", null, "Ann", "Lee");
        UserProfile bob = mm.register("dev-bob", null, "Bob", "Stone");

        // The sender's device has to be the active one, because requests from a device the user
        // never registered are refused, as the 403 test shows.
        mm.asDevice("dev-ann");
        JSONObject sent = new JSONObject(mm.call(cb -> UserApi.sendMessage(mm.activity, cb, ann.getId(), bob.getId(), "Hi Bob")));
        assertTrue(sent.getBoolean("match_requested"));

        // On the receiver's device the server answers with the receiver's view: the one message
        // sent above counts as one unread message and one contact request.
        mm.asDevice("dev-bob");
        JSONObject chats = new JSONObject(mm.call(cb ->
                MessageRequests.getChatUsers(null, null, mm.activity, false, cb, bob, false, false)));
        assertEquals(1, chats.getInt("unread_messages"));
        assertEquals(1, chats.getInt("contact_requests"));
        JSONObject fromAnn = chats.getJSONArray("users").getJSONObject(0);
        assertEquals(ann.getId(), fromAnn.getString("id"));
        assertTrue(fromAnn.getString("contactUrl").contains("/contact/"));

        JSONObject history = new JSONObject(mm.call(cb ->
                MessageRequests.getMessages(mm.activity, false, cb, bob, ann.getId(), null)));
        JSONArray messages = history.getJSONArray("messages");
        assertEquals(1, messages.length());
        assertEquals("Hi Bob", messages.getJSONObject(0).getString("message"));

        // a chat message only goes to a confirmed contact
        JSONObject refused = new JSONObject(mm.call(cb -> MessageRequests.sendMessage(mm.activity, false, cb, bob,
                "local-1", ann.getId(), "Hello", new Date(), ApiBase.ChatType.PRIVATE)));
        // Before acceptContact the two users are not confirmed contacts, so the server answers
        // with an error field instead of a message id.
        assertTrue(refused.has("error"));
        mm.acceptContact(bob, ann);
        JSONObject accepted = new JSONObject(mm.call(cb -> MessageRequests.sendMessage(mm.activity, false, cb, bob,
                "local-2", ann.getId(), "Hello Ann", new Date(), ApiBase.ChatType.PRIVATE)));
        assertNotNull(accepted.getString("id"));
    }

    @Test
    public void matchesRecommendUntilContactedAndFollowTheSearch() throws Exception {
        UserProfile ann = mm.register("dev-ann", null, "Ann", "Lee");
        UserProfile bob = mm.register("dev-bob", null, "Bob", "Stone");
        mm.register("dev-carl", null, "Carl", "Berg");
        mm.asDevice("dev-ann");
        // With the user cached as current, the first fetch lists no users and offers both other
        // registered users as recommendations.
        mm.cache(ann);

        JSONObject all = new JSONObject(mm.call(cb -> UserApi.fetchMatches(mm.activity, cb, ann, null, false, null, false, 0,
                UserApi.SortOrder.MMSortAlpha)));
        assertEquals(0, all.getJSONArray("users").length());
        assertEquals(2, all.getJSONArray("recommendations").length());

        mm.call(cb -> UserApi.sendMessage(mm.activity, cb, ann.getId(), bob.getId(), "Hi Bob"));
        // After a message, the contacted user moves from recommendations into users, which leaves
        // only the third user recommended.
        JSONObject after = new JSONObject(mm.call(cb -> UserApi.fetchMatches(mm.activity, cb, ann, null, false, null, false, 0,
                UserApi.SortOrder.MMSortAlpha)));
        assertEquals("Stone", after.getJSONArray("users").getJSONObject(0).getString("lastName"));
        assertEquals("Berg", after.getJSONArray("recommendations").getJSONObject(0).getString("lastName"));

        // Searching by a last name keeps only the matching user and empties the recommendations.
        JSONObject found = new JSONObject(mm.call(cb -> UserApi.fetchMatches(mm.activity, cb, ann, null, false, "Stone", false, 0,
                UserApi.SortOrder.MMSortDefault)));
        assertEquals(1, found.getJSONArray("users").length());
        assertEquals(0, found.getJSONArray("recommendations").length());
    }

    @Test
    public void foreignDeviceGets403AndDeletingTheLastDeviceEndsTheSession() throws Exception {
        UserProfile ann = mm.register("dev-ann", null, "Ann", "Lee");

        // A device never registered for this user gets HTTP 403 back from the chat list.
        mm.asDevice("dev-mallory");
        assertEquals(Integer.valueOf(403), mm.status(cb ->
                MessageRequests.getChatUsers(null, null, mm.activity, false, cb, ann, false, false)));

        mm.asDevice("dev-ann");
        // The one-element array lets the lambda write the count back, and -1 marks a callback that
        // has not run yet until the await condition sees a value of 0 or more.
        int[] result = {-1};
        UserApi.deleteUser(mm.activity, ann.getId(), false, true, (count, last) -> result[0] = count);
        mm.await(() -> result[0] >= 0);
        // A count of 0 means the user has no device left, so the cached current user is cleared
        // and the server no longer holds the user.
        assertEquals(0, result[0]);
        assertNull(ApiBase.getCurrentUser(mm.activity));
        assertFalse(mm.server.getUserIds().contains(ann.getId()));
    }

    @Test
    public void freeSlotBecomesAnAppointmentRequest() throws Exception {
        UserProfile ann = mm.register("dev-ann", null, "Ann", "Lee");
        UserProfile bob = mm.register("dev-bob", null, "Bob", "Stone");
        mm.asDevice("dev-ann");
        mm.cache(ann);

        JSONArray slots = new JSONArray(mm.call(cb ->
                AppointmentRequests.findFreeSlots(mm.activity, bob, new JSONObject().put("user1", new JSONArray()), cb)));
        assertTrue(slots.length() > 0);
        long from = slots.getJSONObject(0).getLong("from");
        assertEquals(MatchmakingServer.SLOT_MILLIS, slots.getJSONObject(0).getLong("to") - from);

        // The first free slot is turned into a CalendarRange and sent as an appointment request to
        // the other user.
        app.model4.CalendarRange slot = mm.range(slots.getJSONObject(0));
        mm.call(cb -> AppointmentRequests.requestAppointment(mm.activity, bob, slot, cb));

        mm.asDevice("dev-bob");
        JSONObject mine = new JSONObject(mm.call(cb ->
                AppointmentRequests.getAppointments(mm.activity, false, cb, bob, false, false)));
        JSONObject appointment = mine.getJSONArray("appointments").getJSONObject(0);
        // On the other user's device the request appears with the requesting user set and one room
        // attached.
        assertEquals(2, appointment.getInt("block_state"));
        assertEquals(ann.getId(), appointment.getString("requesting_user"));
        assertEquals(1, mine.getJSONArray("rooms").length());
    }
}
