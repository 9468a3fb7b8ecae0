/*
 * Arena binds one game type to a single world and map, tracks who is playing or spectating, and
 * drives a Lifecycle whose listener forwards state changes and countdown ticks back into
 * onTransition and onCountdown. setup must run before join, because joining, rescuing and
 * respawning all ask the Game for a spawn location. Each state change is handled here: entering
 * RUNNING balances teams and hands out kits, ENDING fires the end event and announces winners, and
 * RESET closes the arena. Closing restores every online participant from the snapshot taken on
 * join. Calls into the Game go through safely, so an exception in a hook is logged instead of
 * escaping. The closed, stopping and syncClose flags coordinate stopping, shutdown and teardown.
 */
package net.evlaria.core.game;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.evlaria.core.game.event.GameEndEvent;
import net.evlaria.core.game.event.GameStateChangeEvent;
import net.evlaria.core.i18n.Messages;

import org.bukkit.GameMode;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * A live instance of a {@link GameType}: one {@link World}, one {@link MapInfo}, one
 * participant set, one {@link Lifecycle}, one {@link Game} and one {@link Sidebar}.
 */
public final class Arena implements Matchmaker.Slot {

    private final GameManager manager;
    private final String id;
    private final GameType type;
    private final World world;
    private final MapInfo map;

    /**
     * Owns the state machine; state(), countdownSeconds() and runningTicks() read it rather than
     * keeping their own copy.
     */
    private final Lifecycle lifecycle;
    private final Scoreboard scoreboard;
    private final Sidebar sidebar;
    private final BossBar bossBar;

    public enum LeaveReason {
        LEFT,
        QUIT,
        WORLD_CHANGE,
        RESET
    }

    /**
     * Not final because the factory receives this arena, so the Game can only be built in setup,
     * after construction; it stays null until then.
     */
    private Game game;

    private final List<ArenaTeam> teams = new ArrayList<>();
    /**
     * players and spectators never share an id: eliminate moves an id from players to spectators,
     * and leave removes it from both. Insertion order makes players() and everyone() list people
     * in join order.
     */
    private final Set<UUID> players = new LinkedHashSet<>();
    private final Set<UUID> spectators = new LinkedHashSet<>();
    /**
     * Filled on join before the player is reset, and consumed on leave; an eliminated spectator
     * keeps the snapshot taken when they first joined.
     */
    private final Map<UUID, PlayerSnapshot> snapshots = new LinkedHashMap<>();
    /** Names of everyone taking part, used to announce the winners. */
    private final Map<UUID, String> participants = new LinkedHashMap<>();
    /**
     * Only entries that were set or added exist here; score() reports 0 for anyone absent.
     */
    private final Map<UUID, Integer> scores = new LinkedHashMap<>();

    private final long createdAt;

    // --- end-of-round bookkeeping -------------------------------------------------------------

    private List<UUID> pendingWinners = List.of();
    /**
     * Set by stop and never cleared, so stopping() stays true for the rest of this arena's life.
     */
    private boolean stopping;

    // --- shutdown bookkeeping -----------------------------------------------------------------

    private boolean syncClose;
    /**
     * Set once, at the start of close; after that tick, joinable, forceStart, stop and
     * refreshLobbyDisplay all do nothing or return false.
     */
    private boolean closed;

    /**
     * Counts every tick since creation regardless of state; it is used only to throttle the fall
     * rescue to every tenth tick.
     */
    private long ticks;

    Arena(GameManager manager, String id, GameType type, World world, MapInfo map,
          int countdownSeconds, int fullCountdownSeconds, int endingSeconds,
          Scoreboard scoreboard, long createdAt) {
        this.manager = manager;
        this.id = id;
        this.type = type;
        this.world = world;
        this.map = map;
        this.createdAt = createdAt;

        // The listener forwards the lifecycle's callbacks into this arena, so transitions,
        // countdown steps and cancellations are all handled through the Arena.this methods below.
        this.lifecycle = new Lifecycle(type.minPlayers(), type.maxPlayers(),
                countdownSeconds, fullCountdownSeconds, endingSeconds, new Lifecycle.Listener() {
            @Override public void transition(GameState from, GameState to) {
                Arena.this.onTransition(from, to);
            }

            @Override public void countdown(int secondsLeft) {
                Arena.this.onCountdown(secondsLeft);
            }

            @Override public void countdownCancelled() {
                broadcast("core.game.countdown-cancelled");
            }
        });

        this.scoreboard = scoreboard;
        this.sidebar = new Sidebar(scoreboard, type.displayName());
        // Starts with an empty name and zero progress; refreshLobbyDisplay, called from setup,
        // fills it in for the lobby.
        this.bossBar = BossBar.bossBar(Component.empty(), 0f,
                BossBar.Color.GREEN, BossBar.Overlay.PROGRESS);

        // One scoreboard team is registered per TeamSpec, named by the spec id, and list order
        // follows type.teams(). Bukkit rejects a team name that is already registered on the
        // scoreboard, so spec ids must be unique.
        for (TeamSpec spec : type.teams()) {
            Team sb = scoreboard.registerNewTeam(spec.id());
            teams.add(new ArenaTeam(spec, sb, type.friendlyFire()));
        }
    }

