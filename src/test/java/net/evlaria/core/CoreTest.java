/*
 * Drives the core plugin in a TestServer. Each test opens one with config text and environment
 * variables, joins players with an optional locale, dispatches commands as a player or the
 * console, and checks replies, logs, permissions and the API handle; try-with-resources closes the
 * server after each test. Together the tests cover enable and shutdown, the bare /nc listing,
 * reload, server switching, per-player language and module subcommands.
 */
package net.evlaria.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.evlaria.core.api.EvlaRiaApi;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

/** Start, stop and the core /nc commands, in the stand-in server. */
class CoreTest {

    @Test
    void enablesWithEnvironmentOverridesAndStopsCleanly() throws Exception {
        // The EVLARIA_SERVER_ID variable wins over the config's server-id, so the log line names
        // alpha.
        try (TestServer t = new TestServer("server-id: from-config\n", Map.of("EVLARIA_SERVER_ID", "alpha"))) {
            assertTrue(Files.exists(t.dir.resolve("plugins/evlaria-core/lang/en.yml")));
            assertTrue(Files.exists(t.dir.resolve("plugins/evlaria-core/lang/de.yml")));
            assertTrue(t.server.getPluginManager().hasPermission("evlaria.admin", true));
            assertFalse(t.server.getPluginManager().hasPermission("evlaria.game.admin", false));
            assertTrue(t.server.getPluginManager().hasPermission("evlaria.link", false));
            assertSame(t.core, EvlaRiaApi.find().orElseThrow());
            assertTrue(t.logged("enabled (server alpha, api http://localhost:3000, database off)"), t.logs.toString());
            // After shutdown the API handle is gone and no SEVERE line was logged.
            t.server.shutdown();
            assertTrue(EvlaRiaApi.find().isEmpty());
            assertTrue(t.logs.stream().noneMatch(l -> l.startsWith("SEVERE")), t.logs.toString());
        }
    }

    @Test
    void bareRootListsOnlyPermittedSubcommands() throws Exception {
        try (TestServer t = new TestServer("", Map.of())) {
            Player alex = t.join("Alex", null);
            t.server.dispatch(alex, "/nc");
            // Alex is not an op, so /nc reload is missing from his list, while the console sees
            // it.
            assertEquals(List.of("EvlaRia » Network commands:", "- /nc game", "- /nc link", "- /nc server",
                    "- /nc version"), alex.received());
            assertTrue(t.console("nc").contains("- /nc reload"));
        }
    }

    @Test
    void versionAndReload() throws Exception {
        try (TestServer t = new TestServer("server-id: one\n", Map.of())) {
            Player op = t.join("Steve", null);
            op.setOp(true);
            assertEquals("EvlaRia » EvlaRia core 1.0.0 on server one", t.run(op, "/nc version"));

            Path folder = t.dir.resolve("plugins/evlaria-core");
            // The new server-id and the edited en.yml line only take effect through /nc reload;
            // the edited line uses the <version> and <server> placeholders.
            Files.writeString(folder.resolve("config.yml"), "server-id: two\n");
            Files.writeString(folder.resolve("lang/en.yml"), "core:\n  version: 'v<version> @ <server>'\n");
            assertEquals("EvlaRia » Configuration and messages reloaded.", t.run(op, "/nc reload"));
            assertEquals("v1.0.0 @ two", t.run(op, "/nc version"));

            // A base URL containing a space makes reload fail, and the previous configuration
            // stays in effect.
            Files.writeString(folder.resolve("config.yml"), "api:\n  base-url: 'http://bad host'\n");
            assertTrue(t.run(op, "/nc reload").startsWith("EvlaRia » Reload failed: "));
            assertEquals("v1.0.0 @ two", t.run(op, "/nc version"));
            // A non-op does not see reload at all, so it is reported as an unknown command.
            assertTrue(t.run(t.join("Alex", null), "/nc reload").startsWith("Unknown or incomplete command"));
        }
    }

    @Test
    void serverSwitchSendsConnectAndCompletesConfiguredNames() throws Exception {
        try (TestServer t = new TestServer("network:\n  servers: [Lobby, game-1, lobby-2]\n", Map.of())) {
            Player steve = t.join("Steve", null);
            t.server.dispatch(steve, "/nc server game-1");
            // The switch is sent as a BungeeCord Connect message, which the test player records as
            // a received line.
            assertEquals(List.of("EvlaRia » Connecting you to game-1...", "<- BungeeCord: Connect game-1"),
                    steve.received());
            // The console gets the players-only reply instead.
            assertEquals("EvlaRia » Only players can switch servers.", t.console("nc server game-1"));
            // Completion matches configured names case-insensitively: "LO" gives Lobby and lobby-2
            // but not game-1.
            assertEquals(List.of("Lobby", "lobby-2"), t.server.complete(steve, "/nc server LO"));
        }
    }

    @Test
    void playersGetTheirLanguageAndEditedLinesWin() throws Exception {
        try (TestServer t = new TestServer("default-language: en\n", Map.of())) {
            Files.writeString(t.dir.resolve("plugins/evlaria-core/lang/de.yml"),
                    "core:\n  server:\n    players-only: 'Nur Spieler!'\n");
            // The bundles are loaded again from disk so the edited de.yml line is used.
            t.core.messages().replace("en", net.evlaria.core.i18n.Messages.loadBundles(t.core));
            // Anna's de-DE locale gets the de bundle; a player with no locale gets the default
            // language, en.
            Player anna = t.join("Anna", "de-DE");
            Player none = t.join("None", null);
            assertEquals("EvlaRia » EvlaRia core 1.0.0 auf Server dev", t.run(anna, "/nc version"));
            assertEquals("EvlaRia » EvlaRia core 1.0.0 on server dev", t.run(none, "/nc version"));
            assertEquals("Nur Spieler!", t.core.messages().raw("de", "core.server.players-only").orElseThrow());

            // addTranslations adds new keys but keeps existing ones: core.version still has its
            // German text.
            t.core.messages().addTranslations("de", Map.of("shop.title", "Laden", "core.version", "ignored"));
            assertEquals("Laden", t.core.messages().raw("de", "shop.title").orElseThrow());
            assertTrue(t.run(anna, "/nc version").contains("auf Server dev"));
        }
    }

    @Test
    void moduleSubcommandRunsUntilItsPluginIsDisabled() throws Exception {
        try (TestServer t = new TestServer("", Map.of())) {
            Path module = Files.createDirectories(t.dir.resolve("module"));
            Files.writeString(module.resolve("plugin.yml"),
                    "name: test-module\nmain: net.evlaria.core.ModulePlugin\nversion: 1\ndepend: [evlaria-core]\n");
            JavaPlugin plugin = t.server.load(module);
            t.server.enable(plugin);
            // The tree is rebuilt after the module is enabled, since its subcommand must be
            // registered before the tree is built.
            t.server.buildCommands();
            assertEquals("hello from the module", t.console("nc hello"));

            t.server.disable(plugin);
            // Disabling removes the module's entry, and after the next rebuild /nc hello is
            // unknown.
            assertTrue(t.core.subcommands().entries().stream().noneMatch(e -> e.name().equals("hello")));
            t.server.buildCommands();
            assertTrue(t.console("nc hello").startsWith("Unknown or incomplete command"));
        }
    }
}
