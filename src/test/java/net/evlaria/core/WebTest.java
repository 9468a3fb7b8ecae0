/*
 * Integration tests that point a TestServer at a local Website started fresh for each test, with
 * API key "secret" and one stored build. Each test switches settings by rewriting config.yml and
 * running "nc reload". The settings cover a good key, a wrong key, the unreachable port 1, and
 * features turned off. Results are read from chat lines, captured log lines, or what the site
 * recorded.
 */
package net.evlaria.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionException;

import net.evlaria.core.game.Arena;
import net.evlaria.core.http.ApiException;
import net.evlaria.standin.Website;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.ComponentIteratorType;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** /nc link, the web heartbeat, game stats and build lookups against the website stand-in. */
class WebTest {

    private Website site;

    @BeforeEach
    void startSite() throws Exception {
        Path builds = Files.createTempDirectory("builds");
        // The only stored build, share code ABCDEFGH, which the build lookup test fetches.
        Files.writeString(builds.resolve("ABCDEFGH.json"), "{\"blocks\":3}");
        // Port 0 lets the system choose a free port, which api() reads back through site.port().
        site = Website.start(0, "secret", builds);
    }

    @AfterEach
    void stopSite() {
        site.stop();
    }

    private String api(String key) {
        // An api: YAML block pointing at this site, with the key in single quotes.
        return "api:\n  base-url: http://localhost:" + site.port() + "\n  key: '" + key + "'\n";
    }

    private static void rewrite(TestServer t, String config) throws Exception {
        Files.writeString(t.dir.resolve("plugins/evlaria-core/config.yml"), config);
        // Reloading through the console applies the rewritten file without restarting the server.
        t.console("nc reload");
    }

    @Test
    void linkHandsOutACodeThenCoolsDownAndReportsFailures() throws Exception {
        String link = "link:\n  enabled: true\n  cooldown-seconds: 60\n";
        try (TestServer t = new TestServer(api("secret") + link, Map.of())) {
            Player steve = t.join("Steve", null);
            // The reply to the command comes at once; the code arrives later, so the test ticks
            // until a second line appears.
            assertEquals("EvlaRia » Requesting a link code...", t.run(steve, "/nc link"));
            t.tickUntil(() -> steve.received().size() == 2);
            // The site holds exactly one code at this point, so the first key is the one Steve was
            // given.
            String code = site.linkCodes().keySet().iterator().next();
            String url = "http://localhost:" + site.port() + "/account";
            assertEquals("EvlaRia » Your code is " + code + ". Enter it at " + url + " within 10 minute(s).",
                    steve.received().getLast());
            List<Object> events = new ArrayList<>();
            // Walks the last message's component tree depth first and collects click events and
            // hover texts in order: copy the code with hover "Click to copy", then open the
            // account URL.
            for (Component part : steve.messages().getLast().iterable(ComponentIteratorType.DEPTH_FIRST)) {
                if (part.clickEvent() != null) {
                    events.add(part.clickEvent());
                }
                if (part.hoverEvent() != null) {
                    events.add(PlainTextComponentSerializer.plainText().serialize((Component) part.hoverEvent().value()));
                }
            }
            assertEquals(List.of(ClickEvent.copyToClipboard(code), "Click to copy", ClickEvent.openUrl(url)), events);
            // A second request within the 60-second cooldown is refused.
            assertEquals("EvlaRia » Please wait a moment before asking for another code.", t.run(steve, "/nc link"));
            // The console has no account to link, so it is refused.
            assertEquals("EvlaRia » Only players can link an account.", t.console("nc link"));

            // With a wrong key the site rejects the request, and the player is told linking is
            // unavailable.
            rewrite(t, api("wrong") + link);
            Player alex = t.join("Alex", null);
            t.run(alex, "/nc link");
            t.tickUntil(() -> alex.received().size() == 2);
            assertEquals("EvlaRia » Account linking is unavailable right now.", alex.received().getLast());

            // Nothing listens on port 1, so the request fails. Alex then has four lines, two of
            // them from the first attempt.
            rewrite(t, "api:\n  base-url: http://localhost:1\n  key: k\n" + link);
            assertEquals("EvlaRia » Requesting a link code...", t.run(alex, "/nc link"));
            t.tickUntil(() -> alex.received().size() == 4);
            assertEquals("EvlaRia » Could not get a link code, please try again.", alex.received().getLast());

            // With no link section in the config, linking is reported as turned off.
            rewrite(t, api("secret"));
            assertEquals("EvlaRia » Account linking is turned off.", t.run(alex, "/nc link"));
        }
    }

