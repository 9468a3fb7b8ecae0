/*
 * Tests cross-server routing through shared PostgreSQL tables: queue entries in nc_queue,
 * per-server type status in nc_game_status, and server rows written by CoreTables.upsertServer.
 * The first three tests call the GameTables helpers directly on a freshly migrated schema with a
 * fixed time NOW. The last runs a game server and a lobby on the same database and follows a
 * player from the lobby's menu, through the proxy hand-off, into an arena on the game server.
 * Freshness in the tested calls is passed in as a cutoff Instant, and rows older than it are
 * treated as absent.
 */
package net.evlaria.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.evlaria.core.db.CoreTables;
import net.evlaria.core.db.Migrations;
import net.evlaria.core.game.GameTables;
import net.evlaria.core.game.GameTables.TypeStatus;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** A lobby and a game server sharing one PostgreSQL (EVLARIA_TEST_DB_URL), and the routing tables. */
class NetworkTest {

    /**
     * Held at millisecond precision so timestamps stored in PostgreSQL compare equal to NOW after
     * a round trip.
     */
    private static final Instant NOW = Instant.now().truncatedTo(java.time.temporal.ChronoUnit.MILLIS);

    /**
     * Resets the schema, then applies every migration found under the 'db' resource folder on the
     * test class path.
     */
    private static Connection migrated() throws SQLException {
        Connection c = TestServer.connect(true);
        Migrations.apply(c, Migrations.load(NetworkTest.class.getClassLoader(), "db"));
        return c;
    }

