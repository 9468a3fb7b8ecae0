package net.evlaria.core.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

import net.evlaria.core.http.ApiClient;

/**
 * The server→web API contract.
 *
 * <p>Plain data plus serialisation and validation; the callers add the timers
 * and the {@link ApiClient}. The field names of the
 * JSON payloads are the wire contract and must match the site.
 */
public final class WebApi {

    /** Starts a one-time account-link code. */
    public static final String LINK_START = "/api/link/start";
    /** Announces a server's presence and player count. */
    public static final String HEARTBEAT = "/api/servers/heartbeat";
    /** Posts a game outcome. */
    public static final String GAME_STATS = "/api/stats/game";

    /** The rule a server (or game) id must match before it is sent. */
    public static final Pattern SERVER_ID = Pattern.compile("^[a-z0-9_-]{1,32}$");

    /** The account-link code handed back by the site. */
    public record LinkCode(String code, int expiresInSeconds) {}

    /** The presence one server heartbeat reports. */
    public record ServerStatus(String id, String kind, int players, int maxPlayers, String state) {
        public ServerStatus {
            Objects.requireNonNull(id);
            Objects.requireNonNull(kind);
            Objects.requireNonNull(state);
        }

        /** The JSON body the site's heartbeat endpoint expects. */
        public String toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("kind", kind);
            o.addProperty("players", players);
            o.addProperty("maxPlayers", maxPlayers);
            o.addProperty("state", state);
            return o.toString();
        }
    }

    /** One player's result in a finished game. */
    public record PlayerResult(UUID uuid, String name, boolean won, int score) {
        public PlayerResult {
            Objects.requireNonNull(uuid);
            Objects.requireNonNull(name);
        }
    }

    /** The outcome of one finished game. */
    public record GameStats(String game, String serverId, long durationSeconds, List<PlayerResult> players) {
        public GameStats {
            Objects.requireNonNull(game);
            Objects.requireNonNull(serverId);
            // The list is copied and made unmodifiable here, so later changes to the caller's list
            // do not reach the payload; a null element or a null list throws.
            players = List.copyOf(players);
        }

        /** The JSON body the site's stats endpoint expects. */
        public String toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("game", game);
            o.addProperty("serverId", serverId);
            o.addProperty("durationSeconds", durationSeconds);
            JsonArray list = new JsonArray();
            for (PlayerResult p : players) {
                JsonObject e = new JsonObject();
                e.addProperty("uuid", p.uuid().toString());
                e.addProperty("name", p.name());
                e.addProperty("won", p.won());
                e.addProperty("score", p.score());
                list.add(e);
            }
            o.add("players", list);
            return o.toString();
        }
    }

    private WebApi() {
    }

    /**
     * The id a heartbeat will actually report: trimmed, lowercased and checked
     * against {@link #SERVER_ID}.
     *
     * @return the server id, or {@code null} when it cannot produce one
     */
    public static String heartbeatId(String serverId) {
        // A null id becomes the empty string, which fails the pattern, so null and blank ids both
        // yield null.
        String id = serverId == null ? "" : serverId.strip().toLowerCase(Locale.ROOT);
        // Stripping and lowercasing happen before the check, so "  Lobby-1 " passes as "lobby-1"
        // while "lobby 1" or a 33-character id fails.
        return SERVER_ID.matcher(id).matches() ? id : null;
    }

    /**
     * Starts an account link for the player with {@code uuid}; the returned code
     * is shown to the player.
     */
    public static CompletableFuture<LinkCode> startLink(ApiClient client, UUID uuid, String name) {
        JsonObject body = new JsonObject();
        body.addProperty("uuid", uuid.toString());
        body.addProperty("name", name);
        return client.postJson(LINK_START, body.toString()).thenApply(WebApi::parseLinkCode);
    }

    /** Reads the link-start response body; the expiry defaults to 600 seconds. */
    static LinkCode parseLinkCode(String json) {
        // A body that is not a JSON object, or has no "code" field, throws and fails the returned
        // future.
        JsonObject o = JsonParser.parseString(json).getAsJsonObject();
        String code = o.get("code").getAsString();
        // When the site omits the expiry, 600 seconds is used.
        int expires = o.has("expiresInSeconds") ? o.get("expiresInSeconds").getAsInt() : 600;
        // The blank check runs after the expiry is read, so a malformed expiry fails first even
        // when the code is also empty.
        if (code.isBlank()) {
            throw new IllegalStateException("empty link code");
        }
        return new LinkCode(code, expires);
    }

    /** Posts one game outcome, carrying its own {@code timeout}. */
    public static CompletableFuture<Void> postGameStats(ApiClient client, GameStats stats, Duration timeout) {
        // The response body is discarded; only success or failure reaches the caller.
        return client.postJson(GAME_STATS, stats.toJson(), timeout).thenApply(ignored -> null);
    }

    /** Posts one presence heartbeat, carrying its own {@code timeout}. */
    public static CompletableFuture<Void> heartbeat(ApiClient client, ServerStatus status, Duration timeout) {
        return client.postJson(HEARTBEAT, status.toJson(), timeout).thenApply(ignored -> null);
    }
}
