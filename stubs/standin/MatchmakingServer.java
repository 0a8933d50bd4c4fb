// Stand-in for the matchmaking / chat server (urlconfig matchmaking_url): a
// small HTTP server on localhost that keeps users, devices, contacts, messages, groups and appointments in memory
// and answers every call from them. Every API call must carry "Authorization: Device <ANDROID_ID>"; a user is
// only served to a device registered to it (else 403, which the app reads as "confirmation lost"). It cannot
// check a provider's OAuth code, so /oauth always refuses (no sign-in by itself).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.property.RawProperty;

public class MatchmakingServer {
    /** The port the sample content's urlconfig.plist names for matchmaking_url. */
    public static final int DEFAULT_PORT = 8766;
    public static final int PAGE_SIZE = 20;
    /** Length of a bookable appointment slot. */
    public static final long SLOT_MILLIS = 30 * 60 * 1000L;

    static class User {
        String id;
        final Set<String> devices = new HashSet<>();
        String deviceToken;
        String lang;
        String title, firstName, lastName, fullName, organization, position, email, tel, web;
        String linkedin, twitter, instagram, facebook, headline;
        JSONObject themes = new JSONObject();
        boolean confirmed;
        boolean registrationCompleted;
        Boolean videoChatEnabled;
        long lastChanged;
        int resends;
        final Set<String> excluded = new HashSet<>();
    }

    static class Message {
        String id;
        String senderId;
        String peerId;   // null for group messages
        String groupId;  // null for private messages
        String text;
        String type = "text";
        Date createdAt;
        boolean read;
    }

    static class Appointment {
        String id;
        String occupancyId;
        String name, description, room;
        int blockState; // 2 requested, 3 confirmed, 4 cancelled
        String requestingUser;
        List<String> participants = new ArrayList<>();
        long from, to;
    }

    static class Slot {
        int id;
        String me, other;
        long from, to;
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    /** Contact requests "from>to"; a request in both directions is a confirmed contact. */
    private final Set<String> requests = new HashSet<>();
    private final List<Message> messages = new ArrayList<>();
    private final Map<String, Set<String>> groupSubscribers = new HashMap<>();
    private final List<Appointment> appointments = new ArrayList<>();
    private final List<Slot> slots = new ArrayList<>();
    /** Open hours of the one meeting room: day starts (UTC midnight) of the fair days. */
    private final List<Long> fairDays = new ArrayList<>();
    private int nextId = 1;
    private HttpServer server;
    /** Scheme, host and path prefix of the request being answered, e.g. "http://127.0.0.1:8766/app/". */
    private String requestBase;

