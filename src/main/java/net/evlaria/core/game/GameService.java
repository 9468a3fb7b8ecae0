package net.evlaria.core.game;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * The minigame API — register game types, run arenas, queue players. The manager is the
 * implementation; plugin code programs against this interface.
 */
public interface GameService {

    /** Makes a game type playable. */
    void register(GameType type);

    /** Unregisters a game type, closing its arenas. {@code false} if it was not there. */
    boolean unregister(String typeId);

    /** Unregisters every game type {@code owner} supplied (call from plugin disable). */
    int unregisterAll(Plugin owner);

    /** The registered types, in registration order. */
    List<GameType> types();

    /**
     * Empty when no type with that id is registered.
     */
    Optional<GameType> type(String typeId);

    /** Whether this server hosts games (by configuration, server kind and database availability). */
    boolean hostsGames();

    /** Every arena on this server. */
    List<Arena> arenas();

    /**
     * Arenas whose type is this very instance, in creation order.
     */
    List<Arena> arenas(GameType type);

    /**
     * Looked up by the id the arena was given at creation.
     */
    Optional<Arena> arena(String arenaId);

    /**
     * Empty when the player is in no arena, even if they are queued.
     */
    Optional<Arena> arenaOf(Player player);

    /**
     * Opens a fresh arena of a type on its default template. The map loads asynchronously.
     * The future fails if the world cannot be loaded, the type disappears meanwhile, or the
     * arena fails to set up.
     */
    CompletableFuture<Arena> createArena(GameType type);

    /** Leaves whatever the player is in: an arena, or the queue. */
    boolean leave(Player player);

    /** Players in a type's queue plus the players and spectators of its arenas. */
    int playerCount(String typeId);

    /** Opens the game menu for a player. */
    void openMenu(Player player);

    /** The join queue. */
    QueueService queue();
}
