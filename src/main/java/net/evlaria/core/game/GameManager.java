package net.evlaria.core.game;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Supplier;
import java.util.logging.Level;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.evlaria.core.config.CoreConfig;
import net.evlaria.core.db.Database;
import net.evlaria.core.i18n.Messages;
import net.evlaria.core.messaging.ProxyMessenger;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Scoreboard;

/**
 * The game runtime: registered {@link GameType}s, the arenas hosted on this server and
 * the {@link QueueService} feeding them, plus the cross-network parts — publishing what this
 * server can play, building the {@link GameMenu} out of that, and picking up queue entries
 * left for players who arrive here.
 */
public final class GameManager implements GameService {

    private final Plugin plugin;
    private final Supplier<CoreConfig> config;
    private final Supplier<Messages> messages;
    private final Supplier<Optional<Database>> database;
    private final Supplier<ProxyMessenger> messenger;
    private final ArenaWorlds worlds;

    private final Map<String, GameType> types = new LinkedHashMap<>();
    private final Map<String, Arena> arenas = new LinkedHashMap<>();
    private final Map<String, Integer> sequence = new LinkedHashMap<>();
    private final QueueService queue;
    private final GameMenu menu;

    /** Arena worlds still loading (async). */
    private int pending;
    private long created;
    private BukkitTask ticker;

    public GameManager(Plugin plugin, Supplier<CoreConfig> config, Supplier<Messages> messages,
                       Supplier<Optional<Database>> database, Supplier<ProxyMessenger> messenger,
                       ArenaWorlds worlds) {
        this.plugin = plugin;
        this.config = config;
        this.messages = messages;
        this.database = database;
        this.messenger = messenger;
        this.worlds = worlds;
        this.queue = new QueueService(this);
        this.menu = new GameMenu(this);
    }

    public void enable() {
        // A second enable cancels the earlier ticker, so arenas are never ticked twice per server
        // tick.
        if (ticker != null) ticker.cancel();
        // Starts after one tick and repeats every tick; all arena logic runs on the main thread.
        ticker = plugin.getServer().getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
        // Drop arena worlds left over from a previous run.
        try {
            worlds.cleanupStale();
        } catch (RuntimeException | LinkageError e) {
            plugin.getLogger().warning("Could not clean up old arena worlds: " + e);
        }
    }

    public void disable() {
        if (ticker != null) ticker.cancel();
        ticker = null;
        // A copy, since closing an arena calls back into arenaClosed, which removes it from the
        // map.
        for (Arena a : List.copyOf(arenas.values())) {
            try {
                closeNow(a);
            } catch (RuntimeException e) {
                plugin.getLogger().log(Level.WARNING, "Could not close arena " + a.id(), e);
            }
        }
        // Closed only after every arena has been torn down, so their world deletions still have
        // somewhere to go.
        worlds.close();
    }

    /** Tears an arena down immediately, for shutdown. */
    private void closeNow(Arena a) {
        a.closeForShutdown();
    }

    /** Ticks every arena once; runs every server tick. */
    void tick() {
        // A copy: a buggy arena stopping itself must not modify the map we iterate.
        for (Arena a : List.copyOf(arenas.values())) {
            try {
                a.tick();
            } catch (RuntimeException e) {
                // One arena blowing up must not cost every arena on the server their tick.
                plugin.getLogger().log(Level.SEVERE,
                        "Arena " + a.id() + " failed to tick; stopping it", e);
                // Stopping the failed arena keeps it from throwing again on every following tick.
                a.stop();
            }
        }
    }

    // -- registry ------------------------------------------------------------------

    @Override
    public void register(GameType type) {
        // Duplicate ids are refused rather than replaced, so a second plugin cannot silently take
        // over a type's arenas and queue.
        if (types.containsKey(type.id()))
            throw new IllegalArgumentException("Game type " + type.id() + " is already registered");
        types.put(type.id(), type);
        plugin.getLogger().info("Registered game type " + type);
    }

    @Override
    public boolean unregister(String typeId) {
        GameType type = types.remove(typeId);
        if (type == null) return false;
        // Its arenas and its queue go with it.
        for (Arena a : List.copyOf(arenas.values())) {
            // Compared by identity: only arenas of this exact registered instance are stopped.
            if (a.type() == type) a.stop();
        }
        // Waiting players of the type are dropped, since no arena of it can be created any more.
        queue.dropType(typeId);
        return true;
    }

    @Override
    public int unregisterAll(Plugin owner) {
        int n = 0;
        for (GameType t : List.copyOf(types.values())) {
            // Each type is unregistered through the normal path, so its arenas and queue go with
            // it; the count includes only types actually removed.
            if (t.owner().equals(owner) && unregister(t.id())) n++;
        }
        return n;
    }

    @Override
    public List<GameType> types() {
        return List.copyOf(types.values());
    }

    @Override
    public Optional<GameType> type(String typeId) {
        return Optional.ofNullable(types.get(typeId));
    }

