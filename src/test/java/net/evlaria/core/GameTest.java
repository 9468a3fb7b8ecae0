/*
 * Drives the game runtime end to end on a test server: the game menu and queue commands, arenas
 * built from a map template, the pre-round countdown, a full round with kits, damage, elimination
 * and GameEndEvent, and players leaving or quitting. Each test registers one game type "tg"
 * through registerGame, sends commands as players, and then checks arenas, game states,
 * inventories, worlds and the chat lines each player received. Time moves only through explicit
 * ticks or tickUntil calls, so countdowns and resets advance exactly as far as a test pushes them.
 */
package net.evlaria.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.evlaria.core.game.Arena;
import net.evlaria.core.game.GameState;
import net.evlaria.core.game.event.GameEndEvent;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Score;
import org.junit.jupiter.api.Test;

/** The game runtime: menu, queue, countdown, a whole round and leaving, in the stand-in server. */
class GameTest {

    /**
     * A player is placed in an arena some ticks after the join command, so this waits until the
     * arena exists before returning it.
     */
    private static Arena arenaOf(TestServer t, Player p) {
        t.tickUntil(() -> t.core.games().arenaOf(p).isPresent());
        return t.core.games().arenaOf(p).orElseThrow();
    }

    /**
     * Flattens Adventure components to plain strings so lore lines can be compared as text.
     */
    private static List<String> plain(List<Component> lines) {
        return lines.stream().map(PlainTextComponentSerializer.plainText()::serialize).toList();
    }

    @Test
    void theMenuListsTypesAndAClickJoinsTheQueue() throws Exception {
        try (TestServer t = new TestServer("", Map.of())) {
            Player steve = t.join("Steve", null);
            // With no type registered, /play answers with a notice instead of opening a menu.
            assertEquals("EvlaRia » No games are available right now.", t.run(steve, "/play"));
            t.registerGame(null, 2, 4, true);
            // The menu lists one icon per registered type from slot 0 on, and its lore shows the
            // current player count.
            t.server.dispatch(steve, "/nc game");
            ItemStack icon = steve.getOpenInventory().getTopInventory().getItem(0);
            assertEquals("Test Game", PlainTextComponentSerializer.plainText().serialize(icon.getItemMeta().displayName()));
            assertEquals(List.of("Players: 0", "Click to join"), plain(icon.getItemMeta().lore()));

            // An unknown type name is answered with an error naming it.
            assertEquals("EvlaRia » There is no game nope.", t.run(steve, "/nc game join nope"));
            t.server.dispatch(steve, "/play");
            // Clicking the first icon queues Steve; arenaOf then waits for the arena tg-1 he is
            // placed in.
            assertFalse(t.server.click(steve, 0));
            arenaOf(t, steve);
            assertEquals("EvlaRia » You joined Test Game (tg-1)", steve.received().getLast());
            Player alex = t.join("Alex", null);
            t.run(alex, "/nc game join tg");
            // Alex joins by command and lands in the same arena, shown by the two players sharing
            // a world.
            assertEquals(steve.getWorld(), alex.getWorld());
            // Tab completion of the join argument offers the registered type ids that match the
            // typed prefix.
            assertEquals(List.of("tg"), t.server.complete(alex, "/nc game join t"));
        }
    }

