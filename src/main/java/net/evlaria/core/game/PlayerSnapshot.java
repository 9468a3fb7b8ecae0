package net.evlaria.core.game;

import java.util.Collection;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;

/**
 * What a player had before joining an arena: location, game mode, inventory (armor and off-hand
 * included), health, food, experience and potion effects; restored when they leave.
 */
final class PlayerSnapshot {

    private final Location location;
    private final GameMode gameMode;
    private final ItemStack[] contents;
    private final double health;
    private final int food;
    private final float saturation;
    private final float exp;
    private final int level;
    private final Collection<PotionEffect> effects;

    private PlayerSnapshot(Player p) {
        location = p.getLocation();
        gameMode = p.getGameMode();
        contents = p.getInventory().getContents();
        health = p.getHealth();
        food = p.getFoodLevel();
        saturation = p.getSaturation();
        exp = p.getExp();
        level = p.getLevel();
        // Copied, so later changes to the player's effects do not alter what is restored.
        effects = List.copyOf(p.getActivePotionEffects());
    }

    static PlayerSnapshot capture(Player player) {
        return new PlayerSnapshot(player);
    }

    /** Empties the player for a game: no items or effects, full health and food, no experience. */
    static void resetForGame(Player player, GameMode mode) {
        player.getInventory().clear();
        clearEffects(player);
        player.setGameMode(mode);
        player.setHealth(maxHealth(player));
        // 20 is a full food bar, and 5 is the saturation a new player starts with.
        player.setFoodLevel(20);
        player.setSaturation(5f);
        player.setExp(0f);
        player.setLevel(0);
        player.setFireTicks(0);
        player.setFallDistance(0f);
    }

    /** Gives back what was captured, and the location too when {@code teleport} is set. */
    void restore(Player player, boolean teleport) {
        // Cleared first, because addPotionEffect alone would keep the effects gained in the game
        // alongside the restored ones.
        clearEffects(player);
        player.getInventory().setContents(contents);
        player.setGameMode(gameMode);
        // Clamped because the maximum may now be lower than at capture, and Bukkit rejects health
        // above it. For example, 20 captured with a maximum of 10 gives 10.
        player.setHealth(Math.min(health, maxHealth(player)));
        player.setFoodLevel(food);
        player.setSaturation(saturation);
        player.setExp(exp);
        player.setLevel(level);
        player.setFireTicks(0);
        effects.forEach(player::addPotionEffect);
        if (teleport) {
            player.teleport(location);
        }
    }

    static double maxHealth(Player player) {
        return player.getMaxHealth();
    }

    private static void clearEffects(Player player) {
        // Walks a copy, so removing effects does not change the collection being iterated.
        for (PotionEffect e : List.copyOf(player.getActivePotionEffects())) {
            player.removePotionEffect(e.getType());
        }
    }
}