    /** Builds the game instance. Called by {@link GameManager} after construction. */
    void setup() {
        // The Game is created and set up before the first display refresh, and before any join can
        // call game.spawnLocation.
        this.game = type.factory().create(this);
        game.onSetup(world);
        refreshLobbyDisplay();
    }

    // =====================================================================================
    // Identity
    // =====================================================================================

    /** Unique id of this arena. */
    public String id() { return id; }

    public GameType type() { return type; }

    public World world() { return world; }

    public MapInfo map() { return map; }

    public GameState state() { return lifecycle.state(); }

    public Game game() { return game; }

    public Scoreboard scoreboard() { return scoreboard; }

    public Sidebar sidebar() { return sidebar; }

    public BossBar bossBar() { return bossBar; }

    // =====================================================================================
    // Participants
    // =====================================================================================

    /** Players currently taking part (spectators excluded). */
    public List<Player> players() { return online(players); }

    public List<Player> spectators() { return online(spectators); }

    public List<Player> everyone() {
        List<Player> out = new ArrayList<>(players());
        out.addAll(spectators());
        return out;
    }

    public boolean contains(Player player) {
        return players.contains(player.getUniqueId())
                || spectators.contains(player.getUniqueId());
    }

    public boolean isPlayer(Player player) { return players.contains(player.getUniqueId()); }

    public boolean isSpectator(Player player) {
        return spectators.contains(player.getUniqueId());
    }

    /** {@inheritDoc} */
    @Override public int playerCount() { return players.size(); }

    /** {@inheritDoc} */
    @Override public int maxPlayers() { return type.maxPlayers(); }

    /** {@inheritDoc} */
    @Override public boolean joinable() {
        // All three must hold: not closed, a state the lifecycle marks joinable, and room below
        // maxPlayers.
        return !closed && lifecycle.state().joinable() && players.size() < type.maxPlayers();
    }

    /** {@inheritDoc} */
    @Override public long createdAt() { return createdAt; }

    public int countdownSeconds() {
        // Outside COUNTDOWN this reports 0, and that value also feeds the seconds placeholder in
        // the lobby display.
        return lifecycle.state() == GameState.COUNTDOWN ? lifecycle.secondsLeft() : 0;
    }

    public long runningTicks() { return lifecycle.runningTicks(); }

    // =====================================================================================
    // Teams
    // =====================================================================================

    public List<ArenaTeam> teams() { return List.copyOf(teams); }

    public Optional<ArenaTeam> team(String teamId) {
        // Linear search by id; the first team with a matching id wins.
        return teams.stream().filter(t -> t.id().equals(teamId)).findFirst();
    }

    public Optional<ArenaTeam> teamOf(Player player) {
        return teams.stream().filter(t -> t.contains(player.getUniqueId())).findFirst();
    }

    /** Members of {@code team} who are still alive (still in {@link #players()}). */
    public List<Player> alive(ArenaTeam team) {
        // Team membership outlives elimination, so filtering by players drops eliminated members;
        // online() then drops anyone offline.
        List<UUID> ids = team.members().stream()
                .filter(players::contains).toList();
        return online(ids);
    }

    // =====================================================================================
    // Scores
    // =====================================================================================

    /** The arena-local score of {@code player}; {@code 0} by default. */
    public int score(UUID player) { return scores.getOrDefault(player, 0); }

    public void setScore(Player player, int score) {
        scores.put(player.getUniqueId(), score);
    }

