/*
 * Stand-in for the fair's own servers (app-version check, content update, crash-report and rating uploads, push token
 * registration, talk reservations, selfie uploads, favourites sync, files and feeds): a small HTTP server on this machine (127.0.0.1) that the
 * sample content's urlconfig.plist points at. It works on the data it is given: content versions from a folder,
 * files from a folder, and what the app sends, which it keeps in memory. A press account's sync answer says "Press";
 * the content list names no user, so from then on content comes from the folder's press/ versions.
 * It also plays the Wi-Fi hotspot portal of m3connect links, with the tariffs of files/m3connect/tariffs.json.
 * Also stands in for the book-data service of the ISBN scan (urlconfig vlb_api_url), from data/books/books.json.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class FairServer {
    public static final int DEFAULT_PORT = 8765;

    /** One request the app sent: method, path, query and body. */
    public static final class Received {
        public final String method, path, query;
        public final byte[] body;

        Received(String method, String path, String query, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    private final HttpServer server;
    private final File contentDir;
    private final File filesDir;
    private final List<Received> received = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Set<String>> reservations = new HashMap<>();
    private final Map<String, Integer> capacities = new HashMap<>();
    private final Map<String, String> syncPasswords = new HashMap<>();
    private final Set<String> pressUsers = new LinkedHashSet<>();
    private volatile boolean pressSynced;
    private final Map<String, Map<String, Map<String, JSONObject>>> syncStore = new HashMap<>();
    private final Set<String> portalSessions = new HashSet<>();
    private final Map<String, String> portalRegistrations = new LinkedHashMap<>();
    private volatile int failUploads;
    private volatile int appVersionCode = 1;

    /**
     * contentDir holds {@code <type>/<version>/...}: each version folder is served zipped as
     * {@code <type>_<version>.zip}. filesDir holds plain files (feeds, downloads, images) served under their path.
     */
    public FairServer(int port, File contentDir, File filesDir) throws IOException {
        this.contentDir = contentDir;
        this.filesDir = filesDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.createContext("/vlb/", this::books);
    }

    public FairServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Everything the app sent to a path starting with the prefix, oldest first. */
    public List<Received> received(String pathPrefix) {
        List<Received> result = new ArrayList<>();
        synchronized (received) {
            for (Received r : received) {
                if (r.path.startsWith(pathPrefix)) {
                    result.add(r);
                }
            }
        }
        return result;
    }

    /** The next n uploads (crash reports, ratings, selfies) are answered with HTTP 500. */
    public void failNextUploads(int n) {
        failUploads = n;
    }

    /** The newest app version code the app-version check answers (1, the app's own, by default: no update). */
    public void setAppVersionCode(int versionCode) {
        appVersionCode = versionCode;
    }

    /** A favourites-sync account: the sync path answers 401 for any other user / password. */
    public synchronized void addSyncUser(String user, String password) {
        syncPasswords.put(user, password);
    }

    /** The hotspot portal's registrations: session to tariff id, oldest first. */
    public synchronized Map<String, String> portalRegistrations() {
        return new LinkedHashMap<>(portalRegistrations);
    }

    /** A favourites-sync account marked as press: its sync answer carries "Press":true. */
    public synchronized void addPressUser(String user, String password) {
        addSyncUser(user, password);
        pressUsers.add(user);
    }

    public synchronized void setCapacity(String eventId, int seats) {
        capacities.put(eventId, seats);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            byte[] body = readAll(ex.getRequestBody());
            received.add(new Received(ex.getRequestMethod(), path, query == null ? "" : query, body));
            Map<String, String> params = params(query);
            if (path.startsWith("/content/list")) {
                send(ex, 200, "application/json", contentList(params).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/content/files/")) {
                byte[] zip = contentZip(path.substring("/content/files/".length()));
                send(ex, zip == null ? 404 : 200, "application/zip", zip == null ? new byte[0] : zip);
            } else if (path.startsWith("/eccpack/getAndroidAppVersion")) {
                send(ex, 200, "text/plain", Integer.toString(appVersionCode).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/crash/") || path.startsWith("/review/") || path.startsWith("/selfie/")
                    || path.startsWith("/eccpack/getDumps")) {
                boolean fail = failUploads > 0;
                if (fail) {
                    failUploads--;
                }
                send(ex, fail ? 500 : 200, "text/plain", (fail ? "error" : "ok").getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/push/register")) {
                send(ex, params.containsKey("token") ? 200 : 400, "text/plain", new byte[0]);
            } else if (path.startsWith("/sync/")) {
                String user = syncUser(ex.getRequestHeaders().getFirst("Authorization"));
                if (user == null) {
                    send(ex, 401, "text/plain", new byte[0]);
                } else {
                    send(ex, 200, "application/json", sync(user, new JSONObject(new String(body,
                            StandardCharsets.UTF_8))).toString().getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.contains("/event_registration/")) {
                String reply = reservation(path.substring(path.lastIndexOf('/') + 1), params, body);
                send(ex, 200, "application/json", reply.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/m3connect/")) {
                String reply = portal(path, params(new String(body, StandardCharsets.UTF_8)));
                send(ex, reply == null ? 403 : 200, "application/json",
                        reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8));
            } else {
                File file = new File(filesDir, path);
                if (filesDir != null && file.isFile()
                        && file.getCanonicalPath().startsWith(filesDir.getCanonicalPath())) {
                    send(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
                } else {
                    send(ex, 404, "text/plain", new byte[0]);
                }
            }
        } catch (JSONException e) {
            send(ex, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Book-data service: POST products with {"content":[{"isbn":...}]} answers the book of that ISBN in books.json
     * ({"content":[{title, author, publisher, isbn}]}, or {"error":"not_found"}); GET cover/<isbn>/m its cover image.
     */
    private void books(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            received.add(new Received(ex.getRequestMethod(), path, "", body));
            File dir = new File(contentDir.getParentFile(), "books");
            JSONArray books = new JSONArray(new String(Files.readAllBytes(new File(dir, "books.json").toPath()),
                    StandardCharsets.UTF_8));
            String[] parts = path.split("/");
            String isbn = path.endsWith("/products") ? new JSONObject(new String(body, StandardCharsets.UTF_8))
                    .getJSONArray("content").getJSONObject(0).getString("isbn") : parts[parts.length - 2];
            JSONObject book = null;
            for (int i = 0; i < books.length(); i++) {
                if (isbn.equals(books.getJSONObject(i).getString("isbn"))) {
                    book = books.getJSONObject(i);
                }
            }
            if (path.endsWith("/products")) {
                JSONObject answer = book == null ? new JSONObject().put("error", "not_found") : new JSONObject()
                        .put("content", new JSONArray().put(new JSONObject(book, new String[]{"title", "author", "publisher", "isbn"})));
                send(ex, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
            } else if (book != null && book.has("cover") && path.contains("/cover/")) {
                send(ex, 200, "image/png", Files.readAllBytes(new File(dir, book.getString("cover")).toPath()));
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } catch (JSONException e) {
            send(ex, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Items newer than the versions the app names (data=, pics=, web=), one zip file each. */
    private JSONObject contentList(Map<String, String> params) throws JSONException, IOException {
        JSONArray items = new JSONArray();
        long total = 0;
        for (String type : new String[]{"data", "pics", "web"}) {
            long have = parseLong(params.get(type));
            TreeMap<Long, File> versions = versions(type);
            if (versions.isEmpty() || versions.lastKey() <= have) {
                continue;
            }
            long newest = versions.lastKey();
            byte[] zip = contentZip(type + "_" + newest + ".zip");
            total += zip.length;
            items.put(new JSONObject().put("type", type).put("version", Long.toString(newest))
                    .put("files", new JSONArray().put(new JSONObject()
                            .put("name", type + "_" + newest + ".zip").put("size", zip.length))));
        }
        JSONObject root = new JSONObject().put("items", items);
        if (total > 0) {
            root.put("message", "New fair content is available ($(SIZE)).");
        }
        return root;
    }

    private TreeMap<Long, File> versions(String type) {
        TreeMap<Long, File> result = new TreeMap<>();
        File[] dirs = contentDir == null ? null
                : new File(pressSynced ? new File(contentDir, "press") : contentDir, type).listFiles(File::isDirectory);
        if (dirs != null) {
            for (File d : dirs) {
                long v = parseLong(d.getName());
                if (v > 0) {
                    result.put(v, d);
                }
            }
        }
        return result;
    }

    private byte[] contentZip(String name) throws IOException {
        int sep = name.indexOf('_');
        if (sep < 0 || !name.endsWith(".zip")) {
            return null;
        }
        File dir = versions(name.substring(0, sep)).get(parseLong(name.substring(sep + 1, name.length() - 4)));
        if (dir == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            addToZip(zip, dir, "");
        }
        return bytes.toByteArray();
    }

    private static void addToZip(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File f : children) {
            if (f.isDirectory()) {
                addToZip(zip, f, prefix + f.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + f.getName()));
                try (InputStream in = new FileInputStream(f)) {
                    zip.write(readAll(in));
                }
                zip.closeEntry();
            }
        }
    }

    /** register / unregister / status of talk reservations, seats from setCapacity (20 by default). */
    private synchronized String reservation(String action, Map<String, String> params, byte[] body)
            throws JSONException {
        if (action.equals("register") || action.equals("unregister")) {
            JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
            String event = request.getString("event_id");
            String device = request.getString("device_token");
            Set<String> seats = reservations.computeIfAbsent(event, k -> new LinkedHashSet<>());
            if (action.equals("register")) {
                if (!seats.contains(device) && seats.size() >= capacity(event)) {
                    return new JSONObject().put("error", new JSONObject().put("code", 409)
                            .put("message", "fully booked")).toString();
                }
                seats.add(device);
            } else {
                seats.remove(device);
            }
            return status(event, device).toString();
        }
        String device = params.get("device_token");
        String event = params.get("event_id");
        if (event != null) {
            // the app reads the status of one event as an array too (its first element)
            return new JSONArray().put(status(event, device)).toString();
        }
        JSONArray all = new JSONArray();
        Set<String> events = new LinkedHashSet<>(capacities.keySet());
        events.addAll(reservations.keySet());
        for (String e : events) {
            all.put(status(e, device));
        }
        return all.toString();
    }

    /**
     * The hotspot portal: create-session opens a session and lists the tariffs; register/free books a tariff for a
     * session it opened (authorization=session=...). Null (refused) for anything else.
     */
    private synchronized String portal(String path, Map<String, String> form) throws JSONException, IOException {
        if (path.endsWith("/create-session/")) {
            String session = "s" + (portalSessions.size() + 1);
            portalSessions.add(session);
            return new JSONObject().put("ok", true).put("session", session).put("tariffs", new JSONArray(new String(
                    Files.readAllBytes(new File(filesDir, "m3connect/tariffs.json").toPath()), StandardCharsets.UTF_8))).toString();
        }
        String session = form.getOrDefault("authorization", "").replaceFirst("^session=", "");
        if (!path.endsWith("/register/free/") || !portalSessions.contains(session) || !form.containsKey("tariff")) {
            return null;
        }
        portalRegistrations.put(session, form.get("tariff"));
        return new JSONObject().put("ok", true).toString();
    }

    /** The user of a Basic Authorization header whose password matches, else null. */
    private synchronized String syncUser(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String pair = new String(java.util.Base64.getDecoder().decode(authorization.substring(6).trim()),
                StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        String user = colon < 0 ? pair : pair.substring(0, colon);
        return colon >= 0 && pair.substring(colon + 1).equals(syncPasswords.get(user)) ? user : null;
    }

    /**
     * Merges the sections the app sends (Exhibitors, ExhibitorNotes, Events, ...: arrays of entries with Id or
     * BelongsToId and ModifiedDate; the newer entry wins) into the user's store and answers with all the user's
     * sections, deleted entries flagged IsDeleted "1".
     */
    private synchronized JSONObject sync(String user, JSONObject request) throws JSONException {
        Map<String, Map<String, JSONObject>> store = syncStore.computeIfAbsent(user, k -> new TreeMap<>());
        for (java.util.Iterator<String> keys = request.keys(); keys.hasNext(); ) {
            String section = keys.next();
            JSONArray items = request.optJSONArray(section);
            if (items == null) {
                continue;
            }
            Map<String, JSONObject> stored = store.computeIfAbsent(section, k -> new LinkedHashMap<>());
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String id = item.has("Id") ? item.getString("Id") : item.optString("BelongsToId");
                JSONObject old = stored.get(id);
                if (old == null || old.optString("ModifiedDate").compareTo(item.optString("ModifiedDate")) <= 0) {
                    stored.put(id, item);
                }
            }
        }
        JSONObject answer = new JSONObject();
        if (pressUsers.contains(user)) {
            answer.put("Press", true);
            pressSynced = true;
        }
        for (Map.Entry<String, Map<String, JSONObject>> section : store.entrySet()) {
            JSONArray items = new JSONArray();
            for (JSONObject item : section.getValue().values()) {
                JSONObject copy = new JSONObject(item.toString());
                if (copy.optBoolean("IsDeleted")) {
                    copy.put("IsDeleted", "1");
                }
                items.put(copy);
            }
            answer.put(section.getKey(), items);
        }
        return answer;
    }

    private int capacity(String event) {
        Integer c = capacities.get(event);
        return c == null ? 20 : c;
    }

    private JSONObject status(String event, String device) throws JSONException {
        Set<String> seats = reservations.getOrDefault(event, Collections.emptySet());
        int free = capacity(event) - seats.size();
        String status = free <= 0 ? "red" : free * 5 <= capacity(event) ? "yellow" : "green";
        return new JSONObject().put("event_id", event).put("status", status)
                .put("registered", device != null && seats.contains(device));
    }

    private static Map<String, String> params(String query) {
        Map<String, String> result = new LinkedHashMap<>();
        if (query == null) {
            return result;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            result.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return result;
    }

    private static long parseLong(String s) {
        try {
            return s == null ? 0 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
