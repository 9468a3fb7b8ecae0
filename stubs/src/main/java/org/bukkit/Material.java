// Stand-in of the Paper API for the stand-in server in stubs/: only what this project calls, not the real API.
package org.bukkit;

import java.util.Locale;

/** A few materials; the last ones are blocks that are no items. */
public enum Material {
    AIR, GRASS_BLOCK, STONE, OAK_PLANKS, WHITE_WOOL, RED_WOOL, BLUE_WOOL, IRON_SWORD, STONE_SWORD, WOODEN_SWORD,
    BOW, ARROW, SHIELD, BREAD, COOKED_BEEF, GOLDEN_APPLE, LEATHER_HELMET, LEATHER_CHESTPLATE, LEATHER_LEGGINGS,
    LEATHER_BOOTS, IRON_HELMET, IRON_CHESTPLATE, IRON_LEGGINGS, IRON_BOOTS, WATER, LAVA, FIRE;

    public boolean isItem() {
        return this != WATER && this != LAVA && this != FIRE;
    }

    public NamespacedKey getKey() {
        return new NamespacedKey("minecraft", name().toLowerCase(Locale.ROOT));
    }

    /** By name, with or without the minecraft: namespace, in any case; null when unknown. */
    public static Material matchMaterial(String name) {
        // Spaces are not turned into underscores here, unlike Bukkit, so "red wool" gives null.
        String n = name.toUpperCase(Locale.ROOT);
        n = n.startsWith("MINECRAFT:") ? n.substring(10) : n;
        for (Material m : values()) {
            if (m.name().equals(n)) {
                return m;
            }
        }
        return null;
    }
}