    public MatchmakingServer() {
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        for (int i = 0; i < 3; i++) {
            fairDays.add(day.getTimeInMillis());
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    /** Starts on the loopback interface; port 0 picks a free port. */
    public synchronized MatchmakingServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** A value for urlconfig matchmaking_url: any path ending in "/api/" is served. */
    public String getApiUrl() {
        return "http://127.0.0.1:" + getPort() + "/api/";
    }

    /** Runs the server until the process ends: java standin.MatchmakingServer [port]. */
    public static void main(String[] args) throws IOException {
        MatchmakingServer server = new MatchmakingServer().start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("matchmaking stand-in on " + server.getApiUrl());
    }

    /** What the confirmation mail's link does: the user's e-mail address counts as confirmed. */
    public synchronized void confirmUser(String id) {
        User user = users.get(id);
        if (user != null) {
            user.confirmed = true;
            user.lastChanged = System.currentTimeMillis();
        }
    }

    public synchronized int getResendCount(String id) {
        User user = users.get(id);
        return user == null ? 0 : user.resends;
    }

    public synchronized List<String> getUserIds() {
        return new ArrayList<>(users.keySet());
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String type = "application/json; charset=utf-8";
        String body;
        try {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            byte[] content = readAll(ex.getRequestBody());
            int api = path.indexOf("/api/");
            String host = ex.getRequestHeaders().getFirst("Host");
            String prefix = api >= 0 ? path.substring(0, api + 1) : "/";
            synchronized (this) {
                requestBase = "http://" + (host != null ? host : "127.0.0.1:" + getPort()) + prefix;
            }
            if (api >= 0) {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                if (auth == null || !auth.startsWith("Device ") || auth.length() <= 7) {
                    code = 401;
                    body = error(401, "Missing device authorization").toString();
                } else {
                    Object result = api(path.substring(api + 5), ex.getRequestMethod(), auth.substring(7), query,
                            ex.getRequestHeaders().getFirst("Content-Type"), content);
                    if (result instanceof Integer) {
                        code = (Integer) result;
                        body = "";
                    } else {
                        body = String.valueOf(result);
                        if (result instanceof Long) type = "text/plain; charset=utf-8";
                    }
                }
            } else {
                type = "text/html; charset=utf-8";
                body = page(path);
                if (body == null) {
                    code = 404;
                    body = "<html><body>Not found</body></html>";
                }
            }
        } catch (JSONException | RuntimeException e) {
            code = 500;
            body = error(500, String.valueOf(e)).toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The web pages behind a person's contactUrl, its ignore link and the confirmation mail link (.../confirm/<id>). */
    private synchronized String page(String path) {
        String[] all = path.split("/");
        if (all.length < 3) return null;
        String[] parts = {"", all[all.length - 2], all[all.length - 1]};
        if ((parts[1].equals("contact") || parts[1].equals("ignore")) && parts[2].contains("-")) {
            String[] ids = parts[2].split("-", 2);
            String me = ids[0], other = ids[1];
            if (!users.containsKey(me) || !requests.contains(other + ">" + me)) return null;
            if (parts[1].equals("contact")) {
                requests.add(me + ">" + other);
                return "<html><body>Contact confirmed</body></html>";
            }
            requests.remove(other + ">" + me);
            return "<html><body>Contact request ignored</body></html>";
        }
        if (parts[1].equals("confirm") && users.containsKey(parts[2])) {
            confirmUser(parts[2]);
            return "<html><body>E-mail address confirmed</body></html>";
        }
        return null;
    }

    /** Answers one API call: a JSON value, a Long as plain text, or an Integer status without body. */
    private synchronized Object api(String endpoint, String method, String device, Map<String, String> q,
                                    String contentType, byte[] content) throws JSONException {
        if (endpoint.equals("register")) return register(device, parseMultipart(contentType, content));
        if (endpoint.equals("oauth")) return error(401, "Sign-in with this provider is not available");

        User me = users.get(q.get("me"));
        if (me == null) return 410;
        if (!me.devices.contains(device)) return 403;
        String text = new String(content, StandardCharsets.UTF_8);

        switch (endpoint) {
            case "user":
                if (q.containsKey("user")) {
                    User other = users.get(q.get("user"));
                    return other == null ? error(404, "Unknown user") : person(other, me);
                }
                JSONObject state = new JSONObject().put("confirmed", me.confirmed);
                if (parseLong(q.get("lastChanged"), 0) != me.lastChanged) state.put("user", profile(me));
                return state;
            case "user/delete":
                return deleteUser(me, device, q.containsKey("all"), q.containsKey("last"));
            case "user/exclude-recommendation":
                me.excluded.add(q.get("user_id"));
                return new JSONObject();
            case "resend":
                me.resends++;
                return new JSONObject();
            case "contact":
                return contact(me, q.get("contact"), parseForm(text).get("message"));
            case "chatusersV2":
                return chatUsers(me, q.get("confirmed"), q.get("search"));
            case "matches":
                return matches(me, new JSONObject(text.isEmpty() ? "{}" : text));
            case "messagesV2":
                return privateMessages(me, q.get("peer"), q.get("created_after"));
            case "messages/send":
                if (!isContact(me.id, q.get("peer"))) return error(3, "Not a confirmed contact");
                return send(me, q.get("peer"), null, text);
            case "groups/messages":
                return groupMessages(me, q.get("group_id"), q.get("created_after"));
            case "groups/send":
                return send(me, null, q.get("group_id"), text);
            case "groups/subscribe":
            case "groups/unsubscribe":
                Set<String> subscribers = groupSubscribers.get(q.get("group_id"));
                if (subscribers == null) groupSubscribers.put(q.get("group_id"), subscribers = new HashSet<>());
                if (endpoint.endsWith("/subscribe")) subscribers.add(me.id);
                else subscribers.remove(me.id);
                return new JSONObject().put("subscribed", subscribers.contains(me.id));
            case "appointment/getAppointments":
                return appointmentsOf(me);
            case "appointment/confirmAppointment":
            case "appointment/cancelAppointment":
                return setAppointmentState(me, q.get("appointment_id"), endpoint.endsWith("confirmAppointment") ? 3 : 4);
            case "appointment/findFreeSlots":
                return findFreeSlots(me, q.get("other"), new JSONObject(text.isEmpty() ? "{}" : text));
            case "appointment/sendAppointmentRequest":
                return requestSlot(me, q.get("other"), (int) parseLong(q.get("occupancy_id"), -1));
            case "appointment/clearUnusedSlots":
                clearSlots(me.id, q.get("other"));
                return new JSONObject();
            case "appointment/suggestAppointment":
                return suggest(me, q.get("other"), new JSONObject(text.isEmpty() ? "{}" : text));
            default:
                return 404;
        }
    }

    // ---------------------------------------------------------------- users

    private JSONObject register(String device, Map<String, String> form) throws JSONException {
        User user = users.get(form.get("me"));
        if (user != null && !user.devices.contains(device)) return error(403, "Device not registered for this user");
        boolean created = user == null;
        if (created) {
            user = new User();
            user.id = String.valueOf(nextId++);
            users.put(user.id, user);
        }
        user.devices.add(device);
        user.deviceToken = form.get("deviceToken");
        user.lang = form.get("lang");
        if (form.containsKey("themes")) user.themes = new JSONObject(form.get("themes"));
        if (form.containsKey("video_chat_allowed")) user.videoChatEnabled = "1".equals(form.get("video_chat_allowed"));
        if (form.containsKey("registration_completed")) user.registrationCompleted = "1".equals(form.get("registration_completed"));
        String oldEmail = user.email;
        if (form.containsKey("vcf")) readVCard(user, form.get("vcf"));
        boolean reconfirm = false;
        if ("1".equals(form.get("autoConfirm"))) {
            user.confirmed = true;
        } else if (!created && user.confirmed && user.email != null && !user.email.equals(oldEmail)) {
            user.confirmed = false;
            reconfirm = true;
        }
        user.lastChanged = System.currentTimeMillis();
        JSONObject result = profile(user);
        result.put("confirmed", user.confirmed);
        if (reconfirm) result.put("reconfirm", true);
        return result;
    }

    private static void readVCard(User user, String vcf) {
        VCard card = Ezvcard.parse(vcf).first();
        if (card == null) return;
        if (card.getStructuredName() != null) {
            user.firstName = card.getStructuredName().getGiven();
            user.lastName = card.getStructuredName().getFamily();
            user.title = card.getStructuredName().getPrefixes().isEmpty() ? null : card.getStructuredName().getPrefixes().get(0);
        }
        user.fullName = card.getFormattedName() != null ? card.getFormattedName().getValue() : null;
        user.organization = card.getOrganization() != null && !card.getOrganization().getValues().isEmpty()
                ? card.getOrganization().getValues().get(0) : null;
        user.position = card.getTitles().isEmpty() ? null : card.getTitles().get(0).getValue();
        user.email = card.getEmails().isEmpty() ? null : card.getEmails().get(0).getValue();
        user.tel = card.getTelephoneNumbers().isEmpty() ? null : card.getTelephoneNumbers().get(0).getText();
        user.web = card.getUrls().isEmpty() ? null : card.getUrls().get(0).getValue();
        user.headline = card.getNotes().isEmpty() ? null : card.getNotes().get(0).getValue();
        user.linkedin = user.twitter = user.instagram = user.facebook = null;
        for (RawProperty p : card.getExtendedProperties("X-SOCIALPROFILE")) {
            String kind = p.getParameter("TYPE");
            if ("linkedin".equalsIgnoreCase(kind)) user.linkedin = p.getValue();
            else if ("twitter".equalsIgnoreCase(kind)) user.twitter = p.getValue();
            else if ("instagram".equalsIgnoreCase(kind)) user.instagram = p.getValue();
            else if ("facebook".equalsIgnoreCase(kind)) user.facebook = p.getValue();
        }
    }

    /** "last": delete only when this is the user's last device, else report the other devices. */
    private Long deleteUser(User me, String device, boolean all, boolean last) {
        int others = me.devices.size() - (me.devices.contains(device) ? 1 : 0);
        if (all || others == 0) {
            users.remove(me.id);
            return 0L;
        }
        if (last) return (long) others;
        me.devices.remove(device);
        return (long) others;
    }

    private JSONObject profile(User u) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", u.id).put("title", u.title).put("firstName", u.firstName).put("lastName", u.lastName)
                .put("fullName", fullName(u)).put("organization", u.organization).put("position", u.position)
                .put("tel", u.tel).put("email", u.email).put("web", u.web).put("linkedin", u.linkedin)
                .put("twitter", u.twitter).put("instagram", u.instagram).put("facebook", u.facebook)
                .put("headline", u.headline).put("themes", u.themes).put("lastChanged", u.lastChanged)
                .put("registration_completed", u.registrationCompleted).put("lang", u.lang);
        if (u.videoChatEnabled != null) o.put("video_chat_enabled", u.videoChatEnabled);
        return o;
    }

    private static String fullName(User u) {
        if (u.fullName != null && !u.fullName.trim().isEmpty()) return u.fullName;
        return ((u.firstName == null ? "" : u.firstName) + " " + (u.lastName == null ? "" : u.lastName)).trim();
    }

    /** A user as another user (viewer) sees it. */
    private JSONObject person(User u, User viewer) throws JSONException {
        JSONObject o = profile(u);
        o.remove("lastChanged");
        o.remove("registration_completed");
        boolean confirmed = isContact(viewer.id, u.id);
        o.put("match_requested", requests.contains(viewer.id + ">" + u.id));
        o.put("match_confirmed", confirmed);
        o.put("unread_messages", unreadFrom(u.id, viewer.id));
        o.put("pc", matchPercent(viewer, u));
        if (!confirmed && requests.contains(u.id + ">" + viewer.id)) {
            o.put("contactUrl", baseUrl() + "contact/" + viewer.id + "-" + u.id);
        }
        return o;
    }

    private String baseUrl() {
        return requestBase;
    }

    private boolean isContact(String a, String b) {
        return requests.contains(a + ">" + b) && requests.contains(b + ">" + a);
    }

    /** Theme ids of a user, whatever the theme's shape ([ids] or {mode:[ids]}). */
    private static Set<String> themeIds(User u) throws JSONException {
        Set<String> ids = new HashSet<>();
        Iterator<String> keys = u.themes.keys();
        while (keys.hasNext()) {
            Object value = u.themes.get(keys.next());
            if (value instanceof JSONArray) addAll(ids, (JSONArray) value);
            else if (value instanceof JSONObject) {
                Iterator<String> modes = ((JSONObject) value).keys();
                while (modes.hasNext()) addAll(ids, ((JSONObject) value).getJSONArray(modes.next()));
            }
        }
        return ids;
    }

    private static void addAll(Set<String> ids, JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) ids.add(array.getString(i));
    }

    /** Share of the viewer's themes the other user also chose, in percent. */
    private static int matchPercent(User viewer, User other) throws JSONException {
        Set<String> mine = themeIds(viewer);
        if (mine.isEmpty()) return 0;
        Set<String> common = new HashSet<>(mine);
        common.retainAll(themeIds(other));
        return common.size() * 100 / mine.size();
    }

    // ---------------------------------------------------------------- contacts and lists

    private JSONObject contact(User me, String otherId, String message) throws JSONException {
        User other = users.get(otherId);
        if (other == null || other == me) return error(404, "Unknown user");
        boolean wasRequested = requests.contains(me.id + ">" + otherId);
        requests.add(me.id + ">" + otherId);
        if (!wasRequested) {
            Message m = new Message();
            m.id = String.valueOf(nextId++);
            m.senderId = me.id;
            m.peerId = otherId;
            m.text = message == null ? "" : message;
            m.createdAt = new Date();
            messages.add(m);
        }
        return person(other, me);
    }

    private JSONObject chatUsers(User me, String confirmed, String search) throws JSONException {
        JSONArray list = new JSONArray();
        int contactRequests = 0;
        for (User u : users.values()) {
            if (u == me) continue;
            boolean contact = isContact(me.id, u.id);
            boolean incoming = !contact && requests.contains(u.id + ">" + me.id);
            boolean outgoing = !contact && requests.contains(me.id + ">" + u.id);
            if (incoming) contactRequests++;
            boolean listed = confirmed == null ? (contact || incoming || outgoing)
                    : "1".equals(confirmed) ? contact : incoming;
            if (listed && matchesSearch(u, search)) list.put(person(u, me));
        }
        return new JSONObject().put("unread_messages", unreadFrom(null, me.id))
                .put("contact_requests", contactRequests).put("users", list)
                .put("recommendations", new JSONArray());
    }

    private static boolean matchesSearch(User u, String search) {
        if (search == null || search.trim().isEmpty()) return true;
        String s = search.trim().toLowerCase(Locale.ROOT);
        for (String field : new String[]{fullName(u), u.organization, u.position}) {
            if (field != null && field.toLowerCase(Locale.ROOT).contains(s)) return true;
        }
        return false;
    }

    /** Other confirmed users that pass the filter: themes, flag keys, search, unread; paged and sorted. */
    private JSONObject matches(User me, JSONObject filter) throws JSONException {
        Set<String> wanted = new HashSet<>();
        JSONObject themes = filter.optJSONObject("themes");
        if (themes != null) {
            User probe = new User();
            probe.themes = themes;
            wanted = themeIds(probe);
        }
        String search = filter.optString("search", null);
        boolean unread = filter.optBoolean("unread");
        List<User> found = new ArrayList<>();
        for (User u : users.values()) {
            if (u == me || !u.confirmed || me.excluded.contains(u.id)) continue;
            if (!wanted.isEmpty()) {
                Set<String> common = new HashSet<>(wanted);
                common.retainAll(themeIds(u));
                if (common.isEmpty()) continue;
            }
            if (!matchesSearch(u, search)) continue;
            if (unread && unreadFrom(u.id, me.id) == 0) continue;
            found.add(u);
        }
        final String sort = filter.optString("sort", "");
        List<JSONObject> people = new ArrayList<>();
        JSONArray recommendations = new JSONArray();
        for (User u : found) {
            // users who share at least half of my themes and are not yet in touch with me are recommended
            JSONObject p = person(u, me);
            boolean inTouch = requests.contains(me.id + ">" + u.id) || requests.contains(u.id + ">" + me.id);
            if (p.optInt("pc") >= 50 && !inTouch) recommendations.put(p);
            else people.add(p);
        }
        people.sort((a, b) -> {
            switch (sort) {
                case "lastName":
                    return a.optString("lastName").compareToIgnoreCase(b.optString("lastName"));
                case "updated_at":
                    return Long.compare(users.get(b.optString("id")).lastChanged, users.get(a.optString("id")).lastChanged);
                case "pc":
                    return Integer.compare(b.optInt("pc"), a.optInt("pc"));
                default:
                    return Integer.compare(Integer.parseInt(a.optString("id")), Integer.parseInt(b.optString("id")));
            }
        });
        int page = filter.optInt("page", 0);
        JSONArray pageList = new JSONArray();
        for (int i = page * PAGE_SIZE; i < Math.min(people.size(), (page + 1) * PAGE_SIZE); i++) {
            pageList.put(people.get(i));
        }
        int maxPage = people.isEmpty() ? 0 : (people.size() - 1) / PAGE_SIZE;
        return new JSONObject().put("users", pageList).put("recommendations", page == 0 ? recommendations : new JSONArray())
                .put("maxPage", maxPage);
    }

    // ---------------------------------------------------------------- messages

    private int unreadFrom(String senderId, String receiverId) {
        int n = 0;
        for (Message m : messages) {
            if (m.peerId != null && m.peerId.equals(receiverId) && !m.read
                    && (senderId == null || senderId.equals(m.senderId))) n++;
        }
        return n;
    }

    private JSONObject privateMessages(User me, String peerId, String createdAfter) throws JSONException {
        User peer = users.get(peerId);
        Date after = parseUtc(createdAfter);
        JSONArray list = new JSONArray();
        for (Message m : messages) {
            if (m.groupId != null) continue;
            boolean mine = me.id.equals(m.senderId) && peerId.equals(m.peerId);
            boolean theirs = peerId.equals(m.senderId) && me.id.equals(m.peerId);
            if (!mine && !theirs) continue;
            if (after != null && m.createdAt.getTime() / 1000 <= after.getTime() / 1000) continue;
            list.put(new JSONObject().put("id", m.id).put("message", m.text).put("created_at", formatUtc(m.createdAt))
                    .put("sender_id", m.senderId).put("read", m.read ? "1" : "0").put("sent", "1").put("type", m.type));
            if (theirs) m.read = true;
        }
        return new JSONObject().put("user", peer == null ? JSONObject.NULL : person(peer, me)).put("messages", list);
    }

    private JSONObject groupMessages(User me, String groupId, String createdAfter) throws JSONException {
        Date after = parseUtc(createdAfter);
        JSONArray list = new JSONArray();
        for (Message m : messages) {
            if (groupId == null || !groupId.equals(m.groupId)) continue;
            if (after != null && m.createdAt.getTime() / 1000 <= after.getTime() / 1000) continue;
            User sender = users.get(m.senderId);
            list.put(new JSONObject().put("id", m.id).put("message", m.text).put("created_at", formatUtc(m.createdAt))
                    .put("sender_id", m.senderId).put("sender_photo", JSONObject.NULL)
                    .put("sender_fullName", sender == null ? "" : fullName(sender)));
        }
        Set<String> subscribers = groupSubscribers.get(groupId);
        return new JSONObject().put("messages", list).put("subscribed", subscribers != null && subscribers.contains(me.id));
    }

    private JSONObject send(User me, String peerId, String groupId, String text) throws JSONException {
        if (peerId != null && !users.containsKey(peerId)) return error(404, "Unknown user");
        if (groupId == null && peerId == null) return error(400, "No receiver");
        Message m = new Message();
        m.id = String.valueOf(nextId++);
        m.senderId = me.id;
        m.peerId = peerId;
        m.groupId = groupId;
        m.text = text;
        m.createdAt = new Date();
        messages.add(m);
        return new JSONObject().put("id", m.id);
    }

    // ---------------------------------------------------------------- appointments

    private JSONObject appointmentsOf(User me) throws JSONException {
        JSONArray list = new JSONArray();
        Set<String> people = new HashSet<>();
        for (Appointment a : appointments) {
            if (!a.participants.contains(me.id)) continue;
            people.addAll(a.participants);
            list.put(appointmentJson(a));
        }
        JSONArray persons = new JSONArray();
        for (String id : people) {
            if (!id.equals(me.id) && users.containsKey(id)) persons.put(person(users.get(id), me));
        }
        return new JSONObject().put("users", persons).put("appointments", list).put("rooms", new JSONArray().put(roomJson()));
    }

    private JSONObject appointmentJson(Appointment a) throws JSONException {
        JSONArray participants = new JSONArray();
        for (String id : a.participants) participants.put(new JSONObject().put("user_id", id));
        return new JSONObject().put("id", a.id).put("room_occupancy_id", a.occupancyId).put("name", a.name)
                .put("description", a.description).put("custom_room", a.room).put("block_state", a.blockState)
                .put("requesting_user", a.requestingUser).put("participants", participants)
                .put("from", formatUtc(new Date(a.from))).put("to", formatUtc(new Date(a.to)));
    }

    private JSONObject roomJson() throws JSONException {
        SimpleDateFormat f = utcFormat("yyyy-MM-dd HH:mm:ss");
        JSONArray hours = new JSONArray();
        for (long day : fairDays) {
            hours.put(new JSONObject().put("from", f.format(new Date(day + 9 * 3600000L)))
                    .put("to", f.format(new Date(day + 18 * 3600000L))).put("duration", SLOT_MILLIS / 60000).put("break", 0));
        }
        return new JSONObject().put("id", "1").put("room", "Meeting area").put("table_no", "1")
                .put("created_at", JSONObject.NULL).put("updated_at", JSONObject.NULL).put("open_hours", hours)
                .put("has_tables", true).put("is_online", false);
    }

    private JSONObject setAppointmentState(User me, String id, int state) throws JSONException {
        for (Appointment a : appointments) {
            if (a.id.equals(id) && a.participants.contains(me.id)) {
                if (state == 3 && me.id.equals(a.requestingUser)) return error(403, "Only the invited user can accept");
                a.blockState = state;
                if (state == 3) appointmentMessage(a, me.id, a.requestingUser);
                return appointmentJson(a);
            }
        }
        return error(404, "Unknown appointment");
    }

    /** Open-hour slots that are free for both users and outside the given busy times; held until used or cleared. */
    private Object findFreeSlots(User me, String otherId, JSONObject busyJson) throws JSONException {
        if (!users.containsKey(otherId)) return error(404, "Unknown user");
        clearSlots(me.id, otherId);
        List<long[]> busy = new ArrayList<>();
        JSONArray given = busyJson.optJSONArray("user1");
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
        for (int i = 0; given != null && i < given.length(); i++) {
            try {
                busy.add(new long[]{f.parse(given.getJSONObject(i).getString("from")).getTime(),
                        f.parse(given.getJSONObject(i).getString("to")).getTime()});
            } catch (ParseException e) {
                return error(400, "Bad date: " + given.getJSONObject(i));
            }
        }
        for (Appointment a : appointments) {
            if (a.blockState != 4 && (a.participants.contains(me.id) || a.participants.contains(otherId))) {
                busy.add(new long[]{a.from, a.to});
            }
        }
        JSONArray result = new JSONArray();
        long now = System.currentTimeMillis();
        for (long day : fairDays) {
            for (long from = day + 9 * 3600000L; from + SLOT_MILLIS <= day + 18 * 3600000L; from += SLOT_MILLIS) {
                if (from < now || overlaps(busy, from, from + SLOT_MILLIS)) continue;
                Slot slot = new Slot();
                slot.id = nextId++;
                slot.me = me.id;
                slot.other = otherId;
                slot.from = from;
                slot.to = from + SLOT_MILLIS;
                slots.add(slot);
                result.put(new JSONObject().put("id", slot.id).put("from", slot.from).put("to", slot.to));
            }
        }
        return result;
    }

    private static boolean overlaps(List<long[]> busy, long from, long to) {
        for (long[] b : busy) {
            if (b[0] < to && from < b[1]) return true;
        }
        return false;
    }

    private JSONObject requestSlot(User me, String otherId, int slotId) throws JSONException {
        for (Slot slot : slots) {
            if (slot.id == slotId && slot.me.equals(me.id) && slot.other.equals(otherId)) {
                Appointment a = newAppointment(me.id, otherId, slot.from, slot.to);
                a.occupancyId = String.valueOf(slot.id);
                a.name = "Meeting";
                a.description = "";
                a.room = "Meeting area";
                appointmentMessage(a, me.id, otherId);
                clearSlots(me.id, otherId);
                return appointmentJson(a);
            }
        }
        return error(404, "Unknown slot");
    }

    private void clearSlots(String me, String other) {
        slots.removeIf(s -> s.me.equals(me) && s.other.equals(other));
    }

    private JSONObject suggest(User me, String otherId, JSONObject json) throws JSONException {
        if (!users.containsKey(otherId)) return error(404, "Unknown user");
        Date date = parseUtc(json.optString("date", null));
        if (date == null) return error(400, "No date");
        Appointment a = newAppointment(me.id, otherId, date.getTime(), date.getTime() + json.optLong("duration", SLOT_MILLIS));
        a.name = json.optString("name");
        a.description = json.optString("description");
        a.room = json.optString("room");
        appointmentMessage(a, me.id, otherId);
        return appointmentsOf(me);
    }

    /** Tells the chat partner about a request (block_state 2) or a confirmation (3) of the appointment. */
    private void appointmentMessage(Appointment a, String sender, String receiver) throws JSONException {
        Message m = new Message();
        m.id = String.valueOf(nextId++);
        m.senderId = sender;
        m.peerId = receiver;
        m.type = "appointment";
        m.text = new JSONObject().put("id", a.id).put("from", a.from).put("block_state", a.blockState)
                .put("room", a.room).put("table_no", "1").toString();
        m.createdAt = new Date();
        messages.add(m);
    }

    private Appointment newAppointment(String me, String other, long from, long to) {
        Appointment a = new Appointment();
        a.id = String.valueOf(nextId++);
        a.occupancyId = a.id;
        a.blockState = 2;
        a.requestingUser = me;
        a.participants.add(me);
        a.participants.add(other);
        a.from = from;
        a.to = to;
        appointments.add(a);
        return a;
    }

    // ---------------------------------------------------------------- helpers

    private static JSONObject error(int code, String message) {
        try {
            return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static SimpleDateFormat utcFormat(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    private static String formatUtc(Date date) {
        return utcFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(date);
    }

    /** Reads "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-ddTHH:mm:ssZ" as UTC; null when absent or unreadable. */
    private static Date parseUtc(String s) {
        if (s == null || s.isEmpty()) return null;
        try {
            return utcFormat("yyyy-MM-dd HH:mm:ss").parse(s.replace("T", " ").replace("Z", ""));
        } catch (ParseException e) {
            return null;
        }
    }

    private static long parseLong(String s, long def) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> parseQuery(String raw) {
        return parseForm(raw);
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return map;
    }

    /** The parts of a multipart/form-data body by name (file parts give their content). */
    private static Map<String, String> parseMultipart(String contentType, byte[] content) {
        Map<String, String> parts = new HashMap<>();
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) return parts;
        String boundary = "--" + contentType.substring(b + 9).replace("\"", "").split(";")[0].trim();
        String body = new String(content, StandardCharsets.ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) continue;
            String headers = part.substring(0, headerEnd);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) continue;
            String value = part.substring(headerEnd + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            parts.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        return parts;
    }
}
