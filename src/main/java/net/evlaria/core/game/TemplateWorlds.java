/*
 * Creates and removes the worlds behind arenas. create copies a template folder on a single daemon
 * worker thread, reads its MapInfo there, and then loads the world on the server's main thread
 * through the scheduler. destroy unloads on the caller's thread and deletes the folder either at
 * once or on the worker. cleanupStale removes prefixed folders of worlds that are not loaded, and
 * close waits for queued deletions.
 */
package net.evlaria.core.game;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.plugin.Plugin;

/**
 * Arena worlds copied from map templates: {@code <maps>/<template>/} is copied into the server's
 * world container under the arena's world name on a worker thread, then loaded on the main thread
 * with a generator that leaves everything outside the copied map empty.
 */
public final class TemplateWorlds implements ArenaWorlds {

    /** The prefix of every arena world's name, see GameManager.createArena. */
    private static final String PREFIX = "nc_arena_";

    private final Plugin plugin;
    private final Path maps;
    /**
     * One thread, so copies and deletions run in submission order and never overlap; as a daemon
     * thread it does not hold the JVM open.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "EvlaRia-Worlds");
        t.setDaemon(true);
        return t;
    });

    public TemplateWorlds(Plugin plugin, Path mapsFolder) {
        this.plugin = plugin;
        this.maps = mapsFolder;
    }

    @Override
    public CompletableFuture<Loaded> create(String key, String template) {
        // The key is both the world name and its folder name, which is what createWorld(key)
        // loads.
        Path target = container().resolve(key);
        return CompletableFuture.supplyAsync(() -> {
            // A null template copies nothing and gives an empty MapInfo.
            if (template == null) {
                return MapInfo.empty(null);
            }
            Path source = maps.resolve(template);
            try {
                if (!Files.isDirectory(source)) {
                    // Raised as an IOException so a missing template fails the future the same way
                    // a failed copy does.
                    throw new NoSuchFileException(source.toString(), null, "no such map template");
                }
                copy(source, target);
                return MapInfo.read(template, target);
            } catch (IOException e) {
                // The future then fails with the IOException as its cause.
                throw new CompletionException(e);
            }
        }, worker).thenApplyAsync(map -> new Loaded(plugin.getServer().createWorld(
                new WorldCreator(key).generator(new ChunkGenerator() { })), map),
                r -> plugin.getServer().getScheduler().runTask(plugin, r));
    }

    @Override
    public void destroy(World world, boolean sync) {
        Path folder = world.getWorldFolder().toPath();
        // Unloaded without saving before the folder is deleted.
        plugin.getServer().unloadWorld(world, false);
        // With sync the folder is gone when destroy returns; otherwise deletion waits behind any
        // earlier work on the worker.
        if (sync) {
            delete(folder);
        } else {
            worker.execute(() -> delete(folder));
        }
    }

    /** Deletes the arena world folders that a previous run left behind. */
    @Override
    public void cleanupStale() {
        try (Stream<Path> folders = Files.list(container())) {
            for (Path p : folders.filter(p -> p.getFileName().toString().startsWith(PREFIX)).toList()) {
                // A loaded world with the prefix is kept; only folders of unloaded worlds are
                // deleted.
                if (plugin.getServer().getWorld(p.getFileName().toString()) == null) {
                    delete(p);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stops the worker once the deletions queued on it are done. */
    @Override
    public void close() {
        worker.shutdown();
        try {
            // Waits at most 30 seconds; anything still queued after that is not awaited.
            worker.awaitTermination(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
        }
    }

    private Path container() {
        return plugin.getServer().getWorldContainer().toPath();
    }

    private static void copy(Path source, Path target) throws IOException {
        try (Stream<Path> files = Files.walk(source)) {
            for (Path p : files.toList()) {
                // Files.walk yields source itself first, whose relative path is empty, so target
                // is created before anything inside it.
                Path to = target.resolve(source.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    // Files.copy without options fails if the file already exists at the target.
                    Files.copy(p, to);
                }
            }
        }
    }

    private void delete(Path folder) {
        try (Stream<Path> files = Files.walk(folder)) {
            // Reverse order puts children before their parent, so each directory is empty when
            // deleted.
            for (Path p : files.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(p);
            }
        } catch (NoSuchFileException ignored) {
            // Already gone.
        } catch (IOException e) {
            // Logged rather than thrown, so a failed deletion never fails destroy or cleanupStale.
            plugin.getLogger().warning("Could not delete " + folder + ": " + e);
        }
    }
}