    @Test
    void theQueueOpensArenasFromTheTemplateUpToTheLimit() throws Exception {
        // max-arenas 1 caps the number of arenas at once, so a third player must wait in the
        // queue.
        try (TestServer t = new TestServer("games:\n  max-arenas: 1\n", Map.of())) {
            // A template folder holding map.yml with the spawn point; region.dat is checked later
            // to show the whole folder is copied into the arena world.
            Path map = Files.createDirectories(t.dir.resolve("plugins/evlaria-core/maps/arena1"));
            Files.writeString(map.resolve("map.yml"), "spawn: [5.5, 70, 5.5]\n");
            Files.writeString(map.resolve("region.dat"), "blocks");
            t.registerGame("arena1", 2, 2, true);
            Player steve = t.join("Steve", null);
            // Bread in slot 0 and food level 3 set up state that joining must clear: the slot is
            // emptied and food is restored to 20.
            steve.getInventory().setItem(0, new ItemStack(Material.BREAD));
            steve.setFoodLevel(3);
            t.run(steve, "/nc game join tg");
            Arena arena = arenaOf(t, steve);
            // The arena world is named nc_arena_ plus the arena id tg-1 and holds a copy of the
            // template's files.
            assertTrue(Files.exists(t.dir.resolve("nc_arena_tg-1/region.dat")));
            // The player is moved to the spawn from map.yml, x 5.5 and y 70, inside the arena
            // world.
            assertEquals(List.of(5.5, 70.0, "nc_arena_tg-1"), List.of(steve.getLocation().getX(),
                    steve.getLocation().getY(), steve.getWorld().getName()));
            assertEquals(List.of(GameMode.ADVENTURE, 20), List.of(steve.getGameMode(), steve.getFoodLevel()));
            assertEquals(null, steve.getInventory().getItem(0));

            Player alex = t.join("Alex", null);
            t.run(alex, "/nc game join tg");
            // Teams are filled in join order: the first player goes to red, the second to blue.
            assertEquals(List.of("red", "blue"), List.of(arena.teamOf(steve).orElseThrow().id(),
                    arena.teamOf(alex).orElseThrow().id()));
            Player bob = t.join("Bob", null);
            // With the only allowed arena occupied, Bob is told he is queued rather than placed.
            assertEquals("EvlaRia » You are queued for Test Game.", t.run(bob, "/nc game join tg"));
            t.ticks(20);
            // Even after 20 more ticks no second arena is opened for Bob.
            assertEquals(1, t.core.games().arenas().size());
        }
    }

    @Test
    void theCountdownAnnouncesShortensCancelsAndCanBeForced() throws Exception {
        try (TestServer t = new TestServer("", Map.of())) {
            // Two of three players are enough to start the countdown; a third fills the arena.
            t.registerGame(null, 2, 3, true);
            Player steve = t.join("Steve", null);
            Player alex = t.join("Alex", null);
            t.run(steve, "/nc game join tg");
            Arena arena = arenaOf(t, steve);
            t.run(alex, "/nc game join tg");
            assertEquals(GameState.COUNTDOWN, arena.state());
            // The boss bar shows the seconds left and the players over the maximum.
            assertEquals("Starting in 30s (2/3)", PlainTextComponentSerializer.plainText().serialize(arena.bossBar().name()));
            List<String> sidebar = steve.getScoreboard().getObjective(DisplaySlot.SIDEBAR).sorted().stream()
                    .map(Score::customName).map(PlainTextComponentSerializer.plainText()::serialize).toList();
            // Sidebar lines in display order, blank spacer lines included.
            assertEquals(List.of("", "Players: 2/3", "Starting in 30s", "", "Arena tg-1"), sidebar);
            // 600 ticks at 20 per second are the 30 seconds of the default countdown.
            t.ticks(600);
            assertEquals(GameState.RUNNING, arena.state());
            // Announcements come at 30, 20 and 10 seconds and then every second from 5 down to 1;
            // each line is reduced to its digits before comparing.
            assertEquals(List.of("30", "20", "10", "5", "4", "3", "2", "1"), steve.received().stream()
                    .filter(l -> l.startsWith("EvlaRia » The round starts in "))
                    .map(l -> l.replaceAll("\\D", "")).toList());
            // Stopping the first arena means the next joins open a fresh one.
            arena.stop();

            t.run(steve, "/nc game join tg");
            Arena next = arenaOf(t, steve);
            t.run(alex, "/nc game join tg");
            Player bob = t.join("Bob", null);
            t.run(bob, "/nc game join tg");
            // At 3 of 3 players the countdown is cut to 10 seconds.
            assertEquals(10, next.countdownSeconds());
            t.run(bob, "/nc game leave");
            // Falling back to one player, below the minimum, cancels the countdown and returns the
            // arena to WAITING.
            t.run(alex, "/nc game leave");
            assertEquals(GameState.WAITING, next.state());
            assertEquals("EvlaRia » Not enough players, the countdown stopped.", steve.received().getLast());
            // The start subcommand is hidden from non-operators; once Steve is op it starts the
            // round even with one player.
            assertTrue(t.run(steve, "/nc game start").startsWith("Unknown or incomplete command"));
            steve.setOp(true);
            assertEquals("EvlaRia » The round starts now.", t.run(steve, "/nc game start"));
            assertEquals(GameState.RUNNING, next.state());
        }
    }

