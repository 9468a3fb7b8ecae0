/*
 * Exercises the database layer against a live PostgreSQL by starting test servers and then reading
 * their tables over a second JDBC connection. Before each test the schema is reset by opening and
 * at once closing a connection from TestServer.connect(true), while connect(false) opens one
 * without resetting. Writes happen asynchronously, so the tests tick the server until a polled
 * query or log line matches rather than reading right away. The count helper turns SQLException
 * into an unchecked exception so it can be called inside those polling lambdas.
 */
package net.evlaria.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.evlaria.core.db.Database;
import net.evlaria.core.db.Migrations;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The schema, player and server records on a real PostgreSQL (EVLARIA_TEST_DB_URL). */
class DatabaseTest {

    /**
     * Runs before every test so migrations and rows from an earlier test cannot leak in; only the
     * side effect of opening the connection is wanted, so it is closed straight away.
     */
    @BeforeEach
    void emptyDatabase() throws SQLException {
        TestServer.connect(true).close();
    }

    /**
     * Moves to the first row and fails the test with the SQL text in the message if there is none,
     * so callers can read columns directly from the returned set.
     */
    private static ResultSet query(Connection c, String sql) throws SQLException {
        ResultSet rs = c.createStatement().executeQuery(sql);
        assertTrue(rs.next(), "no row for " + sql);
        return rs;
    }

    /**
     * Two servers start one after the other on the same database: the first finds it empty and
     * applies the one migration, the second finds version 1 recorded and applies none, so the log
     * reports 1 and then 0.
     */
    @Test
    void enablingMigratesOnceAndASecondStartAppliesNone() throws Exception {
        try (TestServer t = new TestServer("", TestServer.dbEnv())) {
            // Waits on the prefix first because migration finishes after enabling; the exact-text
            // check then prints every log line if it fails.
            t.tickUntil(() -> t.logged("Database ready"));
            assertTrue(t.logged("Database ready, schema v1 (1 migration(s) applied)"), t.logs.toString());
        }
        try (TestServer t = new TestServer("", TestServer.dbEnv())) {
            t.tickUntil(() -> t.logged("Database ready"));
            assertTrue(t.logged("Database ready, schema v1 (0 migration(s) applied)"), t.logs.toString());
        }
    }

    @Test
    void joiningRecordsThePlayerAndKeepsFirstSeen() throws Exception {
        try (TestServer t = new TestServer("", TestServer.dbEnv()); Connection c = TestServer.connect(false)) {
            // Blocks until the database is usable, so the join below is recorded rather than
            // happening before the pool exists.
            t.core.awaitDatabase(10, TimeUnit.SECONDS);
            Player steve = t.join("Steve", "de-DE");
            // The player row is written asynchronously, so the test polls the row count instead of
            // reading immediately.
            t.tickUntil(() -> count(c, "SELECT count(*) FROM nc_players") == 1);
            Timestamp first = query(c, "SELECT first_seen FROM nc_players").getTimestamp(1);

            // Moving from de-DE to the US locale causes a second write; the poll waits for the
            // stored locale in its lower-case underscore form 'en_us'.
            t.server.changeLocale(steve, Locale.US);
            t.tickUntil(() -> count(c, "SELECT count(*) FROM nc_players WHERE locale = 'en_us'") == 1);
            ResultSet row = query(c, "SELECT uuid, name, first_seen, last_seen FROM nc_players");
            assertEquals(steve.getUniqueId(), row.getObject(1));
            assertEquals("Steve", row.getString(2));
            // The second write must leave first_seen untouched while last_seen moves past it.
            assertEquals(first, row.getTimestamp(3));
            assertTrue(row.getTimestamp(4).after(first));
        }
    }

