// Stand-in of the network website's API, for running and testing the plugin here: not the real site.
package net.evlaria.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/** A small HTTP server answering the website endpoints the plugin calls, keeping what it is sent. */
public final class Website {

    private static final String KEY_HEADER = "X-EvlaRia-Key";
    private static final String ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
    private static final Pattern CODE = Pattern.compile("[0-9A-HJKMNP-TV-Z]{8}");
    private static final int LINK_EXPIRY_SECONDS = 600;

    private final HttpServer server;
    private final byte[] key;
    private final Path builds;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, JsonObject> heartbeats = new LinkedHashMap<>();
    private final List<JsonObject> gameStats = new ArrayList<>();
    private final Map<String, JsonObject> linkCodes = new LinkedHashMap<>();

    /** An answer: status, JSON body and what the log line says about it. */
    private record Reply(int status, String body, String note) {}

    private Website(HttpServer server, String key, Path builds) {
        this.server = server;
        this.key = key.getBytes(StandardCharsets.UTF_8);
        this.builds = builds;
    }

    /** Binds 127.0.0.1:{@code port} (0 = any free port), starts serving and returns the site. */
    public static Website start(int port, String key, Path buildsFolder) throws IOException {
        if (key == null || key.isBlank()) throw new IllegalArgumentException("a key is required");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        Website site = new Website(server, key, buildsFolder);
        server.createContext("/", site::handle);
        server.start();
        return site;
    }

    /** The port actually bound. */
    public int port() {
        return server.getAddress().getPort();
    }

    /** Stops serving at once. */
    public void stop() {
        server.stop(0);
    }

    /** Server id → latest heartbeat body (a copy). */
    public synchronized Map<String, JsonObject> heartbeats() {
        Map<String, JsonObject> copy = new LinkedHashMap<>();
        heartbeats.forEach((id, body) -> copy.put(id, body.deepCopy()));
        return copy;
    }

    /** Every game-stats body received, oldest first (a copy). */
    public synchronized List<JsonObject> gameStats() {
        return gameStats.stream().map(JsonObject::deepCopy).toList();
    }

    /** Link code → {uuid, name} (a copy). */
    public synchronized Map<String, JsonObject> linkCodes() {
        Map<String, JsonObject> copy = new LinkedHashMap<>();
        linkCodes.forEach((code, player) -> copy.put(code, player.deepCopy()));
        return copy;
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        Reply reply;
        try {
            reply = route(ex, method, path);
        } catch (RuntimeException | IOException e) {
            reply = new Reply(500, error("internal error"), "failed: " + e);
        }
        System.out.println("[website] " + method + " " + path + " " + reply.status() + ": " + reply.note());
        if (reply.status() == 405) ex.getResponseHeaders().set("Allow", path.startsWith("/api/builds/") ? "GET" : "POST");
        byte[] bytes = reply.body().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(reply.status(), bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private Reply route(HttpExchange ex, String method, String path) throws IOException {
        String sent = ex.getRequestHeaders().getFirst(KEY_HEADER);
        if (sent == null || !MessageDigest.isEqual(key, sent.getBytes(StandardCharsets.UTF_8))) {
            return new Reply(401, error("unauthorized"), "no valid key");
        }
        if (path.startsWith("/api/builds/") && CODE.matcher(path.substring(12)).matches()) {
            return method.equals("GET") ? build(path.substring(12)) : new Reply(405, error("method not allowed"), "only GET");
        }
        if (!List.of("/api/link/start", "/api/servers/heartbeat", "/api/stats/game").contains(path)) {
            return new Reply(404, error("not found"), "no such endpoint");
        }
        if (!method.equals("POST")) return new Reply(405, error("method not allowed"), "only POST");
        JsonObject body;
        try {
            JsonElement parsed = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (!parsed.isJsonObject()) return new Reply(400, error("body must be a JSON object"), "body not a JSON object");
            body = parsed.getAsJsonObject();
        } catch (JsonParseException e) {
            return new Reply(400, error("body is not JSON"), "body not JSON");
        }
        return switch (path) {
            case "/api/link/start" -> linkStart(body);
            case "/api/servers/heartbeat" -> heartbeat(body);
            default -> gameStat(body);
        };
    }

    private Reply linkStart(JsonObject body) {
        String uuid = text(body, "uuid");
        String name = text(body, "name");
        if (uuid == null || name == null) return new Reply(400, error("uuid and name are required"), "missing uuid or name");
        JsonObject player = new JsonObject();
        player.addProperty("uuid", uuid);
        player.addProperty("name", name);
        String code;
        synchronized (this) {
            do {
                StringBuilder b = new StringBuilder();
                for (int i = 0; i < 8; i++) b.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
                code = b.toString();
            } while (linkCodes.containsKey(code));
            linkCodes.put(code, player);
        }
        JsonObject out = new JsonObject();
        out.addProperty("code", code);
        out.addProperty("expiresInSeconds", LINK_EXPIRY_SECONDS);
        return new Reply(200, out.toString(), "code " + code + " for " + name + " (" + uuid + ")");
    }

    private Reply heartbeat(JsonObject body) {
        String id = text(body, "id");
        if (id == null) return new Reply(400, error("id is required"), "missing id");
        synchronized (this) {
            heartbeats.put(id, body);
        }
        return new Reply(200, "{\"ok\":true}", "kept " + id + " " + body);
    }

    private Reply gameStat(JsonObject body) {
        if (text(body, "game") == null || !body.has("players") || !body.get("players").isJsonArray()) {
            return new Reply(400, error("game and players are required"), "missing game or players");
        }
        synchronized (this) {
            gameStats.add(body);
        }
        return new Reply(200, "{\"ok\":true}", "kept game " + body);
    }

    private Reply build(String code) throws IOException {
        Path file = builds == null ? null : builds.resolve(code + ".json");
        if (file == null || !Files.isRegularFile(file)) return new Reply(404, error("not found"), "no build " + code);
        String json = Files.readString(file, StandardCharsets.UTF_8);
        return new Reply(200, json, "sent build " + code + " (" + json.length() + " chars)");
    }

    /** The field as a non-blank string, or null. */
    private static String text(JsonObject o, String field) {
        JsonElement e = o.get(field);
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()) return null;
        return e.getAsString().isBlank() ? null : e.getAsString();
    }

    private static String error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o.toString();
    }

    /** Runs the site: {@code --port N} (3000), {@code --key K} (or EVLARIA_API_KEY), {@code --builds DIR}. */
    public static void main(String[] args) throws IOException {
        String usage = "usage: Website [--port N] [--key K] [--builds DIR]  (key defaults to $EVLARIA_API_KEY)";
        int port = 3000;
        String key = System.getenv("EVLARIA_API_KEY");
        Path builds = null;
        try {
            for (int i = 0; i < args.length; i++) {
                switch (args[i]) {
                    case "--port" -> port = Integer.parseInt(args[++i]);
                    case "--key" -> key = args[++i];
                    case "--builds" -> builds = Path.of(args[++i]);
                    default -> throw new IllegalArgumentException(args[i]);
                }
            }
        } catch (RuntimeException e) {
            System.err.println(usage);
            System.exit(2);
        }
        if (key == null || key.isBlank()) {
            System.err.println("no key given\n" + usage);
            System.exit(2);
        }
        Website site = start(port, key, builds);
        System.out.println("[website] listening on http://localhost:" + site.port() + " (key required in X-EvlaRia-Key)");
    }
}