    @Test
    void aRoundHandsOutKitsEliminatesAnnouncesAndResets() throws Exception {
        // A one-second ending phase lets the cleanup after the round be reached quickly.
        try (TestServer t = new TestServer("games:\n  ending-seconds: 1\n", Map.of())) {
            List<GameEndEvent> ends = new ArrayList<>();
            // Collects every GameEndEvent fired during the round so its winners and participants
            // can be checked.
            t.server.getPluginManager().registerEvents(new Listener() {
                @EventHandler
                public void onEnd(GameEndEvent e) {
                    ends.add(e);
                }
            }, t.core);
            t.registerGame(null, 2, 2, false);
            Player steve = t.join("Steve", null);
            Player alex = t.join("Alex", null);
            // Bread in slot 3 must be back in place after the round.
            alex.getInventory().setItem(3, new ItemStack(Material.BREAD));
            t.run(steve, "/nc game join tg");
            Arena arena = arenaOf(t, steve);
            World world = arena.world();
            t.run(alex, "/nc game join tg");
            alex.teleport(new Location(world, 0, 10, 0));
            // Lethal damage before the round starts leaves Alex at full health, moved to y 65
            // rather than left at y 10.
            assertFalse(t.server.damage(alex, null, 20));
            assertEquals(65.0, alex.getLocation().getY());
            assertEquals(20.0, alex.getHealth());
            // forceStart returns true when it starts the round.
            assertTrue(arena.forceStart());

            // Once running, players are in survival with the kit's stone sword in slot 0.
            assertEquals(List.of(GameMode.SURVIVAL, Material.STONE_SWORD),
                    List.of(steve.getGameMode(), steve.getInventory().getItem(0).getType()));
            // During the round a player hit and a block break are both checked, then a lethal hit
            // eliminates Alex into spectator mode and leaves Steve as the only winner.
            assertFalse(t.server.damage(alex, steve, 5));
            assertFalse(t.server.breakBlock(steve));
            assertFalse(t.server.damage(alex, null, 20));
            assertEquals(GameMode.SPECTATOR, alex.getGameMode());
            assertEquals("EvlaRia » Winners: Steve", steve.received().getLast());
            // Exactly one GameEndEvent fires; its participants map each player's UUID to the name.
            assertEquals(1, ends.size());
            assertTrue(ends.getFirst().won(steve.getUniqueId()) && !ends.getFirst().won(alex.getUniqueId()));
            assertEquals(Map.of(steve.getUniqueId(), "Steve", alex.getUniqueId(), "Alex"), ends.getFirst().participants());

            // After the ending phase the arena is removed, left in RESET, Alex is back in the main
            // world in survival with his bread restored, and the arena world is unloaded.
            t.tickUntil(() -> t.core.games().arenas().isEmpty());
            assertEquals(GameState.RESET, arena.state());
            assertEquals(List.of(GameMode.SURVIVAL, "world", Material.BREAD), List.of(alex.getGameMode(),
                    alex.getWorld().getName(), alex.getInventory().getItem(3).getType()));
            assertEquals(null, t.server.getWorld("nc_arena_tg-1"));
            // The arena world folder is deleted some ticks later, so this polls for it to
            // disappear.
            t.tickUntil(() -> !Files.exists(world.getWorldFolder().toPath()));
        }
    }

    @Test
    void leavingRestoresAndTheLastOneOutEndsTheRound() throws Exception {
        // return-server lobby makes the plugin send leaving players to that server through the
        // proxy.
        try (TestServer t = new TestServer("games:\n  return-server: lobby\n", Map.of())) {
            t.registerGame(null, 2, 4, true);
            Player steve = t.join("Steve", null);
            Player alex = t.join("Alex", null);
            Player bob = t.join("Bob", null);
            for (Player p : List.of(steve, alex, bob)) {
                t.run(p, "/nc game join tg");
            }
            Arena arena = arenaOf(t, steve);
            assertEquals("EvlaRia » You left the game.", t.run(steve, "/nc game leave"));
            // Leaving returns Steve to the main world at y 64 straight away.
            assertEquals(List.of("world", 64.0), List.of(steve.getWorld().getName(), steve.getLocation().getY()));
            t.ticks(20);
            // The proxy connect message is sent later, so it is checked after 20 ticks.
            assertEquals("<- BungeeCord: Connect lobby", steve.received().getLast());

            arena.forceStart();
            // Teleporting out of the arena world removes Alex from the arena and restores survival
            // mode.
            alex.teleport(t.server.getWorlds().getFirst().getSpawnLocation());
            assertFalse(arena.contains(alex));
            assertEquals(GameMode.SURVIVAL, alex.getGameMode());
            // Bob quitting leaves the arena without players, so the round moves to ENDING at once.
            t.server.quit(bob);
            assertEquals(GameState.ENDING, arena.state());
            assertFalse(arena.contains(bob));
        }
    }
}