    @Test
    void heartbeatWritesTheServerRowAndStopWritesOffline() throws Exception {
        // A one-second heartbeat keeps the polling below short.
        String config = "status:\n  heartbeat-seconds: 1\n";
        // EVLARIA_SERVER_ID sets the row id game-7, and the expected kind "game" is derived from
        // that id.
        try (TestServer t = new TestServer(config, TestServer.dbEnv("EVLARIA_SERVER_ID", "game-7"));
             Connection c = TestServer.connect(false)) {
            t.core.awaitDatabase(10, TimeUnit.SECONDS);
            t.join("Steve", null);
            // Waits for a heartbeat that has counted the joined player, so the row read next is up
            // to date.
            t.tickUntil(() -> count(c, "SELECT count(*) FROM nc_servers WHERE players = 1") == 1);
            ResultSet row = query(c, "SELECT id, kind, state, max_players FROM nc_servers");
            assertEquals(List.of("game-7", "game", "ONLINE", 20),
                    List.of(row.getString(1), row.getString(2), row.getString(3), row.getInt(4)));

            // No polling follows shutdown: the OFFLINE state and zero players must already be
            // written when it returns.
            t.server.shutdown();
            row = query(c, "SELECT state, players FROM nc_servers");
            assertEquals("OFFLINE", row.getString(1));
            assertEquals(0, row.getInt(2));
        }
    }

    @Test
    void anUnreachableDatabaseIsDroppedAndThePluginRunsOn() throws Exception {
        // The URL points at port 1 on localhost, where the test expects no PostgreSQL to answer.
        try (TestServer t = new TestServer("", Map.of("EVLARIA_DB_URL", "jdbc:postgresql://localhost:1/none"))) {
            t.tickUntil(() -> t.logged("Database migration failed"));
            // The failed database is dropped some ticks after the failure is logged, leaving
            // database() empty.
            t.tickUntil(() -> t.core.database().isEmpty());
            // The plugin's own commands still answer once the database is gone.
            assertTrue(t.console("nc version").contains("EvlaRia core 1.0.0"));
        }
    }

    @Test
    void reloadOpensANewPoolOnlyWhenTheSettingsChanged() throws Exception {
        try (TestServer t = new TestServer("", TestServer.dbEnv())) {
            t.core.awaitDatabase(10, TimeUnit.SECONDS);
            Database first = t.core.database().orElseThrow();
            // A reload with unchanged settings must keep the very same Database object, hence
            // assertSame.
            t.console("nc reload");
            assertSame(first, t.core.database().orElseThrow());

            // Setting pool-size to 2 changes the settings, so the next reload must build a new
            // Database that carries the new size.
            Files.writeString(t.dir.resolve("plugins/evlaria-core/config.yml"), "database:\n  pool-size: 2\n");
            t.console("nc reload");
            Database second = t.core.database().orElseThrow();
            assertNotSame(first, second);
            assertEquals(2, second.settings().poolSize());
            // Waits for the new pool to finish starting before the server is closed.
            t.core.awaitDatabase(10, TimeUnit.SECONDS);
        }
    }

    @Test
    void aFailingMigrationLeavesItsVersionUnrecorded() throws Exception {
        try (Connection c = TestServer.connect(false)) {
            // Migration 2 creates b and then creates a again, which fails because migration 1
            // already made a.
            List<Migrations.Migration> scripts = List.of(new Migrations.Migration(1, "CREATE TABLE a (x INT)"),
                    new Migrations.Migration(2, "CREATE TABLE b (x INT); CREATE TABLE a (y INT)"));
            assertThrows(SQLException.class, () -> Migrations.apply(c, scripts));
            // Only version 1 is recorded, because migration 2 threw.
            assertEquals(1, Migrations.currentVersion(c));
            // Table b is absent, so migration 2's first statement was undone together with the
            // failing one.
            assertEquals(0, count(c, "SELECT count(*) FROM pg_tables WHERE tablename = 'b'"));
            // Reapplying migration 1 alone applies nothing, since version 1 is already recorded.
            assertEquals(0, Migrations.apply(c, scripts.subList(0, 1)));
        }
    }

    /**
     * Rethrows SQLException unchecked so the helper can be called inside the lambdas given to
     * tickUntil.
     */
    private static int count(Connection c, String sql) {
        try {
            return query(c, sql).getInt(1);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