    /** Adds {@code delta} and returns the new score. */
    public int addScore(Player player, int delta) {
        // merge inserts delta when there is no entry, otherwise sums it: a score of 3 with
        // addScore(p, 2) becomes 5, and a new player with delta 2 starts at 2.
        return scores.merge(player.getUniqueId(), delta, Integer::sum);
    }

    /** A copy of all recorded scores. */
    public Map<UUID, Integer> scores() { return Map.copyOf(scores); }

    // =====================================================================================
    // Communication
    // =====================================================================================

    /** Sends the bundle message {@code key} to every participant. */
    public void broadcast(String key, TagResolver... placeholders) {
        Messages m = manager.messages();
        // everyone() lists online players first, then online spectators, and each recipient gets
        // the message through Messages.
        for (Player p : everyone()) m.send(p, key, placeholders);
    }

    /** Sends a literal component (already localized by the caller) to every participant. */
    public void broadcast(Component message) {
        for (Player p : everyone()) p.sendMessage(message);
    }

    // =====================================================================================
    // Commands a game issues
    // =====================================================================================

    /**
     * Removes {@code player} from the game, puts them in spectator mode and moves them to their
     * spawn location.
     *
     * <p>Safe to call from {@link Game#onPlayerDeath}. Eliminating players does <em>not</em>
     * end the match — the game decides when a round is over.</p>
     */
    public void eliminate(Player player) {
        UUID id = player.getUniqueId();
        // A player who is not in the players set, such as a spectator or someone already
        // eliminated, is ignored, so repeated calls are harmless.
        if (!players.remove(id)) return;
        spectators.add(id);
        player.getInventory().clear();
        player.setFireTicks(0);
        // Health is refilled so the spectator is not left at low health; their snapshot is
        // untouched, so leave still restores the state they had before joining.
        player.setHealth(PlayerSnapshot.maxHealth(player));
        player.setGameMode(GameMode.SPECTATOR);
        player.teleport(game.spawnLocation(player));
        manager.messages().send(player, "core.game.eliminated");
    }

    /**
     * Ends the match. Only takes effect while {@link GameState#RUNNING}.
     *
     * @param winners participant ids; empty for a draw or total wipe-out
     * @return {@code true} if the call started the end sequence
     */
    public boolean end(Collection<UUID> winners) {
        // Calls outside RUNNING, including a second call once ENDING has begun, return false and
        // leave pendingWinners unchanged.
        if (lifecycle.state() != GameState.RUNNING) return false;
        this.pendingWinners = List.copyOf(winners);
        // pendingWinners must be set before this call, because the ENDING branch of onTransition
        // reads it.
        return lifecycle.end();
    }

    /** Convenience: {@link #end(Collection)} with the UUIDs of {@code winners}. */
    public boolean endWithPlayers(Collection<? extends Player> winners) {
        return end(winners.stream().map(OfflinePlayer::getUniqueId).toList());
    }

    /** Starts the round without waiting for the countdown. */
    public boolean forceStart() {
        if (closed) return false;
        return lifecycle.forceStart();
    }

    /** Aborts the match, teleports everybody back and removes the arena. */
    public void stop() {
        // Closed arenas and arenas already in RESET are left alone, so stop can be called
        // repeatedly.
        if (closed || lifecycle.state() == GameState.RESET) return;
        stopping = true;
        // Only a running match gets an end event, flagged as stopped and with no winners; a match
        // already in ENDING fired its event when it entered that state.
        if (lifecycle.state() == GameState.RUNNING) {
            fireEnd(List.of(), true);
        }
        broadcast("core.game.stopped");
        // The lifecycle's move to RESET calls back into onTransition, which closes the arena with
        // the current syncClose value.
        lifecycle.reset();
        // onReset and cleanup happen in onTransition.
    }

    // =====================================================================================
    // Membership
    // =====================================================================================

