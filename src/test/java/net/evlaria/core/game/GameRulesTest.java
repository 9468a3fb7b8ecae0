/*
 * Unit tests of game runtime rules that need no server. Lifecycle is fed player counts and ticks
 * while a recording listener notes its events. Matchmaker.pick runs over plain records. The
 * GameType builder is checked with a proxy Plugin. GameMenu.merge combines local entries with
 * network ones, and MapInfo.read is tried on a temporary folder.
 */
package net.evlaria.core.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;

/** The runtime's rules: the round state machine, arena choice, game type design, menu merging, map files. */
class GameRulesTest {

    /** Records what the lifecycle reports. */
    private static final class Events implements Lifecycle.Listener {
        /**
         * Events in order: "FROM>TO" for transitions, the seconds for countdown steps, and
         * "cancelled".
         */
        final List<String> seen = new ArrayList<>();

        @Override
        public void transition(GameState from, GameState to) {
            seen.add(from + ">" + to);
        }

        @Override
        public void countdown(int secondsLeft) {
            seen.add(String.valueOf(secondsLeft));
        }

        @Override
        public void countdownCancelled() {
            seen.add("cancelled");
        }
    }

    @Test
    void theCountdownStartsShortensCancelsAndTheRoundEndsIntoReset() {
        Events e = new Events();
        Lifecycle l = new Lifecycle(2, 3, 30, 10, 1, e);
        assertFalse(l.forceStart());
        // One player starts nothing. Two start the countdown at 30, a third shortens it to 10, and
        // dropping back to one returns to WAITING and then reports the cancel.
        l.players(1);
        l.players(2);
        l.players(3);
        l.players(1);
        assertEquals(List.of("WAITING>COUNTDOWN", "30", "10", "COUNTDOWN>WAITING", "cancelled"), e.seen);
        // end is refused while no round runs; forceStart succeeds once and then fails; after end,
        // 20 ticks remain before RESET.
        assertFalse(l.end());
        assertTrue(l.forceStart());
        assertFalse(l.forceStart());
        assertTrue(l.end());
        assertEquals(20, l.remainingTicks());
        for (int i = 0; i < 20; i++) {
            l.tick();
        }
        assertEquals(GameState.RESET, l.state());
        // reset() returns false here, even though the state is already RESET.
        assertFalse(l.reset());

        Lifecycle full = new Lifecycle(1, 1, 3, 2, 1, new Events());
        full.players(1);
        // One player fills this lifecycle, so the countdown starts at 2 seconds, which is 40
        // ticks; after one tick, 39 ticks still read as 2 seconds.
        assertEquals(40, full.remainingTicks());
        full.tick();
        assertEquals(2, full.secondsLeft());
    }

    /**
     * Just the fields Matchmaker.pick reads, as a plain record.
     */
    private record Slot(int playerCount, int maxPlayers, boolean joinable, long createdAt) implements Matchmaker.Slot {
    }

    @Test
    void theFullestJoinableArenaWithRoomIsPickedOldestFirst() {
        Slot full = new Slot(4, 4, true, 0);
        Slot running = new Slot(3, 4, false, 0);
        Slot young = new Slot(2, 4, true, 5);
        Slot old = new Slot(2, 4, true, 1);
        Slot empty = new Slot(0, 4, true, 0);
        // full has no room and running is not joinable. old and young both have 2 players, more
        // than empty, and old was created first (1 before 5), so old is picked.
        assertEquals(Optional.of(old), Matchmaker.pick(List.of(full, running, empty, young, old)));
        // When no slot qualifies, the result is empty rather than an exception.
        assertEquals(Optional.empty(), Matchmaker.pick(List.of(full, running)));
    }