    @Override
    public boolean hostsGames() {
        CoreConfig c = config.get();
        // Re-evaluated on each call, so a config reload or a database coming or going changes the
        // answer immediately.
        return c.games().hostsGames(c.serverKind(), database.get().isPresent());
    }

    // -- arenas --------------------------------------------------------------------

    @Override
    public List<Arena> arenas() {
        return List.copyOf(arenas.values());
    }

    @Override
    public List<Arena> arenas(GameType type) {
        List<Arena> out = new ArrayList<>();
        // Matched by identity, like unregister; a same-id type from another registration does not
        // count.
        for (Arena a : arenas.values()) if (a.type() == type) out.add(a);
        return out;
    }

    @Override
    public Optional<Arena> arena(String arenaId) {
        return Optional.ofNullable(arenas.get(arenaId));
    }

    @Override
    public Optional<Arena> arenaOf(Player player) {
        // A linear scan over all arenas; the first one containing the player wins.
        for (Arena a : arenas.values()) if (a.contains(player)) return Optional.of(a);
        return Optional.empty();
    }

    @Override
    public CompletableFuture<Arena> createArena(GameType type) {
        return createArena(type, type.mapTemplate());
    }

    /** {@link #createArena(GameType)} with an explicit template. */
    public CompletableFuture<Arena> createArena(GameType type, String template) {
        // A per-type counter keeps arena ids unique for this server's lifetime.
        int n = sequence.merge(type.id(), 1, Integer::sum);
        // For example, the third arena of type "duels" gets id "duels-3" and world
        // "nc_arena_duels-3".
        String id = type.id() + '-' + n;
        String worldName = "nc_arena_" + id;
        CoreConfig.GameSettings g = config.get().games();
        // A positive per-type value overrides the configured default; zero or negative falls back
        // to it.
        int countdown = type.countdownSeconds() > 0 ? type.countdownSeconds() : g.countdownSeconds();
        int full = type.fullCountdownSeconds() > 0 ? type.fullCountdownSeconds() : g.fullCountdownSeconds();

        // Counted before the load starts and released in handle, which runs on both success and
        // failure.
        pending++;
        return worlds.create(worldName, template).handle((loaded, error) -> {
            pending--;
            // A world that fails to load fails the future.
            if (error != null) throw new CompletionException(error);
            // Checked by id after the async load, because the type may have been unregistered in
            // the meantime.
            if (!types.containsKey(type.id())) {
                // The type went away while the world was loading.
                worlds.destroy(loaded.world(), false);
                throw new CompletionException(
                        new IllegalStateException("Game type " + type.id() + " was removed"));
            }
            Scoreboard board = plugin.getServer().getScoreboardManager().getNewScoreboard();
            Arena arena = new Arena(this, id, type, loaded.world(), loaded.map(),
                    countdown, full, g.endingSeconds(), board, created++);
            // Registered before setup so that a failing setup can stop the arena through the
            // normal close path.
            arenas.put(id, arena);
            try {
                arena.setup();
            } catch (RuntimeException e) {
                plugin.getLogger().log(Level.SEVERE,
                        "Game " + type.id() + " failed to set up arena " + id, e);
                // Stopping it removes the arena again and deletes its world before the future
                // fails.
                arena.stop();
                throw new CompletionException(e);
            }
            plugin.getLogger().info("Arena " + id + " ready (world " + loaded.world().getName() + ")");
            return arena;
        });
    }

    // -- queue ---------------------------------------------------------------------

    @Override
    public QueueService queue() {
        return queue;
    }

    @Override
    public boolean leave(Player player) {
        Optional<Arena> arena = arenaOf(player);
        if (arena.isPresent()) {
            arena.get().leave(player, Arena.LeaveReason.LEFT);
            return true;
        }
        // Only when the player is in no arena; the return says whether they were in either.
        return queue.leave(player);
    }

    // -- menu & status -------------------------------------------------------------

    @Override
    public int playerCount(String typeId) {
        int n = queue.size(typeId);
        for (Arena a : arenas.values())
            if (a.type().id().equals(typeId)) n += a.playerCount() + a.spectators().size();
        return n;
    }

    @Override
    public void openMenu(Player player) {
        menu.open(player);
    }

    // -- internals shared with the menu, the arenas and the commands ----------------

    Plugin plugin() { return plugin; }

    CoreConfig config() { return config.get(); }

    Messages messages() { return messages.get(); }

    Optional<Database> database() { return database.get(); }

    ProxyMessenger messenger() { return messenger.get(); }

    GameMenu menu() { return menu; }

    /** Arena worlds still loading. */
    int pendingArenas() { return pending; }

    void runOnMain(Runnable r) {
        // No task can be scheduled once the plugin is disabled, so the work is silently dropped
        // then.
        if (plugin.isEnabled()) plugin.getServer().getScheduler().runTask(plugin, r);
    }

    Scoreboard mainScoreboard() {
        return plugin.getServer().getScoreboardManager().getMainScoreboard();
    }

    Location fallbackLocation() {
        // The first loaded world is taken as the main one; this throws if no world is loaded.
        return plugin.getServer().getWorlds().getFirst().getSpawnLocation();
    }

