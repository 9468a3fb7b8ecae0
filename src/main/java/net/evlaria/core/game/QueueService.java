package net.evlaria.core.game;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.evlaria.core.config.CoreConfig;
import net.evlaria.core.db.Database;

import org.bukkit.entity.Player;

/**
 * Per-type FIFO queues. On a game host, players are placed into arenas as soon as a slot is
 * joinable, and a new arena is created when none has room. Otherwise a game server running the
 * type is picked from the database, the queue entry is stored there and the player is sent to
 * that server.
 */
public final class QueueService {

    /** Outcome of a {@link QueueService#join(Player, String)} call. */
    public enum Result {

        /** Placed into an arena. */
        JOINED,

        /** Queued on this host, waiting for a free slot. */
        QUEUED,

        /** Queued elsewhere; the player is being sent to the target server. */
        SENDING,

        ALREADY_IN_GAME,

        UNKNOWN_TYPE,

        NO_SERVER,

        FAILED
    }

    private final GameManager manager;

    /** Queued player ids per type, oldest first. */
    private final Map<String, Deque<UUID>> queues = new LinkedHashMap<>();

    /** Types with an arena creation in flight (at most one each). */
    private final Set<String> creating = new HashSet<>();

    /** Types waiting for another processing pass. Together with {@link #processing}, a nested
        {@link #process(String)} call is deferred into the running loop instead of recursing. */
    private final Set<String> dirty = new LinkedHashSet<>();

    private boolean processing;

    QueueService(GameManager manager) {
        this.manager = manager;
    }

    /** Joins the queue for {@code typeId}, routing to a game server when this host does not run games. */
    public CompletableFuture<Result> join(Player player, String typeId) {
        if (manager.arenaOf(player).isPresent()) {
            manager.messages().send(player, "core.game.already-in-game");
            return CompletableFuture.completedFuture(Result.ALREADY_IN_GAME);
        }
        if (!manager.hostsGames()) {
            return joinRemote(player, typeId);
        }
        Optional<GameType> type = manager.type(typeId);
        if (type.isEmpty()) {
            manager.messages().send(player, "core.game.unknown-type", Placeholder.unparsed("id", typeId));
            return CompletableFuture.completedFuture(Result.UNKNOWN_TYPE);
        }
        // A player is in at most one queue; joining a new type first removes them from the old
        // one.
        remove(player.getUniqueId());
        queues.computeIfAbsent(typeId, k -> new ArrayDeque<>()).addLast(player.getUniqueId());
        // Processing may place the player at once, so the arena is checked again right after.
        process(typeId);
        if (manager.arenaOf(player).isPresent()) {
            return CompletableFuture.completedFuture(Result.JOINED);
        }
        // A failed join has already polled the player from the queue, so they are not left waiting.
        if (queuedFor(player).isEmpty()) {
            manager.messages().send(player, "core.game.error");
            return CompletableFuture.completedFuture(Result.FAILED);
        }
        manager.messages().send(player, "core.game.queued", Placeholder.component("name", type.get().displayName()));
        return CompletableFuture.completedFuture(Result.QUEUED);
    }

    /** Leaves any queue the player is in; returns whether they were queued. */
    public boolean leave(Player player) {
        return remove(player.getUniqueId());
    }

    /** The type id the player is queued for on this host, if any. */
    public Optional<String> queuedFor(Player player) {
        UUID id = player.getUniqueId();
        for (Map.Entry<String, Deque<UUID>> e : queues.entrySet()) {
            if (e.getValue().contains(id)) {
                return Optional.of(e.getKey());
            }
        }
        return Optional.empty();
    }

    /** Queue depth for a type. */
    public int size(String typeId) {
        Deque<UUID> q = queues.get(typeId);
        return q == null ? 0 : q.size();
    }

    boolean remove(UUID player) {
        boolean removed = false;
        for (Deque<UUID> q : queues.values()) {
            // Walks every queue, not stopping at the first hit, so a stray duplicate entry is
            // removed too.
            removed |= q.remove(player);
        }
        return removed;
    }

    void dropType(String typeId) {
        queues.remove(typeId);
        creating.remove(typeId);
    }

    void process(String typeId) {
        // A call made while processing is running only marks the type; the outer loop picks it up,
        // so there is no recursion.
        dirty.add(typeId);
        if (processing) {
            return;
        }
        processing = true;
        try {
            while (!dirty.isEmpty()) {
                String next = dirty.iterator().next();
                dirty.remove(next);
                processOnce(next);
            }
        } finally {
            processing = false;
        }
    }

