/*
 * Defines one unchanging equipment set built through the nested Builder: inventory items in slot
 * order, four armor slots, an off-hand item and potion effects. Every item stack is cloned when
 * added or built, and again whenever it leaves the kit, so neither the builder's caller nor a
 * player's inventory shares a stack with the stored kit. apply(Player) is the one method that acts
 * on a player: it wipes their inventory and effects, then equips the kit.
 */
package net.evlaria.core.game;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;

/**
 * One equipment set: armor slots, an off-hand item, inventory contents and standing potion
 * effects. Item stacks are copied when the kit is built and again when handed out or applied.
 */
public final class Kit {

    /**
     * Kit ids allow up to 32 characters from the same lowercase set that game ids use.
     */
    private static final Pattern ID = Pattern.compile("^[a-z0-9_-]{1,32}$");

    private final String id;
    private final Component name;
    private final Material icon;

    private final List<ItemStack> items;
    private final ItemStack helmet;
    private final ItemStack chestplate;
    private final ItemStack leggings;
    private final ItemStack boots;
    private final ItemStack offHand;
    private final List<PotionEffect> effects;

    private Kit(Builder b) {
        id = b.id;
        // A null name, whether never set or passed explicitly to name(), falls back to the id as
        // text.
        name = b.name == null ? Component.text(b.id) : b.name;
        icon = b.icon;
        // Items are cloned a second time at build, so a builder reused after build() cannot reach
        // the kit's stacks.
        items = List.copyOf(b.items.stream().map(ItemStack::clone).toList());
        // Armor and off-hand are stored by the builder as given, so this is their first copy; null
        // slots stay null.
        helmet = copy(b.helmet);
        chestplate = copy(b.chestplate);
        leggings = copy(b.leggings);
        boots = copy(b.boots);
        offHand = copy(b.offHand);
        effects = List.copyOf(b.effects);
    }

    public static Builder builder(String id) {
        return new Builder(id);
    }

    public String id() {
        return id;
    }

    public Component name() {
        return name;
    }

    public Material icon() {
        return icon;
    }

    /** The inventory contents, deep-copied. */
    public List<ItemStack> items() {
        // Returns a fresh clone on every call, so callers may edit the returned stacks freely.
        return items.stream().map(ItemStack::clone).toList();
    }

    public List<PotionEffect> effects() {
        return effects;
    }

    /** Replaces the player's inventory and effects with this kit. */
    public void apply(Player player) {
        PlayerInventory inv = player.getInventory();
        inv.clear();
        // Iterates a snapshot of the active effects so that removing them cannot disturb the
        // collection being walked.
        for (PotionEffect e : List.copyOf(player.getActivePotionEffects())) {
            player.removePotionEffect(e.getType());
        }
        // Items fill slots from 0 upward, and anything past index 35 is not placed; a 40-item kit
        // puts only its first 36 items into the inventory.
        for (int i = 0; i < items.size() && i < 36; i++) {
            inv.setItem(i, items.get(i).clone());
        }
        // Each armor and off-hand value is cloned for each player, and an unset slot passes null.
        inv.setHelmet(copy(helmet));
        inv.setChestplate(copy(chestplate));
        inv.setLeggings(copy(leggings));
        inv.setBoots(copy(boots));
        inv.setItemInOffHand(copy(offHand));
        // Kit effects are added after the old ones were removed, so no earlier effect lingers
        // beside them.
        for (PotionEffect e : effects) {
            player.addPotionEffect(e);
        }
    }

    private static ItemStack copy(ItemStack item) {
        return item == null ? null : item.clone();
    }

    public static final class Builder {

        private final String id;
        private Component name;
        private Material icon = Material.IRON_SWORD;
        private final List<ItemStack> items = new ArrayList<>();
        private ItemStack helmet;
        private ItemStack chestplate;
        private ItemStack leggings;
        private ItemStack boots;
        private ItemStack offHand;
        private final List<PotionEffect> effects = new ArrayList<>();

        private Builder(String id) {
            Objects.requireNonNull(id, "id");
            if (!ID.matcher(id).matches()) {
                throw new IllegalArgumentException("Kit ids must match [a-z0-9_-]{1,32}: " + id);
            }
            this.id = id;
        }

        /** Defaults to {@code Component.text(id)}. */
        public Builder name(Component name) {
            this.name = name;
            return this;
        }

        public Builder icon(Material icon) {
            this.icon = Objects.requireNonNull(icon);
            return this;
        }

        /** Inventory contents; call in slot order starting at 0 (slots 0–8 are the hotbar). */
        public Builder item(ItemStack item) {
            // Cloned on entry, so later edits to the caller's stack do not reach the kit.
            items.add(Objects.requireNonNull(item).clone());
            return this;
        }

        public Builder armor(ItemStack helmet, ItemStack chestplate, ItemStack leggings, ItemStack boots) {
            // Any of the four may be null, which leaves that slot empty when the kit is applied.
            this.helmet = helmet;
            this.chestplate = chestplate;
            this.leggings = leggings;
            this.boots = boots;
            return this;
        }

        public Builder offHand(ItemStack item) {
            this.offHand = item;
            return this;
        }

        public Builder effect(PotionEffect effect) {
            effects.add(Objects.requireNonNull(effect));
            return this;
        }

        public Kit build() {
            return new Kit(this);
        }
    }
}