    // -- callbacks from arenas -------------------------------------------------------

    /** An arena changed state or freed a slot: refill it from the queue. */
    void arenaChanged(Arena arena) {
        // A closed or mid-round arena cannot take queued players, so the queue is left alone.
        if (!arena.closed() && arena.joinable()) queue.process(arena.type().id());
    }

    void arenaClosed(Arena arena, boolean sync) {
        // Removed first, so the arena is gone from lookups even if deleting its world fails.
        arenas.remove(arena.id());
        try {
            worlds.destroy(arena.world(), sync);
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.WARNING, "Could not delete the world of arena " + arena.id(), e);
        }
        plugin.getLogger().info("Arena " + arena.id() + " closed");
        // Other arenas of its type may take waiting players; not processed on a sync close.
        if (!sync && types.containsKey(arena.type().id())) queue.process(arena.type().id());
    }

    // -- internals: after an arena lets a player go -----------------------------------

    void afterLeave(Arena arena, Player player, Arena.LeaveReason reason) {
        // The freed slot is offered to the queue before the leaving player is sent anywhere.
        if (arena.joinable()) queue.process(arena.type().id());
        // Only players who left or were released at reset go to the return server.
        if (reason != Arena.LeaveReason.LEFT && reason != Arena.LeaveReason.RESET) return;
        CoreConfig c = config.get();
        String target = c.games().returnServer();
        // No transfer when no return server is set, when it is this server, or while shutting
        // down.
        if (target.isEmpty() || target.equals(c.serverId()) || !plugin.isEnabled()) return;
        UUID uuid = player.getUniqueId();
        // A one-second delay before the transfer.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            Player p = plugin.getServer().getPlayer(uuid);
            // A player who has already joined another arena during the delay stays here.
            if (p == null || arenaOf(p).isPresent()) return;
            messages.get().send(p, "core.game.returning", Placeholder.unparsed("server", target));
            messenger.get().connect(p, target);
        }, Lifecycle.TICKS_PER_SECOND);
    }

    // -- internals: the cross-server queue --------------------------------------------

    /** Picks up a queue entry left for the player, and joins it to the game it asked for. */
    void pickUpNetworkQueue(Player player) {
        if (!hostsGames()) return;
        Optional<Database> db = database.get();
        if (db.isEmpty()) return;
        UUID uuid = player.getUniqueId();
        CoreConfig c = config.get();
        // Entries older than the queue TTL are ignored.
        Instant notBefore = Instant.now().minus(c.games().queueTtl());
        db.get().query(conn -> GameTables.take(conn, uuid, c.serverId(), notBefore))
                .whenComplete((entry, error) -> {
                    if (error != null) {
                        plugin.getLogger().log(Level.WARNING, "Could not read nc_queue for " + uuid, error);
                        return;
                    }
                    if (entry.isEmpty()) return;
                    // The database callback may run off the main thread, so Bukkit calls are moved
                    // onto it.
                    runOnMain(() -> {
                        Player p = plugin.getServer().getPlayer(uuid);
                        if (p == null) return; // gone already — the entry is consumed either way
                        if (type(entry.get().gameType()).isEmpty()) {
                            messages.get().send(p, "core.game.unknown-type",
                                    Placeholder.unparsed("id", entry.get().gameType()));
                            return;
                        }
                        queue.join(p, entry.get().gameType());
                    });
                });
    }

    /** Our own rows of {@code nc_game_status}, from this very JVM. */
    List<GameTables.TypeStatus> localStatus() {
        List<GameTables.TypeStatus> out = new ArrayList<>();
        for (GameType t : types.values()) {
            out.add(new GameTables.TypeStatus(t.id(), t.plainName(), t.icon().getKey().toString(),
                    playerCount(t.id()), arenas(t).size()));
        }
        return out;
    }

    /**
     * Writes our rows to {@code nc_game_status} and purges queue entries older than twice
     * the queue TTL.
     */
    public CompletableFuture<Void> publishStatus(Database db) {
        CoreConfig c = config.get();
        // A server that does not host games publishes an empty list, which clears its old rows.
        List<GameTables.TypeStatus> status = hostsGames() ? localStatus() : List.of();
        Instant now = Instant.now();
        // Twice the TTL, so entries are kept well past the point where take would still accept
        // them.
        Instant purgeBefore = now.minus(c.games().queueTtl()).minus(c.games().queueTtl());
        return db.execute(conn -> {
            GameTables.writeStatus(conn, c.serverId(), status, now);
            GameTables.purgeQueue(conn, purgeBefore);
            return null;
        });
    }

    /** The game types the network's servers report in fresh status rows, summed per type. */
    CompletableFuture<List<GameTables.TypeStatus>> remoteStatus() {
        Optional<Database> db = database.get();
        if (db.isEmpty()) return CompletableFuture.completedFuture(List.of());
        // Status rows older than serverStaleAfter are treated as belonging to servers that have
        // gone.
        Instant freshAfter = Instant.now().minus(config.get().games().serverStaleAfter());
        return db.get().query(conn -> GameTables.readStatus(conn, freshAfter));
    }
}
