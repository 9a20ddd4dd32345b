// Stand-in for the game's servers (version/list/patch files, web log, push subscribe, game backend) on 127.0.0.1.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Paths of both API clients are served: SysaVanApi's "/player/x" and player/*'s "/x" reach the same
 * handler, and counter/event paths are the same under both bases. Any other GET is a file of the folder.
 */
public final class GameServer {
    /** One request as received; form holds the decoded fields of the query and of a POST body. */
    public static final class Request {
        public final String method, path, query;
        public final Map<String, String> form;

        Request(String method, String path, String query, Map<String, String> form) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.form = form;
        }

        @Override
        public String toString() {
            return method + " " + path + (query != null ? "?" + query : "") + " " + form;
        }
    }

    private static final class Player {
        String kind, id, realm, publicKey, privateKey, name, email, password;
        final Map<String, String> meta = new HashMap<>();
        final Map<Integer, Integer> applied = new HashMap<>();
    }

    private final File folder;
    private final HttpServer server;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private final List<Player> players = new ArrayList<>();
    private final Map<String, JSONObject> counters = new HashMap<>();
    private final Map<String, String> counterPasswords = new HashMap<>();
    private final Map<Integer, Boolean> events = new LinkedHashMap<>();

    public GameServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Adds an event that the event list, check and apply endpoints then know. */
    public synchronized void addEvent(int eventId, boolean allowMultiple) {
        events.put(eventId, allowMultiple);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            Map<String, String> form = new LinkedHashMap<>();
            decode(query, form);
            if ("POST".equals(method)) {
                decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), form);
            }
            requests.add(new Request(method, path, query, form));
            Object answer;
            synchronized (this) {
                answer = answer(method, path, form, ex);
            }
            if (answer instanceof Integer) {
                send(ex, (Integer) answer, "text/plain", String.valueOf(answer).getBytes(StandardCharsets.UTF_8));
            } else if (answer instanceof byte[]) {
                // A file carries its MD5 (RFC 1864) as a CDN does, for content downloads to check.
                ex.getResponseHeaders().set("Content-MD5", Base64.getEncoder()
                        .encodeToString(MessageDigest.getInstance("MD5").digest((byte[]) answer)));
                send(ex, HttpURLConnection.HTTP_OK, "application/octet-stream", (byte[]) answer);
            } else {
                send(ex, HttpURLConnection.HTTP_OK, "application/json", String.valueOf(answer).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, HttpURLConnection.HTTP_INTERNAL_ERROR, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void decode(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Returns a JSON value or text (200), the bytes of a file (200), or an HTTP status. */
    private Object answer(String method, String path, Map<String, String> f, HttpExchange ex) throws Exception {
        boolean post = "POST".equals(method);
        String p = path.startsWith("/player/") ? path.substring("/player".length()) : path;
        if (post && (p.equals("/q.php") || p.endsWith("/subscribe/"))) {
            return new JSONObject().put("success", true);
        }
        switch (p) {
            case "/register/":
                return register("device", f.get("realm"), f.get("device_id"));
            case "/connect/kakao/register/":
                return register("kakao", f.get("realm"), f.get("user_id"));
            case "/connect/facebook/register/":
                return register("facebook", f.get("realm"), f.get("user_id"));
            case "/connect/xiaomi/register/":
                return register("xiaomi", f.get("realm"), f.get("user_uid"));
            case "/login/":
                for (Player pl : players) {
                    if (pl.email != null && pl.email.equals(f.get("email")) && pl.password != null && pl.password.equals(f.get("password"))) {
                        return keys(pl).put("success", true);
                    }
                }
                return new JSONObject().put("success", false).put("message", "wrong email or password");
            case "/connect/kakao/payment/":
                return new JSONObject().put("success", true);
            case "/event/":
                return eventList(byPublic(f.get("public_key")));
        }
        if (p.startsWith("/counter/")) {
            return counter(p.substring("/counter/".length()), post ? f : null);
        }
        if (p.equals("/ip")) {
            String ip = f.containsKey("ip") ? f.get("ip") : ex.getRemoteAddress().getAddress().getHostAddress();
            return new JSONObject().put("ip", ip).put("country", "NOT FOUND");
        }
        if (p.startsWith("/connect/") && p.endsWith("/meta/")) {
            return connectMeta(p.substring("/connect/".length(), p.length() - "/meta/".length()), f);
        }
        if (p.startsWith("/event/check/")) {
            Player pl = byPublic(f.get("public_key"));
            int id = Integer.parseInt(p.substring("/event/check/".length()).replace("/", ""));
            return pl == null ? HttpURLConnection.HTTP_NOT_FOUND : new JSONObject().put("success", events.containsKey(id)).put("count", pl.applied.getOrDefault(id, 0));
        }
        Player pl = byPrivate(f.get("private_key"));
        switch (p) {
            case "/unregister/":
                return pl == null || !players.remove(pl) ? HttpURLConnection.HTTP_NOT_FOUND : new JSONObject().put("success", true);
            case "/set_meta/":
                return pl == null ? HttpURLConnection.HTTP_NOT_FOUND : setMeta(pl, f);
            case "/clear_meta/":
                if (pl == null) {
                    return HttpURLConnection.HTTP_NOT_FOUND;
                }
                pl.meta.remove(f.get("key"));
                return new JSONObject().put("success", true).putOpt("_tag", f.get("_tag"));
            case "/set_info/":
                return pl == null ? HttpURLConnection.HTTP_NOT_FOUND : setInfo(pl, f);
            case "/event/apply/":
                return pl == null ? HttpURLConnection.HTTP_NOT_FOUND : apply(pl, Integer.parseInt(f.get("event_id")));
            case "/get_meta":
            case "/get_info":
                pl = byPublic(f.get("public_key"));
                if (pl == null) {
                    return HttpURLConnection.HTTP_NOT_FOUND;
                }
                if (p.equals("/get_info")) {
                    return new JSONObject().put("name", pl.name).put("email", pl.email == null ? "" : pl.email);
                }
                String value = pl.meta.get(f.get("key"));
                return value == null ? "{}" : value;
        }
        File file = new File(folder, path);
        return ("GET".equals(method) && file.isFile()) ? Files.readAllBytes(file.toPath()) : HttpURLConnection.HTTP_NOT_FOUND;
    }

    /** A new kind/id pair gets a fresh player; a returning one gets its own keys back. */
    private JSONObject register(String kind, String realm, String id) throws JSONException {
        for (Player pl : players) {
            if (pl.kind.equals(kind) && Objects.equals(pl.id, id) && Objects.equals(pl.realm, realm)) {
                return keys(pl).put("new", false);
            }
        }
        Player pl = new Player();
        pl.kind = kind;
        pl.id = id;
        pl.realm = realm;
        pl.publicKey = UUID.randomUUID().toString().replace("-", "");
        pl.privateKey = UUID.randomUUID().toString().replace("-", "");
        pl.name = "player" + (players.size() + 1);
        players.add(pl);
        return keys(pl).put("new", true);
    }

    private static JSONObject keys(Player pl) throws JSONException {
        return new JSONObject().put("public_key", pl.publicKey).put("private_key", pl.privateKey)
                .put("name", pl.name).put("realm", pl.realm == null ? "" : pl.realm);
    }

    private Player byPrivate(String key) {
        for (Player pl : players) {
            if (pl.privateKey.equals(key)) {
                return pl;
            }
        }
        return null;
    }

    private Player byPublic(String key) {
        for (Player pl : players) {
            if (pl.publicKey.equals(key)) {
                return pl;
            }
        }
        return null;
    }

    /** A stored value as JSON (object, array, number ...), or as a string when it is no JSON. */
    private static Object json(String value) {
        try {
            return new JSONTokener(value).nextValue();
        } catch (JSONException e) {
            return value;
        }
    }

    /** Stores value under key; with getkey, the answer carries the value stored under getkey. */
    private static JSONObject setMeta(Player pl, Map<String, String> f) throws JSONException {
        pl.meta.put(f.get("key"), f.get("value"));
        JSONObject answer = new JSONObject().put("success", true).putOpt("_tag", f.get("_tag"));
        String getKey = f.get("getkey");
        if (getKey != null && pl.meta.containsKey(getKey)) {
            answer.put(getKey, json(pl.meta.get(getKey)));
        }
        return answer;
    }

    /** The meta value of the player registered through kind (kakao, facebook) as user_id, with the tag. */
    private Object connectMeta(String kind, Map<String, String> f) throws JSONException {
        for (Player pl : players) {
            if (pl.kind.equals(kind) && Objects.equals(pl.id, f.get("user_id"))) {
                String key = f.get("key");
                Object value = pl.meta.containsKey(key) ? json(pl.meta.get(key)) : new JSONObject();
                JSONObject answer = value instanceof JSONObject ? (JSONObject) value : new JSONObject().put(key, value);
                return answer.putOpt("_tag", f.get("_tag"));
            }
        }
        return HttpURLConnection.HTTP_NOT_FOUND;
    }

    private static JSONObject setInfo(Player pl, Map<String, String> f) throws JSONException {
        String password = f.get("password");
        if (password != null && pl.password != null && !pl.password.equals(f.get("old_password"))) {
            return new JSONObject().put("success", false).put("message", "wrong old_password");
        }
        if (f.containsKey("name")) {
            pl.name = f.get("name");
        }
        if (f.containsKey("email")) {
            pl.email = f.get("email");
        }
        if (password != null) {
            pl.password = password;
        }
        return new JSONObject().put("success", true);
    }

    /** GET reads the counter; POST adds value to it (allowed when no password is set or it matches). */
    private Object counter(String id, Map<String, String> f) throws JSONException {
        JSONObject c = counters.get(id);
        if (c == null) {
            c = new JSONObject().put("id", id).put("value", 0);
        }
        if (f != null) {
            String stored = counterPasswords.get(id);
            if (stored != null && !stored.isEmpty() && !stored.equals(f.get("password"))) {
                return HttpURLConnection.HTTP_FORBIDDEN;
            }
            c.put("value", c.getInt("value") + Integer.parseInt(f.get("value")));
            c.putOpt("title", f.get("title"));
            if (stored == null && f.get("password") != null) {
                counterPasswords.put(id, f.get("password"));
            }
            counters.put(id, c);
        }
        return c;
    }

    private JSONArray eventList(Player pl) throws JSONException {
        JSONArray list = new JSONArray();
        for (Map.Entry<Integer, Boolean> e : events.entrySet()) {
            list.put(new JSONObject().put("event_id", e.getKey()).put("allow_multiple", e.getValue())
                    .put("applied_count", pl == null ? 0 : pl.applied.getOrDefault(e.getKey(), 0)));
        }
        return list;
    }

    /** Applies an event once, or again when it allows multiple; count is the player's applied count. */
    private JSONObject apply(Player pl, int id) throws JSONException {
        int count = pl.applied.getOrDefault(id, 0);
        if (!events.containsKey(id) || (count > 0 && !events.get(id))) {
            return new JSONObject().put("success", false).put("count", count);
        }
        pl.applied.put(id, count + 1);
        return new JSONObject().put("success", true).put("count", count + 1);
    }
}