    @Test
    void webHeartbeatReportsOnlineThenOffline() throws Exception {
        String beat = "web-heartbeat:\n  enabled: true\n  interval-seconds: 5\nserver-id: Game-2\n";
        try (TestServer t = new TestServer(beat, Map.of())) {
            // Without an API key the heartbeat is switched off while enabling, and 200 ticks send
            // nothing.
            assertTrue(t.logged("Web heartbeat off: no api.key"));
            t.ticks(200);
            assertTrue(site.heartbeats().isEmpty());

            // An id with a space is rejected, and the rejection is logged.
            rewrite(t, api("secret") + beat.replace("Game-2", "bad id"));
            assertTrue(t.logged("Web heartbeat off: server id 'bad id' does not match"), t.logs.toString());

            rewrite(t, "api:\n  base-url: http://localhost:1\n  key: k\n" + beat);
            // After the first failure, another 250 ticks still leave exactly one failure line, so
            // repeated failures are not logged again.
            t.tickUntil(() -> t.logs.stream().filter(l -> l.contains("Web heartbeat failed")).count() == 1);
            t.ticks(250);
            assertEquals(1, t.logs.stream().filter(l -> l.contains("Web heartbeat failed")).count());

            rewrite(t, api("secret") + beat);
            t.join("Steve", null);
            // The id is configured as "Game-2" but reported in lower case as "game-2".
            t.tickUntil(() -> site.heartbeats().containsKey("game-2"));
            assertEquals("{\"id\":\"game-2\",\"kind\":\"game\",\"players\":1,\"maxPlayers\":20,\"state\":\"ONLINE\"}",
                    site.heartbeats().get("game-2").toString());
            // Checked right after shutdown with no ticking, so the OFFLINE beat with 0 players has
            // been received by the time shutdown returns.
            t.server.shutdown();
            assertEquals("OFFLINE", site.heartbeats().get("game-2").get("state").getAsString());
            assertEquals(0, site.heartbeats().get("game-2").get("players").getAsInt());
        }
    }

    @Test
    void aFinishedRoundPostsItsStatsAndAStoppedOneNothing() throws Exception {
        // The server id comes from the environment here, not from the config.
        try (TestServer t = new TestServer(api("secret"), Map.of("EVLARIA_SERVER_ID", "game-1"))) {
            // No map, 1 to 2 players, pvp on.
            t.registerGame(null, 1, 2, true);
            Player steve = t.join("Steve", null);
            // Op lets Steve run "/nc game start".
            steve.setOp(true);
            t.run(steve, "/nc game join tg");
            t.tickUntil(() -> t.core.games().arenaOf(steve).isPresent());
            Arena arena = t.core.games().arenaOf(steve).orElseThrow();
            t.run(steve, "/nc game start");
            arena.setScore(steve, 7);
            // Forty ticks between start and end come out as "durationSeconds" 2 in the posted
            // stats.
            t.ticks(40);
            arena.endWithPlayers(List.of(steve));
            t.tickUntil(() -> site.gameStats().size() == 1);
            JsonObject stats = site.gameStats().getFirst();
            assertEquals("tg", stats.get("game").getAsString());
            assertEquals("game-1", stats.get("serverId").getAsString());
            assertEquals(2, stats.get("durationSeconds").getAsInt());
            assertEquals("[{\"uuid\":\"" + steve.getUniqueId() + "\",\"name\":\"Steve\",\"won\":true,\"score\":7}]",
                    stats.get("players").toString());

            // Waits until the finished arena is gone before joining again.
            t.tickUntil(() -> t.core.games().arenas().isEmpty());
            t.run(steve, "/nc game join tg");
            t.tickUntil(() -> t.core.games().arenaOf(steve).isPresent());
            t.run(steve, "/nc game start");
            // A stopped round posts no stats.
            t.run(steve, "/nc game stop " + t.core.games().arenaOf(steve).orElseThrow().id());
            // With games.stats false, even a finished round posts nothing, so after 100 ticks the
            // site still holds only the first round's stats.
            rewrite(t, api("secret") + "games:\n  stats: false\n");
            t.run(steve, "/nc game join tg");
            t.tickUntil(() -> t.core.games().arenaOf(steve).isPresent());
            t.run(steve, "/nc game start");
            t.core.games().arenaOf(steve).orElseThrow().endWithPlayers(List.of(steve));
            t.ticks(100);
            assertEquals(1, site.gameStats().size());
        }
    }

    @Test
    void buildsAreFetchedByValidShareCodeOnly() throws Exception {
        try (TestServer t = new TestServer(api("secret"), Map.of())) {
            assertEquals("{\"blocks\":3}", t.core.apiClient().fetchBuildJson("ABCDEFGH").join());
            // join wraps the failure in a CompletionException; an unknown code fails with an
            // ApiException carrying status 404.
            CompletionException missing = assertThrows(CompletionException.class,
                    () -> t.core.apiClient().fetchBuildJson("ABCDEFGJ").join());
            assertEquals(404, assertInstanceOf(ApiException.class, missing.getCause()).status());
            // A lower-case code fails with IllegalArgumentException rather than an HTTP status.
            CompletionException invalid = assertThrows(CompletionException.class,
                    () -> t.core.apiClient().fetchBuildJson("abcdefgh").join());
            assertInstanceOf(IllegalArgumentException.class, invalid.getCause());
        }
    }
}
