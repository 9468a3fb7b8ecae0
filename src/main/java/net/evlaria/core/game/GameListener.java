/*
 * Routes Bukkit events for players in arenas to their arena or its game, found through
 * GameManager.arenaOf. Events for players in no arena are left alone, with three exceptions: joins
 * pick up queued network entries, quits leave the queue, and every inventory click and drag goes
 * to the menu.
 */
package net.evlaria.core.game;

import java.util.Optional;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Hands the server's events to the game runtime: arrivals, departures, deaths, blocks and the menu. */
public final class GameListener implements Listener {

    private final GameManager manager;

    public GameListener(GameManager manager) {
        this.manager = manager;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        manager.pickUpNetworkQueue(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player p = event.getPlayer();
        // A quitting player in an arena leaves it with QUIT; one in no arena is removed from the
        // queue instead.
        manager.arenaOf(p).ifPresentOrElse(a -> a.leave(p, Arena.LeaveReason.QUIT), () -> manager.queue().leave(p));
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent event) {
        Player p = event.getPlayer();
        // Leaves only when the new world is not the arena's own world, compared by identity.
        manager.arenaOf(p).filter(a -> a.world() != p.getWorld())
                .ifPresent(a -> a.leave(p, Arena.LeaveReason.WORLD_CHANGE));
    }

    /** Player damage in an arena without pvp is cancelled; damage that would kill is a game death. */
    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player p)) return;
        Optional<Arena> arena = manager.arenaOf(p);
        if (arena.isEmpty()) return;
        // Only hits whose damager is a player are cancelled without pvp; arrows, mobs and falls
        // are not, since their damager is not a Player.
        if (event instanceof EntityDamageByEntityEvent byEntity && byEntity.getDamager() instanceof Player
                && !arena.get().type().pvp()) {
            event.setCancelled(true);
            return;
        }
        // Uses final damage. Example: 3 health and 4 final damage gives -1, so the damage is
        // cancelled and the arena handles the death instead of the player dying.
        if (p.getHealth() - event.getFinalDamage() <= 0) {
            event.setCancelled(true);
            arena.get().handleDeath(p, event);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Player p = event.getPlayer();
        manager.arenaOf(p).ifPresent(a -> a.game().onBlockBreak(p, event));
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        Player p = event.getPlayer();
        manager.arenaOf(p).ifPresent(a -> a.game().onBlockPlace(p, event));
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // Every click reaches the menu, whether or not the player is in an arena.
        manager.menu().onClick(event);
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        manager.menu().onDrag(event);
    }
}
