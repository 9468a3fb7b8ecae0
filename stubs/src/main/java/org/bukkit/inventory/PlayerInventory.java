// Stand-in of the Paper API for the stand-in server in stubs/: only what this project calls, not the real API.
package org.bukkit.inventory;


/** Slots 0-35 the main inventory, 36-39 boots, leggings, chestplate, helmet, 40 the off-hand. */
public class PlayerInventory extends Inventory {

    public PlayerInventory() {
        super(null, 41, null);
    }

    public void setBoots(ItemStack item) {
        setItem(36, item);
    }

    public void setLeggings(ItemStack item) {
        setItem(37, item);
    }

    public void setChestplate(ItemStack item) {
        setItem(38, item);
    }

    public void setHelmet(ItemStack item) {
        setItem(39, item);
    }

    public void setItemInOffHand(ItemStack item) {
        setItem(40, item);
    }
}
