// Stand-in of the Paper API for the stand-in server in stubs/: only what this project calls, not the real API.
package org.bukkit.event.player;

import java.util.Locale;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerLocaleChangeEvent extends PlayerEvent {

    private static final HandlerList HANDLERS = new HandlerList();
    private final Locale locale;

    public PlayerLocaleChangeEvent(Player player, Locale locale) {
        super(player);
        this.locale = locale;
    }

    /** The new locale. */
    public Locale locale() {
        return locale;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