    private void processOnce(String typeId) {
        Deque<UUID> q = queues.get(typeId);
        Optional<GameType> type = manager.type(typeId);
        if (q == null || type.isEmpty()) {
            return;
        }
        while (!q.isEmpty()) {
            UUID next = q.peekFirst();
            Player player = manager.plugin().getServer().getPlayer(next);
            // Offline players and players already in an arena are dropped from the front of the
            // queue.
            if (player == null || manager.arenaOf(player).isPresent()) {
                q.pollFirst();
                continue;
            }
            Optional<Arena> target = Matchmaker.pick(manager.arenas(type.get()));
            if (target.isPresent()) {
                // Polled before joining, so a failed join removes the player from the queue
                // without retrying.
                q.pollFirst();
                Arena arena = target.get();
                if (arena.join(player) && manager.arenaOf(player).isPresent()) {
                    manager.messages().send(player, "core.game.joined",
                            Placeholder.component("name", type.get().displayName()),
                            Placeholder.unparsed("arena", arena.id()));
                }
                continue;
            }
            // No joinable slot: create one, unless already creating or full.
            if (creating.contains(typeId)
                    || manager.arenas().size() + manager.pendingArenas()
                            >= manager.config().games().maxArenas()) {
                return;
            }
            creating.add(typeId);
            manager.createArena(type.get()).whenComplete((created, error) -> {
                // The in-flight mark is cleared first so the process(...) call below may start
                // another creation.
                creating.remove(typeId);
                if (error != null) {
                    manager.plugin().getLogger().log(Level.SEVERE,
                            "Could not create an arena for " + typeId, error);
                    // If a creation fails, the whole queue for that type is cleared and every
                    // player still online is told.
                    failQueue(typeId);
                    return;
                }
                process(typeId);
            });
            return;
        }
    }

    private void failQueue(String typeId) {
        Deque<UUID> q = queues.remove(typeId);
        if (q == null) {
            return;
        }
        for (UUID id : q) {
            Player p = manager.plugin().getServer().getPlayer(id);
            if (p != null) {
                manager.messages().send(p, "core.game.error");
            }
        }
    }

    private CompletableFuture<Result> joinRemote(Player player, String typeId) {
        Optional<Database> db = manager.database();
        CompletableFuture<Result> result = new CompletableFuture<>();
        if (db.isEmpty()) {
            manager.messages().send(player, "core.game.error");
            result.complete(Result.FAILED);
            return result;
        }
        CoreConfig config = manager.config();
        UUID uuid = player.getUniqueId();
        Instant now = Instant.now();
        // Servers whose last heartbeat is older than the stale window are ignored; this server's
        // own id is passed in as well.
        Instant freshAfter = now.minus(config.games().serverStaleAfter());
        String self = config.serverId();
        // Falls back to the raw id as the name when this host does not know the type.
        Component name = manager.type(typeId).map(GameType::displayName).orElse(Component.text(typeId));
        db.get().query(c -> {
            // The server pick and the enqueue run in the same query callback, so an entry is
            // stored only when a server was found.
            Optional<String> server = GameTables.pickServer(c, typeId, freshAfter, self);
            if (server.isPresent()) {
                GameTables.enqueue(c, uuid, typeId, server.get(), now);
            }
            return server;
        }).whenComplete((server, error) -> manager.runOnMain(() -> {
            Player online = manager.plugin().getServer().getPlayer(uuid);
            if (error != null) {
                manager.plugin().getLogger().log(Level.WARNING, "Could not queue " + uuid + " for " + typeId, error);
                if (online != null) {
                    manager.messages().send(online, "core.game.error");
                }
                result.complete(Result.FAILED);
                return;
            }
            if (server.isEmpty()) {
                if (online != null) {
                    manager.messages().send(online, "core.game.no-server", Placeholder.component("name", name));
                }
                result.complete(Result.NO_SERVER);
                return;
            }
            // The entry is already stored, but a player who has gone offline cannot be sent, so
            // the call reports FAILED.
            if (online == null) {
                result.complete(Result.FAILED);
                return;
            }
            manager.messages().send(online, "core.game.sending",
                    Placeholder.unparsed("server", server.get()),
                    Placeholder.component("name", name));
            manager.messenger().connect(online, server.get());
            result.complete(Result.SENDING);
        }));
        return result;
    }
}