    /**
     * Collects the first column of every row as a string; count reads count(*) results through it.
     */
    private static List<String> rows(Connection c, String sql) throws SQLException {
        List<String> out = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                out.add(rs.getString(1));
            }
        }
        return out;
    }

    @Test
    void takeConsumesTheEntryAndReturnsItOnlyWhenFreshAndForThisServer() throws Exception {
        try (Connection c = migrated()) {
            UUID a = UUID.randomUUID();
            // Entries queued before this cutoff, 60 seconds before NOW, count as stale.
            Instant ttl = NOW.minusSeconds(60);
            GameTables.enqueue(c, a, "tg", "game-1", NOW);
            // take returns the entry and removes it, so the second take finds nothing.
            assertEquals("tg", GameTables.take(c, a, "game-1", ttl).orElseThrow().gameType());
            assertEquals(Optional.empty(), GameTables.take(c, a, "game-1", ttl));
            // A null target server matches any server, and an entry stamped exactly at the cutoff
            // still counts as fresh.
            GameTables.enqueue(c, a, "tg", null, ttl);
            assertTrue(GameTables.take(c, a, "game-2", ttl).isPresent());
            GameTables.enqueue(c, a, "tg", "game-2", NOW);
            // The entry targets game-2, so game-1 is not handed it.
            assertEquals(Optional.empty(), GameTables.take(c, a, "game-1", ttl));
            // One millisecond older than the cutoff is stale, so take returns nothing, yet the
            // stale entry is consumed and the queue ends empty.
            GameTables.enqueue(c, a, "tg", "game-1", ttl.minusMillis(1));
            assertEquals(Optional.empty(), GameTables.take(c, a, "game-1", ttl));
            assertEquals(List.of(), rows(c, "SELECT uuid FROM nc_queue"));
        }
    }

    @Test
    void pickServerTakesTheLeastFullFreshOnlineGameServerWithRoom() throws Exception {
        try (Connection c = migrated()) {
            // Five minutes old, well before the 45-second cutoff used below.
            Instant old = NOW.minus(Duration.ofMinutes(5));
            server(c, "busy", "game", 5, 10, "ONLINE", NOW);
            server(c, "quiet", "games", 2, 10, "ONLINE", NOW);
            server(c, "self", "game", 0, 10, "ONLINE", NOW);
            server(c, "full", "game", 1, 1, "ONLINE", NOW);
            server(c, "down", "game", 0, 10, "OFFLINE", NOW);
            server(c, "stale", "game", 0, 10, "ONLINE", old);
            server(c, "lobby", "lobby", 0, 10, "ONLINE", NOW);
            // This server's row is fresh but its tg status is old, so it must not be picked.
            CoreTables.upsertServer(c, "stale-status", "game", 0, 10, "ONLINE", NOW);
            GameTables.writeStatus(c, "stale-status", List.of(status("tg", 0)), old);
            Instant fresh = NOW.minusSeconds(45);
            // Of the candidates, quiet with 2 players beats busy with 5; self is excluded by id,
            // full has no room, and down, stale, lobby and stale-status are rejected for state,
            // age, kind or old status.
            assertEquals(Optional.of("quiet"), GameTables.pickServer(c, "tg", fresh, "self"));
            // Writing an empty list removes quiet's tg status, so busy becomes the pick.
            GameTables.writeStatus(c, "quiet", List.of(), NOW);
            assertEquals(Optional.of("busy"), GameTables.pickServer(c, "tg", fresh, "self"));
            // No server offers the type "other", so nothing is picked.
            assertEquals(Optional.empty(), GameTables.pickServer(c, "other", fresh, "self"));
        }
    }

    /**
     * Fixed name and icon with 1 as the last field; readStatus sums that field across servers.
     */
    private static TypeStatus status(String type, int players) {
        return new TypeStatus(type, "Test Game", "minecraft:bow", players, 1);
    }

    /**
     * Writes a server row and a matching tg status row with the same player count and time.
     */
    private static void server(Connection c, String id, String kind, int players, int max, String state,
                               Instant at) throws SQLException {
        CoreTables.upsertServer(c, id, kind, players, max, state, at);
        GameTables.writeStatus(c, id, List.of(status("tg", players)), at);
    }

    @Test
    void statusIsReplacedPerServerAndSummedPerTypeOverFreshRows() throws Exception {
        try (Connection c = migrated()) {
            GameTables.writeStatus(c, "g1", List.of(status("tg", 2), status("other", 1)), NOW);
            GameTables.writeStatus(c, "g2", List.of(status("tg", 3)), NOW);
            // g3's status is older than the cutoff, so its 50 players are left out of the sums.
            GameTables.writeStatus(c, "g3", List.of(status("tg", 50)), NOW.minusSeconds(600));
            // Types come out sorted by name; tg sums 2 + 3 = 5 players and 1 + 1 = 2 in the last
            // field.
            assertEquals(List.of(new TypeStatus("other", "Test Game", "minecraft:bow", 1, 1),
                    new TypeStatus("tg", "Test Game", "minecraft:bow", 5, 2)), GameTables.readStatus(c, NOW.minusSeconds(60)));
            // Each write replaces every row of that server: g1 keeps only tg and g2 keeps none,
            // leaving a single row.
            GameTables.writeStatus(c, "g1", List.of(status("tg", 1)), NOW);
            GameTables.writeStatus(c, "g2", List.of(), NOW);
            assertEquals(List.of("tg"), rows(c, "SELECT game_type FROM nc_game_status WHERE server_id IN ('g1', 'g2')"));
        }
    }

    @Test
    void aLobbySendsPlayersToAGameServerThatPlacesThem() throws Exception {
        String config = "status:\n  heartbeat-seconds: 1\n";
        // The connection resets the database before either server starts.
        try (Connection c = TestServer.connect(true);
             TestServer game = new TestServer(config, TestServer.dbEnv("EVLARIA_SERVER_ID", "game-1"));
             TestServer lobby = new TestServer(config, TestServer.dbEnv("EVLARIA_SERVER_ID", "lobby"))) {
            game.registerGame(null, 2, 4, true);
            game.tickUntil(() -> game.logs.stream().filter(l -> l.contains("Database ready")).count() == 2);
            UUID gone = UUID.randomUUID();
            // An entry 241 seconds old, which the game server is expected to clear (polled below).
            GameTables.enqueue(c, gone, "tg", "game-1", Instant.now().minusSeconds(241));
            // A status row for the lobby, which hosts no games here and is expected to delete it.
            GameTables.writeStatus(c, "lobby", List.of(status("old", 1)), Instant.now());
            game.tickUntil(() -> count(c, "SELECT count(*) FROM nc_game_status WHERE server_id = 'game-1'") == 1);
            game.tickUntil(() -> count(c, "SELECT count(*) FROM nc_queue") == 0);
            lobby.tickUntil(() -> count(c, "SELECT count(*) FROM nc_game_status WHERE server_id = 'lobby'") == 0);

            // The lobby builds its menu from game-1's status, so the icon is a bow named Test
            // Game.
            Player steve = lobby.join("Steve", null);
            lobby.server.dispatch(steve, "/play");
            lobby.tickUntil(() -> steve.getOpenInventory() != null);
            ItemStack icon = steve.getOpenInventory().getTopInventory().getItem(0);
            assertEquals(List.of(Material.BOW, "Test Game"), List.of(icon.getType(),
                    PlainTextComponentSerializer.plainText().serialize(icon.getItemMeta().displayName())));
            // Clicking picks game-1, writes a queue row for it and sends the proxy Connect
            // message.
            lobby.server.click(steve, 0);
            lobby.tickUntil(() -> TestServer.saw(steve, "<- BungeeCord: Connect game-1"));
            assertTrue(TestServer.saw(steve, "Sending you to game-1 for tg..."));
            assertEquals(List.of("game-1"), rows(c, "SELECT server_id FROM nc_queue"));
            // For an unknown type no server qualifies, and the notice arrives asynchronously.
            lobby.run(steve, "/nc game join nope");
            lobby.tickUntil(() -> TestServer.saw(steve, "No server has room for nope right now."));

            // Quitting the lobby and joining the game server under the same name mirrors the proxy
            // move; the game server finds the queue entry and places Steve.
            lobby.server.quit(steve);
            Player arrived = game.join("Steve", null);
            game.tickUntil(() -> game.core.games().arenaOf(arrived).isPresent());
            // Offline-mode UUID derived from the name the same way the server derives it, so this
            // queue row matches the joining Alex.
            UUID alexId = UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes(StandardCharsets.UTF_8));
            // The entry targets game-2, so game-1 consumes it without placing Alex.
            GameTables.enqueue(c, alexId, "tg", "game-2", Instant.now());
            Player alex = game.join("Alex", null);
            game.tickUntil(() -> count(c, "SELECT count(*) FROM nc_queue") == 0);
            game.ticks(20);
            assertTrue(game.core.games().arenaOf(alex).isEmpty() && game.core.games().queue().queuedFor(alex).isEmpty());
        }
    }

    /**
     * Parses the single count(*) value returned as a string by rows.
     */
    private static int count(Connection c, String sql) {
        try {
            return Integer.parseInt(rows(c, sql).getFirst());
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
