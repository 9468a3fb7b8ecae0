/*
 * Registers a two-team pvp game type with the core's game service on enable, plus a /nc duels
 * subcommand, and removes what this plugin registered on disable. The type's factory builds a
 * Duels game for each new arena; the runtime then calls its hooks, which choose team spawn points
 * and end the round when a death or departure leaves exactly one team with living players.
 */
package net.evlaria.example;

import com.mojang.brigadier.Command;

import io.papermc.paper.command.brigadier.Commands;

import java.util.List;

import net.evlaria.core.api.EvlaRiaApi;
import net.evlaria.core.game.Arena;
import net.evlaria.core.game.ArenaTeam;
import net.evlaria.core.game.Game;
import net.evlaria.core.game.GameState;
import net.evlaria.core.game.GameType;
import net.evlaria.core.game.Kit;
import net.evlaria.core.game.TeamSpec;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/** Registers "duels": two teams with a sword kit; the last team with players alive wins. */
public final class DuelsPlugin extends JavaPlugin {

    @Override
    public void onEnable() {
        // onDisable uses find() instead of get(), so shutdown does nothing when no API is present.
        EvlaRiaApi api = EvlaRiaApi.get();
        api.games().register(GameType.builder(this, "duels")
                .displayName(Component.text("Duels", NamedTextColor.GOLD))
                .description(Component.text("Red against blue, last team standing wins"))
                .icon(Material.IRON_SWORD)
                .players(2, 4)
                .teams(new TeamSpec("red", Component.text("Red", NamedTextColor.RED), NamedTextColor.RED),
                        new TeamSpec("blue", Component.text("Blue", NamedTextColor.BLUE), NamedTextColor.BLUE))
                .pvp(true)
                .kit(Kit.builder("fighter").item(new ItemStack(Material.IRON_SWORD)).item(new ItemStack(Material.BREAD, 8))
                        .armor(null, new ItemStack(Material.LEATHER_CHESTPLATE), null, null).build())
                .map("duels")
                .factory(Duels::new)
                .build());
        // A module's own /nc subcommand; it must be registered before the command tree is built.
        api.registerSubcommand(this, Commands.literal("duels").executes(ctx -> {
            // Lists every arena the game service holds, not only duels arenas, each by its
            // toString.
            ctx.getSource().getSender().sendMessage(Component.text("Duels arenas: "
                    + api.games().arenas().stream().map(Arena::toString).toList()));
            return Command.SINGLE_SUCCESS;
        }));
    }

    @Override
    public void onDisable() {
        // With the API gone at disable time, nothing is unregistered.
        EvlaRiaApi.find().ifPresent(api -> api.games().unregisterAll(this));
    }

    /** Ends the round with the winning team's players once only one team has players alive. */
    static final class Duels extends Game {

        /**
         * Called through the factory once per arena; the overrides below read that arena through
         * arena().
         */
        Duels(Arena arena) {
            super(arena);
        }

        @Override
        public Location spawnLocation(Player player) {
            // Uses the map point named after the team id: a player on team red spawns at the map's
            // "red" point. With no team or no such point it falls back to Game's default spawn.
            return arena().teamOf(player).flatMap(t -> arena().map().point(arena().world(), t.id()))
                    .orElseGet(() -> super.spawnLocation(player));
        }

        @Override
        public void onPlayerDeath(Player player, EntityDamageEvent cause) {
            // The base handling runs first, so whatever it changes is seen when checkWinner counts
            // teams.
            super.onPlayerDeath(player, cause);
            checkWinner();
        }

        @Override
        public void onPlayerLeave(Player player) {
            checkWinner();
        }

        private void checkWinner() {
            // Only a running round can be ended here; deaths and leaves in any other state are
            // ignored.
            if (arena().state() != GameState.RUNNING) {
                return;
            }
            // Keeps each team with at least one living player. Example: red has one alive and blue
            // none, so alive is [red] and red's living players win.
            List<ArenaTeam> alive = arena().teams().stream().filter(t -> !arena().alive(t).isEmpty()).toList();
            // With no team alive, or with two or more, the round is not ended here.
            if (alive.size() == 1) {
                arena().endWithPlayers(arena().alive(alive.getFirst()));
            }
        }
    }
}
