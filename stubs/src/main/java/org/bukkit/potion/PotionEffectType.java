// Stand-in of the Paper API for the stand-in server in stubs/: only what this project calls, not the real API.
package org.bukkit.potion;

public record PotionEffectType(String name) {
    public static final PotionEffectType SPEED = new PotionEffectType("speed");
    public static final PotionEffectType REGENERATION = new PotionEffectType("regeneration");
    public static final PotionEffectType RESISTANCE = new PotionEffectType("resistance");
    public static final PotionEffectType STRENGTH = new PotionEffectType("strength");
}
