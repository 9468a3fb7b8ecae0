/*
 * A Bukkit event carrying an arena and the two states it moved between. HANDLERS is the single
 * static list Bukkit requires, returned by the instance getHandlers and by the static
 * getHandlerList that the event system looks up by name.
 */
package net.evlaria.core.game.event;

import net.evlaria.core.game.Arena;
import net.evlaria.core.game.GameState;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** An arena moved from one {@link GameState} to another. */
public final class GameStateChangeEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Arena arena;
    private final GameState from;
    private final GameState to;

    public GameStateChangeEvent(Arena arena, GameState from, GameState to) {
        this.arena = arena;
        this.from = from;
        this.to = to;
    }

    public Arena arena() {
        return arena;
    }

    public GameState from() {
        return from;
    }

    public GameState to() {
        return to;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