    /**
     * Admits {@code player}. Returns {@code false} if they are already in this arena or it no
     * longer accepts players.
     */
    boolean join(Player player) {
        // Fails without side effects if the arena is closed, full, past the lobby, or already
        // holds this player as player or spectator.
        if (!joinable() || contains(player)) return false;
        UUID id = player.getUniqueId();

        // The snapshot is taken before resetForGame alters the player, so leave can put back what
        // they had before joining.
        snapshots.put(id, PlayerSnapshot.capture(player));
        players.add(id);
        participants.put(id, player.getName());

        PlayerSnapshot.resetForGame(player, GameMode.ADVENTURE);
        player.teleport(game.spawnLocation(player));
        player.setScoreboard(scoreboard);
        player.showBossBar(bossBar);

        // New players go to the smallest team, ties going to the earliest registered: with sizes
        // 2, 1, 1 the second team is chosen.
        if (!teams.isEmpty()) {
            ArenaTeam team = ArenaTeam.smallest(teams);
            team.add(player);
            manager.messages().send(player, "core.game.team-assigned",
                    Placeholder.component("team", team.name()));
        }

        safely("onPlayerJoin", () -> game.onPlayerJoin(player));
        broadcast("core.game.player-joined",
                Placeholder.unparsed("player", player.getName()),
                Placeholder.unparsed("players", String.valueOf(players.size())),
                Placeholder.unparsed("max", String.valueOf(type.maxPlayers())));
        // The lifecycle is told the new count only after the game hook and the announcement have
        // run.
        lifecycle.players(players.size());
        refreshLobbyDisplay();
        return true;
    }

    /**
     * Removes {@code player}. Their saved state is restored; without one they are sent to
     * {@link GameManager#fallbackLocation()}.
     *
     * @param reason why they go; {@link LeaveReason#WORLD_CHANGE} suppresses the teleport,
     *               because they are already being moved, and {@link LeaveReason#RESET}
     *               suppresses the announcement
     */
    void leave(Player player, LeaveReason reason) {
        UUID id = player.getUniqueId();
        // Both removals run so an id is cleared from either set; a player in neither returns at
        // once, making a duplicate leave a no-op.
        boolean wasPlayer = players.remove(id);
        boolean wasSpectator = spectators.remove(id);
        if (!wasPlayer && !wasSpectator) return;

        // Once the round has started, team membership, names and scores are kept for the results.
        if (lifecycle.state().joinable()) {
            for (ArenaTeam t : teams) if (t.contains(id)) t.remove(player);
            participants.remove(id);
            scores.remove(id);
        }

        player.hideBossBar(bossBar);
        player.setScoreboard(manager.mainScoreboard());

        PlayerSnapshot snapshot = snapshots.remove(id);
        if (snapshot != null) {
            // A WORLD_CHANGE restores the snapshot without teleporting, since the player is
            // already on their way somewhere else.
            snapshot.restore(player, reason != LeaveReason.WORLD_CHANGE);
        } else if (reason != LeaveReason.WORLD_CHANGE) {
            player.teleport(manager.fallbackLocation());
        }

        // Don't call back into a game that is being reset.
        if (wasPlayer && game != null && lifecycle.state() != GameState.RESET) {
            safely("onPlayerLeave", () -> game.onPlayerLeave(player));
        }

        // RESET leaves skip the announcement, the lifecycle update, the empty-arena end and the
        // display refresh, since close is removing everyone anyway.
        if (reason != LeaveReason.RESET) {
            broadcast("core.game.player-left",
                    Placeholder.unparsed("player", player.getName()),
                    Placeholder.unparsed("players", String.valueOf(players.size())),
                    Placeholder.unparsed("max", String.valueOf(type.maxPlayers())));
            lifecycle.players(players.size());

            // When the last player leaves a running round, it ends with no winners.
            if (lifecycle.state() == GameState.RUNNING && players.isEmpty()) {
                end(List.of());
            }
            refreshLobbyDisplay();
        }
        // The manager is notified last for every leave reason, after the player has been restored.
        manager.afterLeave(this, player, reason);
    }

    // =====================================================================================
    // Event hooks
    // =====================================================================================

    /**
     * Handles a death of one of this arena's players: outside {@link GameState#RUNNING} they
     * simply respawn; during a round the game decides via {@link Game#onPlayerDeath}.
     */
    void handleDeath(Player player, EntityDamageEvent cause) {
        // Only players are handled here; deaths of spectators and outsiders are ignored.
        if (!isPlayer(player)) return;
        if (lifecycle.state() != GameState.RUNNING) {
            // Deaths outside a round don't count.
            player.teleport(game.spawnLocation(player));
            return;
        }
        safely("onPlayerDeath", () -> game.onPlayerDeath(player, cause));
    }

    // =====================================================================================
    // Tick
    // =====================================================================================

    /** Invoked every tick by {@link GameManager}. Drives countdowns, timers and rescues. */
    void tick() {
        if (closed) return;
        ticks++;
        lifecycle.tick();

        GameState state = lifecycle.state();
        if (state == GameState.RUNNING) {
            // Game.onTick counts from zero at round start, so one is subtracted from the
            // lifecycle's running tick count.
            long t = lifecycle.runningTicks() - 1;
            safely("onTick", () -> game.onTick(t));
        } else if (state != GameState.RESET && ticks % 10 == 0) {
            rescueFallingPlayers();
        }
    }

