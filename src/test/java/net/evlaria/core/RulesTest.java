/*
 * Unit tests for helpers that run without a server: CoreConfig resolution from YAML and an
 * environment map, the game-hosting mode, heartbeat id and share-code checks, message language
 * fallback, SubcommandRegistry ownership, and the encoding of BungeeCord messages. Each builds its
 * inputs in memory and checks the returned values.
 */
package net.evlaria.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.papermc.paper.command.brigadier.Commands;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import net.evlaria.core.command.SubcommandRegistry;
import net.evlaria.core.config.CoreConfig;
import net.evlaria.core.config.CoreConfig.GameHosting;
import net.evlaria.core.http.ApiClient;
import net.evlaria.core.i18n.Messages;
import net.evlaria.core.messaging.ProxyMessenger;
import net.evlaria.core.web.WebApi;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** The rules under the jobs: settings, ids and codes, message lookup, the subcommand registry. */
class RulesTest {

    /**
     * Parses the YAML text and builds a CoreConfig from it with the given map in place of the
     * process environment.
     */
    private static CoreConfig config(String yaml, Map<String, String> env) {
        YamlConfiguration c = new YamlConfiguration();
        c.loadFromString(yaml);
        return CoreConfig.from(c, env);
    }

    @Test
    void settingsTakeEnvironmentThenConfigThenDefaults() {
        // The blank key in YAML yields to the environment's "k", while the blank language and
        // database URL in the environment are ignored.
        CoreConfig c = config("server-id: lobby-2\napi:\n  base-url: 'http://site/'\n  key: ' '\n"
                + "games:\n  mode: Hostx\n  countdown-seconds: 5\n  full-countdown-seconds: 20\n",
                Map.of("EVLARIA_API_KEY", "k", "EVLARIA_DEFAULT_LANGUAGE", " ", "EVLARIA_DB_URL", "  "));
        // Kind lobby is derived from id lobby-2, the blank language falls back to en, the trailing
        // slash is dropped from the base URL, and the website link is that base plus /account.
        assertEquals(List.of("lobby-2", "lobby", "en", "k", "http://site", "http://site/account"), List.of(c.serverId(),
                c.serverKind(), c.defaultLanguage(), c.api().key(), c.api().baseUrl().toString(), c.link().websiteUrl()));
        // The unrecognised mode "Hostx" falls back to AUTO.
        assertEquals(GameHosting.AUTO, c.games().hosting());
        // A full countdown of 20 is cut to the plain countdown of 5.
        assertEquals(5, c.games().fullCountdownSeconds());
        // A blank database URL leaves the database disabled.
        assertFalse(c.databaseEnabled());
        // A one-second web heartbeat interval is raised to five seconds.
        assertEquals(Duration.ofSeconds(5), config("web-heartbeat:\n  interval-seconds: 1\n", Map.of())
                .webHeartbeat().interval());
        // With EVLARIA_SERVER_ID "Lobby" and config id game-3, the kind comes out as game.
        CoreConfig game = config("server-id: game-3\n", Map.of("EVLARIA_SERVER_ID", "Lobby"));
        assertEquals("game", game.serverKind());
    }

    @Test
    void onlyADatabaseLetsTheModeKeepAServerFromHostingGames() {
        CoreConfig.GameSettings auto = config("", Map.of()).games();
        // In AUTO a lobby hosts games only when it has no database, while a game server hosts
        // either way.
        assertTrue(auto.hostsGames("lobby", false));
        assertFalse(auto.hostsGames("lobby", true));
        assertTrue(auto.hostsGames("game", true));
        // Mode names ignore case: host forces hosting on a lobby and LOBBY stops it on a game
        // server.
        assertTrue(config("games:\n  mode: host\n", Map.of()).games().hostsGames("lobby", true));
        assertFalse(config("games:\n  mode: LOBBY\n", Map.of()).games().hostsGames("game", true));
    }

    @Test
    void idsAndCodesAreCheckedBeforeAnythingIsSent() {
        // Ids are trimmed and lower-cased; a space, 33 characters or null give null.
        assertEquals("lobby-1", WebApi.heartbeatId("  Lobby-1 "));
        assertNull(WebApi.heartbeatId("lobby 1"));
        assertNull(WebApi.heartbeatId("x".repeat(33)));
        assertNull(WebApi.heartbeatId(null));
        // Eight upper-case characters pass; I, L, O and U, lower case and seven characters are
        // rejected.
        assertTrue(ApiClient.isShareCode("0123ABCZ"));
        for (String bad : List.of("0123ABCI", "0123ABCL", "0123ABCO", "0123ABCU", "abcd1234", "ABCDEFG")) {
            assertFalse(ApiClient.isShareCode(bad), bad);
        }
    }

    @Test
    void messagesFallBackFromTheLanguageToTheDefaultToEnglish() {
        // German is the default language, with English as the last fallback.
        Messages m = new Messages("de", Map.of(
                "en", Map.of("core.prefix", "[P] ", "a", "<prefix>A-en", "b", "B-en", "c", "C-en"),
                "de", Map.of("b", "B-de"),
                "fr", Map.of("a", "A-fr")));
        // Added translations do not replace the existing de value for b but do supply c.
        m.addTranslations("de", Map.of("b", "B-extra", "c", "C-extra"));
        // Lookup goes requested language, then the default de, then en.
        assertEquals("A-fr", plain(m, "fr", "a"));
        assertEquals("B-de", plain(m, "fr", "b"));
        assertEquals("C-extra", plain(m, "fr", "c"));
        // Dutch is unknown and de has no "a", so English is used, with the <prefix> tag replaced
        // by core.prefix.
        assertEquals("[P] A-en", plain(m, "nl", "a"));
        // An unknown key renders as the key itself.
        assertEquals("missing.key", plain(m, "en", "missing.key"));
    }

    private static String plain(Messages m, String language, String key) {
        return PlainTextComponentSerializer.plainText().serialize(m.get(language, key));
    }

    @Test
    void theRegistryKeepsTheFirstOwnerOfANameAndDropsByOwner() {
        SubcommandRegistry r = new SubcommandRegistry();
        r.register("core", Commands.literal("version"));
        r.register("mod", Commands.literal("shop"));
        r.register("mod", Commands.literal("bank"));
        // version already belongs to core, and Shop2 breaks the name rules, so both registrations
        // throw.
        assertThrows(IllegalArgumentException.class, () -> r.register("mod", Commands.literal("version")));
        assertThrows(IllegalArgumentException.class, () -> r.register("mod", Commands.literal("Shop2")));
        // Entries come back sorted by name.
        assertEquals(List.of("bank", "shop", "version"), r.entries().stream().map(SubcommandRegistry.Entry::name).toList());
        // unregisterAll returns how many entries it removed for that owner.
        assertEquals(2, r.unregisterAll("mod"));
        assertEquals(List.of("version"), r.entries().stream().map(SubcommandRegistry.Entry::name).toList());
    }

    @Test
    void bungeeMessagesAreTheSubchannelThenEachArgument() throws Exception {
        // encodeBungee writes the subchannel and then each argument as modified-UTF-8 strings with
        // nothing after them; a null argument throws.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                ProxyMessenger.encodeBungee("ConnectOther", "Steve", "game-1")));
        assertEquals(List.of("ConnectOther", "Steve", "game-1"), List.of(in.readUTF(), in.readUTF(), in.readUTF()));
        assertEquals(0, in.available());
        assertThrows(NullPointerException.class, () -> ProxyMessenger.encodeBungee("Connect", (String) null));
    }
}
