package net.evlaria.core.game;

import java.util.concurrent.CompletableFuture;

import org.bukkit.World;

/**
 * Supplies the {@link World}s that arenas run in, and tears them down again.
 */
public interface ArenaWorlds {

    /** The product of {@link #create}: the new world and the map it was built with. */
    record Loaded(World world, MapInfo map) {}

    /**
     * Produces a world to run an arena in.
     *
     * @param key     identifies the world to create
     * @param mapName requested map
     * @return the loaded world and its map
     */
    CompletableFuture<Loaded> create(String key, String mapName);

    /**
     * Unloads a world from {@link #create} and deletes it from disk: at once when {@code sync} is
     * set (as on shutdown), otherwise in the background.
     */
    void destroy(World world, boolean sync);

    /**
     * Removes leftovers from a previous run. Default: nothing to do.
     */
    default void cleanupStale() {}

    /** Shuts down any machinery this provider owns (thread pools, caches). Default: nothing. */
    default void close() {}
}