    @Test
    void aGameTypeNeedsAValidIdAFactoryAndRoomForItsTeams() {
        // The proxy answers every Plugin call with "owner", just enough to be passed in as the
        // owner.
        Plugin owner = (Plugin) Proxy.newProxyInstance(Plugin.class.getClassLoader(),
                new Class<?>[] {Plugin.class}, (proxy, method, args) -> "owner");
        TeamSpec red = new TeamSpec("red", Component.text("Red"), NamedTextColor.RED);
        TeamSpec blue = new TeamSpec("blue", Component.text("Blue"), NamedTextColor.BLUE);
        // "Bed Wars" is rejected as soon as the builder is created; a missing factory fails only
        // at build.
        assertThrows(IllegalArgumentException.class, () -> GameType.builder(owner, "Bed Wars"));
        assertThrows(IllegalStateException.class, () -> GameType.builder(owner, "tg").build());
        // A 1-player maximum cannot hold two teams, so build fails.
        assertThrows(IllegalStateException.class, () -> GameType.builder(owner, "tg").players(1, 1)
                .teams(red, blue).factory(Game1::new).build());
        assertThrows(IllegalArgumentException.class, () -> GameType.builder(owner, "tg").teams(red, red));
        assertThrows(IllegalArgumentException.class, () -> GameType.builder(owner, "tg").players(3, 2));
        // Without a display name, icon, teams or counts, the type falls back to its id as plain
        // name, a grass block icon and 2 to 8 players.
        GameType t = GameType.builder(owner, "tg").factory(Game1::new).build();
        assertEquals(List.of("tg", Material.GRASS_BLOCK, 2, 8), List.of(t.plainName(), t.icon(), t.minPlayers(), t.maxPlayers()));
    }

    private static final class Game1 extends Game {
        Game1(Arena arena) {
            super(arena);
        }
    }

    @Test
    void theMenuKeepsLocalEntriesAndTakesCountsAndUnknownTypesFromTheNetwork() {
        GameMenu.Entry local = new GameMenu.Entry("tg", Component.text("Test"), Material.BOW, List.of(), 1);
        List<GameMenu.Entry> merged = GameMenu.merge(List.of(local), List.of(
                new GameTables.TypeStatus("zz", "<red>Zed", "minecraft:water", 4, 1),
                new GameTables.TypeStatus("tg", "ignored", "minecraft:stone", 9, 2),
                new GameTables.TypeStatus("aa", "Aye", "minecraft:shield", 2, 1)));
        // Local entries come first, then network-only types in network order. The network "tg" is
        // not added again, but its count 9 replaces the local 1.
        assertEquals(List.of("tg", "zz", "aa"), merged.stream().map(GameMenu.Entry::typeId).toList());
        // "minecraft:water" yields no usable icon and falls back to grass; "minecraft:shield"
        // resolves to SHIELD.
        assertEquals(List.of(Material.BOW, Material.GRASS_BLOCK, Material.SHIELD), merged.stream().map(GameMenu.Entry::icon).toList());
        assertEquals(List.of(9, 4, 2), merged.stream().map(GameMenu.Entry::players).toList());
        // The network name becomes literal text; "<red>" is not parsed as a tag.
        assertEquals(Component.text("<red>Zed"), merged.get(1).name());
    }

    @Test
    void aMapFileGivesSpawnAndPointsWithFallbacks() throws Exception {
        Path folder = Files.createTempDirectory("map");
        // With no map file, the default spawn is used.
        assertEquals(MapInfo.DEFAULT_SPAWN, MapInfo.read("m", folder).spawn());
        Files.writeString(folder.resolve(MapInfo.FILE), "spawn: [1, 2]\npoints:\n  red: [1, 2, 3, 90]\n  bad: [1]\n");
        MapInfo map = MapInfo.read("m", folder);
        // A two-number spawn falls back to the default, and the one-number point "bad" is dropped.
        // The four numbers for red get a fifth value of 0.0.
        assertEquals(MapInfo.DEFAULT_SPAWN, map.spawn());
        assertEquals(List.of("red"), List.copyOf(map.points().keySet()));
        assertEquals(List.of(1.0, 2.0, 3.0, 90.0, 0.0), Arrays.stream(map.points().get("red")).boxed().toList());
    }
}
