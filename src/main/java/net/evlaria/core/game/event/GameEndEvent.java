package net.evlaria.core.game.event;

import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.evlaria.core.game.Arena;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * A round is over: finished by the game with its winners, or stopped (then without winners). It
 * carries everyone who took part, by name, with their scores and the round's running time.
 */
public final class GameEndEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Arena arena;
    private final List<UUID> winners;
    private final Map<UUID, String> participants;
    private final Map<UUID, Integer> scores;
    private final Duration duration;
    private final boolean stopped;

    public GameEndEvent(Arena arena, List<UUID> winners, Map<UUID, String> participants,
                        Map<UUID, Integer> scores, Duration duration, boolean stopped) {
        this.arena = arena;
        // List.copyOf and Map.copyOf reject null elements, keys and values with a
        // NullPointerException.
        this.winners = List.copyOf(winners);
        // Copied in their order, which the arena keeps as players joined.
        this.participants = Collections.unmodifiableMap(new LinkedHashMap<>(participants));
        // Unlike participants, the scores keep no order.
        this.scores = Map.copyOf(scores);
        this.duration = duration;
        this.stopped = stopped;
    }

    public Arena arena() {
        return arena;
    }

    /** The id of the arena's game type. */
    public String gameType() {
        return arena.type().id();
    }

    public List<UUID> winners() {
        return winners;
    }

    /** Everyone who took part, with their names. */
    public Map<UUID, String> participants() {
        return participants;
    }

    public boolean won(UUID player) {
        return winners.contains(player);
    }

    public int score(UUID player) {
        // A player without a recorded score counts as 0.
        return scores.getOrDefault(player, 0);
    }

    public Duration duration() {
        return duration;
    }

    /** Whether the round was stopped rather than finished by the game. */
    public boolean stopped() {
        return stopped;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Bukkit looks up this static method on each event class to register its listeners.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
