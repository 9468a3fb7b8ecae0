// Stand-in of the Paper API for the stand-in server in stubs/: only what this project calls, not the real API.
package org.bukkit.event.block;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class BlockPlaceEvent extends BlockEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    public BlockPlaceEvent(Player player, Location location) {
        super(player, location);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