    private void rescueFallingPlayers() {
        int minY = world.getMinHeight();
        for (Player p : players()) {
            // Either limit triggers a rescue. With a world minimum height of -64 and a map spawn
            // height of 100, anyone below 60 is brought back, because the spawn-based limit is
            // reached first.
            if (p.getLocation().getY() < minY - 8 || p.getLocation().getY() < map.spawn()[1] - 40.0) {
                // Fall distance is cleared so the teleport does not end in fall damage.
                p.setFallDistance(0f);
                p.teleport(game.spawnLocation(p));
            }
        }
    }

    // =====================================================================================
    // Lifecycle reactions
    // =====================================================================================

    private void onTransition(GameState from, GameState to) {
        // The state-change event is fired before any state-specific handling below.
        manager.plugin().getServer().getPluginManager()
                .callEvent(new GameStateChangeEvent(this, from, to));

        switch (to) {
            case WAITING, COUNTDOWN -> refreshLobbyDisplay();
            case RUNNING -> startRound();
            case ENDING -> {
                // Copied into a local so the lambda passed to safely captures a fixed value.
                List<UUID> winners = pendingWinners;
                fireEnd(winners, false);
                safely("onEnd", () -> game.onEnd(winners));
                announceWinners(winners);
            }
            // syncClose is true only after closeForShutdown, so closes during normal play take the
            // asynchronous path.
            case RESET -> close(syncClose);
            default -> {}
        }
        // The manager is notified after every transition, once the state-specific work is done.
        manager.arenaChanged(this);
    }

    private void startRound() {
        // Even out team sizes before the round begins.
        List<ArenaTeam.Move> moves = ArenaTeam.balance(teams, manager.plugin().getServer()::getPlayer);
        for (ArenaTeam.Move move : moves) {
            Player p = manager.plugin().getServer().getPlayer(move.player());
            // The moved player may have gone offline since balancing, in which case no message is
            // sent.
            if (p != null) {
                manager.messages().send(p, "core.game.team-assigned",
                        Placeholder.component("team", move.to().name()));
            }
        }

        for (Player p : players()) {
            // Players leave ADVENTURE mode, which join set, so they can fight; the fall distance
            // is cleared and the Game chooses a kit, where null means no kit.
            p.setGameMode(GameMode.SURVIVAL);
            p.setFallDistance(0f);
            Kit kit = game.kitFor(p);
            if (kit != null) kit.apply(p);
        }

        bossBar.name(type.displayName());
        bossBar.progress(1f);
        broadcast("core.game.started");
        // onStart runs last, after kits are handed out, as Game.onStart documents.
        safely("onStart", game::onStart);
    }

    private void announceWinners(List<UUID> winners) {
        List<String> names = new ArrayList<>();
        // A winner missing from participants is shown by their UUID string instead of a name.
        for (UUID w : winners) names.add(participants.getOrDefault(w, w.toString()));

        if (names.isEmpty()) {
            broadcast("core.game.ended-no-winner");
        } else {
            broadcast("core.game.ended-winners", Placeholder.unparsed("winners",
                    String.join(", ", names)));
        }
        // Progress drops to 0 to show the round is over; the bar's name stays as startRound set
        // it.
        bossBar.progress(0f);
    }

    private void fireEnd(List<UUID> winners, boolean stopped) {
        // A tick lasts 50 milliseconds, so a round that ran 1200 ticks is reported as 60 seconds.
        Duration duration = Duration.ofMillis(lifecycle.runningTicks() * 50L);
        manager.plugin().getServer().getPluginManager().callEvent(
                new GameEndEvent(this, winners, participants, scores, duration, stopped));
    }

    private void onCountdown(int secondsLeft) {
        refreshLobbyDisplay();
        // Announces at multiples of ten and during the last five seconds; from 30 that is 30, 20,
        // 10, 5, 4, 3, 2, 1, and 15 or 7 stay silent.
        if (secondsLeft <= 5 || secondsLeft % 10 == 0) {
            broadcast("core.game.countdown", Placeholder.unparsed("seconds",
                    String.valueOf(secondsLeft)));
        }
    }

