/*
 * Records each player's UUID, name, lowercased locale tag and a timestamp in the database when
 * they join and when their locale changes. When any other plugin disables, it also removes that
 * plugin's subcommands. Nothing is recorded when no database is present.
 */
package net.evlaria.core.listener;

import java.time.Instant;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;

import net.evlaria.core.EvlaRiaCore;
import net.evlaria.core.db.CoreTables;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLocaleChangeEvent;
import org.bukkit.event.server.PluginDisableEvent;

public final class CoreListener implements Listener {

    private final EvlaRiaCore core;

    public CoreListener(EvlaRiaCore core) {
        this.core = core;
    }

    /**
     * MONITOR priority runs after the other handlers and only observes the event.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        final Player p = event.getPlayer();
        touch(p.getUniqueId(), p.getName(), p.locale());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onLocale(PlayerLocaleChangeEvent event) {
        final Player p = event.getPlayer();
        touch(p.getUniqueId(), p.getName(), event.locale());
    }

    @EventHandler
    public void onPluginDisable(PluginDisableEvent event) {
        // Skips this plugin's own disable. For any other plugin, it drops the subcommands
        // registered under that plugin's name.
        if (event.getPlugin() != core) core.subcommands().unregisterAll(event.getPlugin().getName());
    }

    private void touch(UUID uuid, String name, Locale locale) {
        // For example, Locale en_US becomes "en_us", and a null locale stays null.
        final String tag = locale == null ? null : locale.toString().toLowerCase(Locale.ROOT);
        final Instant now = Instant.now();
        // A failed write is logged as a warning and swallowed, so the event itself is never
        // affected.
        core.database().ifPresent(db -> db.execute(c -> {
            CoreTables.touchPlayer(c, uuid, name, tag, now);
            return null;
        }).exceptionally(e -> {
            core.getLogger().log(Level.WARNING, "Could not record player " + name, e);
            return null;
        }));
    }

}
