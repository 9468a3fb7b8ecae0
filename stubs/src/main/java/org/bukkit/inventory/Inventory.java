// Stand-in of the Paper API for the stand-in server in stubs/: only what this project calls, not the real API.
package org.bukkit.inventory;

import java.util.Arrays;

import net.kyori.adventure.text.Component;

/** A fixed number of slots, each empty (null) or holding a stack. */
public class Inventory {

    private final InventoryHolder holder;
    private final Component title;
    private final ItemStack[] slots;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.title = title;
        this.slots = new ItemStack[size];
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public Component title() {
        return title;
    }

    public int getSize() {
        return slots.length;
    }

    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    public void setItem(int slot, ItemStack item) {
        slots[slot] = item;
    }

    public void clear() {
        Arrays.fill(slots, null);
    }

    public ItemStack[] getContents() {
        return slots.clone();
    }

    public void setContents(ItemStack[] items) {
        clear();
        // Extra items are dropped here, while Paper rejects a longer array.
        System.arraycopy(items, 0, slots, 0, Math.min(items.length, slots.length));
    }
}