    // =====================================================================================
    // Display
    // =====================================================================================

    private void refreshLobbyDisplay() {
        GameState state = lifecycle.state();
        // Returns at once when closed or outside the lobby states, because from RUNNING on
        // startRound and announceWinners set the boss bar.
        if (closed || !state.joinable()) return;

        Messages m = manager.messages();
        // The bar and sidebar are shared by every viewer, so they are rendered once in the default
        // language.
        String lang = m.defaultLanguage();
        TagResolver[] ph = {
                Placeholder.unparsed("players", String.valueOf(players.size())),
                Placeholder.unparsed("min", String.valueOf(type.minPlayers())),
                Placeholder.unparsed("max", String.valueOf(type.maxPlayers())),
                Placeholder.unparsed("seconds", String.valueOf(countdownSeconds())),
                Placeholder.unparsed("arena", id)
        };

        if (state == GameState.COUNTDOWN) {
            bossBar.name(m.get(lang, "core.game.countdown-bar", ph));
            // Shows the share of the countdown still remaining, clamped to 0..1: 100 of 200 ticks
            // left gives 0.5.
            bossBar.progress(Math.min(1f, Math.max(0f,
                    (float) lifecycle.remainingTicks() / lifecycle.countdownTicks())));
            bossBar.color(BossBar.Color.YELLOW);
        } else {
            bossBar.name(m.get(lang, "core.game.waiting-bar", ph));
            // Fills towards the minimum player count and is capped at full: 3 of a minimum of 4
            // gives 0.75, and 6 gives 1.
            bossBar.progress(Math.min(1f, (float) players.size() / type.minPlayers()));
            bossBar.color(BossBar.Color.GREEN);
        }

        // Five lines, with blank components spacing the player count and status from the arena id.
        sidebar.lines(List.of(
                Component.empty(),
                m.get(lang, "core.game.sidebar-players", ph),
                m.get(lang, state == GameState.COUNTDOWN
                        ? "core.game.sidebar-starting" : "core.game.sidebar-waiting", ph),
                Component.empty(),
                m.get(lang, "core.game.sidebar-arena", ph)));
    }

    // =====================================================================================
    // Dissolution
    // =====================================================================================

    /** Tears the arena down. Idempotent; reached normally from {@link GameState#RESET}. */
    void close(boolean sync) {
        // closed is set before anyone leaves, so the leaves below find the arena unjoinable and
        // the lobby refresh inactive.
        if (closed) return;
        closed = true;

        // everyone() builds a new list, so leave can remove ids from the sets during the loop.
        for (Player p : everyone()) {
            try {
                leave(p, LeaveReason.RESET);
            } catch (RuntimeException e) {
                // One failed restore must not keep the other participants from being restored.
                manager.plugin().getLogger().log(Level.WARNING,
                        "Could not restore " + p.getName() + " from arena " + id, e);
            }
        }

        // onReset runs only after every participant has been restored, as Game.onReset documents.
        if (game != null) safely("onReset", game::onReset);
        manager.arenaClosed(this, sync);
    }

    /** Shutdown path: aborts the match and closes synchronously. */
    void closeForShutdown() {
        // The flag is set first so that the RESET transition triggered by stop closes
        // synchronously.
        this.syncClose = true;
        // An arena already in RESET gets no further transition, so it is closed here directly.
        if (lifecycle.state() == GameState.RESET) close(true);
        else stop();
    }

    boolean closed() { return closed; }

    boolean stopping() { return stopping; }

    // =====================================================================================
    // Plumbing
    // =====================================================================================

    private List<Player> online(Collection<UUID> ids) {
        // Ids with no online player are skipped, so the result can be shorter than ids.
        List<Player> out = new ArrayList<>(ids.size());
        for (UUID id : ids) {
            Player p = manager.plugin().getServer().getPlayer(id);
            if (p != null) out.add(p);
        }
        return out;
    }

    /**
     * Only RuntimeExceptions are caught and logged, tagged with the game type, arena id and hook
     * name.
     */
    private void safely(String hook, Runnable r) {
        try {
            r.run();
        } catch (RuntimeException e) {
            manager.plugin().getLogger().log(Level.SEVERE,
                    "Game " + type.id() + " (arena " + id + ") failed in " + hook, e);
        }
    }

    @Override public String toString() {
        return "Arena[" + id + ", " + lifecycle.state() + ", "
                + players.size() + "/" + type.maxPlayers() + "]";
    }
}
