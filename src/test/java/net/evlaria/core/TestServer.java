/*
 * Runs the core inside a throwaway server folder so tests can drive it end to end. The constructor
 * writes config.yml, attaches a log handler, loads and enables the core with an injected
 * environment, and builds the command tree. Nothing ticks on its own: tests advance the main
 * thread with tickUntil or ticks, act through join, run and console, and then read player lines or
 * captured log lines. The static database helpers build the EVLARIA_DB_* environment from
 * EVLARIA_TEST_DB_* variables and can wipe the public schema. close shuts the server down if the
 * core is still enabled, detaches the handler and deletes the folder.
 */
package net.evlaria.core;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;

import net.evlaria.core.game.Arena;
import net.evlaria.core.game.Game;
import net.evlaria.core.game.GameType;
import net.evlaria.core.game.Kit;
import net.evlaria.core.game.TeamSpec;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;

/**
 * A stand-in server in a temporary folder with the core loaded from target/classes as the launcher
 * loads a jar, its main thread ticked by the test.
 */
final class TestServer implements AutoCloseable {

    final Path dir;
    final Server server;
    final EvlaRiaCore core;
    /**
     * Copy-on-write, so logged() and the timeout message in tickUntil can iterate while records
     * from other threads are still being added.
     */
    final List<String> logs = new CopyOnWriteArrayList<>();
    private final Handler capture = new Handler() {
        @Override
        public void publish(LogRecord r) {
            // Each line is the level, a space and the raw message, plus the throwable's toString
            // when there is one; logged() matches substrings, so tests need not know the level.
            logs.add(r.getLevel() + " " + r.getMessage() + (r.getThrown() == null ? "" : " " + r.getThrown()));
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    TestServer(String config, Map<String, String> env) throws IOException {
        // A new temporary folder for each server; close deletes it again.
        this(Files.createTempDirectory("evlaria"), config, env);
    }

    /** A server in an existing folder, with config.yml written there first. */
    TestServer(Path dir, String config, Map<String, String> env) throws IOException {
        this.dir = dir;
        Files.createDirectories(dir.resolve("plugins/evlaria-core"));
        // Written before the core loads, so enabling already reads this config.
        Files.writeString(dir.resolve("plugins/evlaria-core/config.yml"), config);
        // Attached before load and enable, so lines logged while enabling are captured; WebTest
        // checks one right after constructing.
        Logger.getLogger(EvlaRiaCore.ID).addHandler(capture);
        server = new Server(dir.toFile(), 20);
        // The cast requires the main class loaded from target/classes to be EvlaRiaCore, so the
        // classes must be compiled before the tests run.
        core = (EvlaRiaCore) server.load(Path.of("target/classes"));
        // Set before enable, so anything read while enabling sees these variables rather than the
        // process environment.
        core.environment(env);
        server.enable(core);
        server.buildCommands();
    }

    /** The test database's settings as EVLARIA_DB_* variables, plus the given ones. */
    static Map<String, String> dbEnv(String... more) {
        String url = System.getenv("EVLARIA_TEST_DB_URL");
        // Fails the test at once when the variable is missing, rather than failing later on a null
        // URL.
        assertNotNull(url, "EVLARIA_TEST_DB_URL must point at a PostgreSQL database for the tests");
        // Copied into a HashMap because Map.of is immutable and the extra pairs are put into it.
        // The user defaults to "evlaria" and the password to empty.
        Map<String, String> env = new HashMap<>(Map.of("EVLARIA_DB_URL", url,
                "EVLARIA_DB_USER", System.getenv().getOrDefault("EVLARIA_TEST_DB_USER", "evlaria"),
                "EVLARIA_DB_PASSWORD", System.getenv().getOrDefault("EVLARIA_TEST_DB_PASSWORD", "")));
        // more is read as key, value pairs: dbEnv("A", "1", "B", "2") adds A=1 and B=2, and a pair
        // repeating a DB key overwrites it. An odd count throws on the last key.
        for (int i = 0; i < more.length; i += 2) {
            env.put(more[i], more[i + 1]);
        }
        return env;
    }

    /** A connection to the test database, emptied first when asked. */
    static Connection connect(boolean empty) throws SQLException {
        // Uses dbEnv so the connection reaches the same database the server is given.
        Map<String, String> env = dbEnv();
        Connection c = DriverManager.getConnection(env.get("EVLARIA_DB_URL"), env.get("EVLARIA_DB_USER"),
                env.get("EVLARIA_DB_PASSWORD"));
        if (empty) {
            try (Statement st = c.createStatement()) {
                // Drops every object in the public schema and recreates it empty, sent as two
                // statements in one execute call.
                st.execute("DROP SCHEMA public CASCADE; CREATE SCHEMA public");
            }
        }
        // The caller owns the connection and must close it.
        return c;
    }

    void tickUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 20_000;
        // The condition is checked before each tick, so a condition that already holds returns
        // without ticking.
        while (!done.getAsBoolean()) {
            // The deadline is 20 seconds of wall-clock time; on timeout the failure message
            // carries every captured log line.
            if (System.currentTimeMillis() > deadline) {
                fail("timed out; log: " + logs);
            }
            server.tick();
            try {
                // The 1 ms sleep between ticks gives work on other threads, such as HTTP replies,
                // time to finish.
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    void ticks(int n) {
        for (int i = 0; i < n; i++) {
            server.tick();
        }
    }

    Player join(String name, String locale) {
        // A null locale is passed on as null; otherwise the value is read as a BCP 47 tag such as
        // "de-DE".
        return server.join(name, locale == null ? null : Locale.forLanguageTag(locale));
    }

    /** The player's last line, after running a command as them. */
    String run(Player player, String command) {
        server.dispatch(player, command);
        List<String> lines = player.received();
        // Returns "" when the player has received nothing. The last line may date from before this
        // command if the command sent nothing.
        return lines.isEmpty() ? "" : lines.getLast();
    }

    static boolean saw(Player player, String text) {
        // Searches by substring over everything the player has received so far.
        return player.received().stream().anyMatch(l -> l.contains(text));
    }

    boolean logged(String text) {
        return logs.stream().anyMatch(l -> l.contains(text));
    }

    /** A game for the tests: two teams, a sword kit, and the last player alive wins. */
    static final class LastAliveGame extends Game {
        LastAliveGame(Arena arena) {
            super(arena);
        }

        @Override
        public void onPlayerDeath(Player player, EntityDamageEvent cause) {
            // The base handling runs first, so the count below reflects whatever it changes.
            super.onPlayerDeath(player, cause);
            // When exactly one player is left, that player is passed to endWithPlayers, which ends
            // the round.
            if (arena().players().size() == 1) {
                arena().endWithPlayers(arena().players());
            }
        }
    }

    /** Registers the type "tg" of {@link LastAliveGame}. */
    GameType registerGame(String map, int min, int max, boolean pvp) {
        // Builds the type: id "tg", a min and max player count, red and blue teams, a kit with one
        // stone sword, a bow icon, the pvp flag, the map (WebTest passes null), and a
        // LastAliveGame for each arena.
        GameType type = GameType.builder(core, "tg").displayName(Component.text("Test Game")).players(min, max)
                .teams(new TeamSpec("red", Component.text("Red"), NamedTextColor.RED),
                        new TeamSpec("blue", Component.text("Blue"), NamedTextColor.BLUE))
                .kit(Kit.builder("basic").item(new ItemStack(Material.STONE_SWORD)).build())
                .icon(Material.BOW).pvp(pvp).map(map).factory(LastAliveGame::new).build();
        // Registering lets "/nc game join tg" find the type.
        core.games().register(type);
        return type;
    }

    /** What the console is answered for a command. */
    String console(String command) {
        int before = server.getConsoleSender().received().size();
        server.dispatch(server.getConsoleSender(), command);
        List<String> lines = server.getConsoleSender().received();
        return String.join("\n", lines.subList(before, lines.size()));
    }

    @Override
    public void close() throws IOException {
        // Skipped when the core is already disabled, as after the heartbeat test calls
        // server.shutdown itself.
        if (core.isEnabled()) {
            server.shutdown();
        }
        // The logger is looked up by name, so without this step handlers from earlier servers
        // would keep collecting lines.
        Logger.getLogger(EvlaRiaCore.ID).removeHandler(capture);
        try (Stream<Path> files = Files.walk(dir)) {
            // Reverse order puts each child ahead of its parent folder, so every folder is already
            // empty when it is deleted.
            for (Path p : files.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(p);
            }
        }
    }
}
