package net.evlaria.core.game;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;

/**
 * The simulation of one match, attached to an {@link Arena}.
 *
 * <p>An instance is created by {@link GameType#factory()} when the arena is set up, before any
 * player is admitted. Every hook has a default, so a game overrides only what it needs.</p>
 */
public abstract class Game {

    private final Arena arena;

    protected Game(Arena arena) {
        this.arena = Objects.requireNonNull(arena, "arena");
    }

    /** The arena this instance is attached to. */
    public final Arena arena() { return arena; }

    // --- setup ---------------------------------------------------------------------------------

    /**
     * Called once after the game is created, before any player is admitted.
     */
    public void onSetup(World world) {}

    /**
     * Where {@code player} is placed on joining, on elimination and when rescued or respawned.
     * Default: the map's spawn.
     */
    public Location spawnLocation(Player player) {
        // spawnLocation is also used for falling-player rescues and for deaths outside a round, so
        // an override applies in all of these places.
        return arena.map().spawn(arena.world());
    }

    // --- membership ----------------------------------------------------------------------------

    /** Called after {@code player} has been admitted and teleported. Default: nothing. */
    public void onPlayerJoin(Player player) {}

    /**
     * Called after {@code player} has left and been restored to their prior state.
     *
     * @see Arena#leave
     */
    public void onPlayerLeave(Player player) {}

    /**
     * The kit for {@code player} at round start, or {@code null} to leave them empty-handed.
     *
     * <p>Default: the first kit declared on {@link GameType#kits()}, or nothing.</p>
     */
    public Kit kitFor(Player player) {
        List<Kit> kits = arena.type().kits();
        // Returning null tells Arena to hand out no kit at all for this player.
        return kits.isEmpty() ? null : kits.getFirst();
    }

    // --- rounds --------------------------------------------------------------------------------

    /** Called when the round begins, after kits have been handed out. */
    public void onStart() {}

    /**
     * Called every tick while {@link GameState#RUNNING}. {@code tick} counts from zero at round
     * start.
     */
    public void onTick(long tick) {}

    /**
     * Called when {@code player} dies to {@code cause} while the round is running.
     * Default: the player is eliminated.
     */
    public void onPlayerDeath(Player player, EntityDamageEvent cause) {
        // The default hook ends nobody's round; the game has to call Arena.end itself once it
        // decides the round is over.
        arena.eliminate(player);
    }

    /**
     * Called at the end of the round.
     *
     * @param winners participant ids; empty for a draw or a mutual wipe-out
     */
    public void onEnd(List<UUID> winners) {}

    /** Called at teardown, after everybody has been restored. Default: nothing. */
    public void onReset() {}

    // --- block access --------------------------------------------------------------------------

    /**
     * Called when {@code player} breaks a block. By default the event is cancelled.
     */
    public void onBlockBreak(Player player, BlockBreakEvent event) {
        // Blocks in arena worlds stay unchanged unless a game overrides this hook and lets the
        // event through.
        event.setCancelled(true);
    }

    /**
     * Called when {@code player} places a block. By default the event is cancelled.
     */
    public void onBlockPlace(Player player, BlockPlaceEvent event) {
        event.setCancelled(true);
    }
}
