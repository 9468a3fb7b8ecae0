package net.evlaria.core.game;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.evlaria.core.i18n.Messages;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The minigame menu. A server that hosts games lists its registered types with their
 * local player counts; any other server merges them with what the network's game servers
 * report in {@code nc_game_status}. Clicking an entry joins the player to that type's queue
 * (through {@link GameService#queue()}).
 */
final class GameMenu {

    /**
     * Owns one open game menu — identity for the click handler, and a slot map built at
     * render time from the entries actually placed.
     */
    static final class Holder implements InventoryHolder {
        /**
         * Slot to type id, filled only for slots actually rendered, so empty slots map to nothing.
         */
        private final Map<Integer, String> slots = new HashMap<>();
        private final GameMenu owner;
        /**
         * Set right after the inventory is created, because the inventory needs the holder first.
         */
        private Inventory inventory;

        Holder(GameMenu owner) {
            this.owner = owner;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }

        Map<Integer, String> slots() {
            return slots;
        }
    }

    /** One menu element: a local game type, or a remote entry without a local type. */
    record Entry(String typeId, Component name, Material icon, List<Component> description, int players) {
    }

    private final GameManager manager;

    GameMenu(GameManager manager) {
        this.manager = manager;
    }

    void open(Player player) {
        // A hosting server already has authoritative local counts and needs no database round
        // trip.
        if (manager.hostsGames()) {
            show(player, localEntries());
            return;
        }
        UUID uuid = player.getUniqueId();
        // The whole callback is moved onto the main thread, because the query completes off it.
        manager.remoteStatus().whenComplete((remote, error) -> manager.runOnMain(() -> {
            Player p = manager.plugin().getServer().getPlayer(uuid);
            if (p == null) return;
            // A failed status read falls back to the local types alone instead of showing nothing.
            show(p, merge(localEntries(), error == null ? remote : List.of()));
        }));
    }

    /** Our own types, with local player counts when this server hosts games. */
    List<Entry> localEntries() {
        List<Entry> out = new ArrayList<>();
        for (GameType t : manager.types()) {
            out.add(new Entry(t.id(), t.displayName(), t.icon(), t.description(),
                    manager.hostsGames() ? manager.playerCount(t.id()) : 0));
        }
        return out;
    }

    /** Local types keep their own look; remote ones are rendered from the table. */
    static List<Entry> merge(List<Entry> local, List<GameTables.TypeStatus> remote) {
        LinkedHashMap<String, Entry> byId = new LinkedHashMap<>();
        // Local entries first, so they keep their order and rich display ahead of remote ones.
        for (Entry e : local) byId.put(e.typeId(), e);
        for (GameTables.TypeStatus s : remote) {
            Entry known = byId.get(s.gameType());
            if (known != null) {
                // A known type takes its player count from the network sum, which replaces the
                // local count.
                byId.put(s.gameType(), new Entry(known.typeId(), known.name(), known.icon(),
                        known.description(), s.players()));
                continue;
            }
            // An unknown or non-item material from the table falls back to a grass block, because
            // an ItemStack needs an item.
            Material icon = s.icon() == null ? null : Material.matchMaterial(s.icon());
            // A display name from the database is inert text — MiniMessage tags in it are
            // not parsed.
            byId.put(s.gameType(), new Entry(s.gameType(), Component.text(s.displayName()),
                    icon != null && icon.isItem() ? icon : Material.GRASS_BLOCK,
                    List.of(), s.players()));
        }
        return List.copyOf(byId.values());
    }

    /** Builds and opens the menu, returning the inventory. */
    Inventory show(Player player, List<Entry> entries) {
        Messages m = manager.messages();
        if (entries.isEmpty()) {
            m.send(player, "core.game.list-empty");
            // A null return means no menu was opened and the player got a message instead.
            return null;
        }
        // One row per nine entries, rounded up, between one and six rows.
        int rows = Math.min(6, Math.max(1, (entries.size() + 8) / 9));
        Holder holder = new Holder(this);
        Inventory inv = manager.plugin().getServer().createInventory(
                holder, rows * 9, m.get(player, "core.game.menu-title"));
        holder.inventory = inv;
        // Entries past the last slot are dropped, so the slot map never points outside the
        // inventory.
        for (int i = 0; i < entries.size() && i < rows * 9; i++) {
            Entry e = entries.get(i);
            ItemStack item = new ItemStack(e.icon());
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                meta.displayName(e.name().decoration(TextDecoration.ITALIC, false));
                List<Component> lore = new ArrayList<>();
                // Lore is italic by default; every line is set non-italic.
                for (Component line : e.description())
                    lore.add(line.decoration(TextDecoration.ITALIC, false));
                lore.add(m.get(player, "core.game.menu-players",
                        Placeholder.unparsed("players", String.valueOf(e.players())))
                        .decoration(TextDecoration.ITALIC, false));
                lore.add(m.get(player, "core.game.menu-click").decoration(TextDecoration.ITALIC, false));
                meta.lore(lore);
                item.setItemMeta(meta);
            }
            inv.setItem(i, item);
            holder.slots().put(i, e.typeId());
        }
        player.openInventory(inv);
        return inv;
    }

    void onClick(InventoryClickEvent event) {
        // The holder identifies our menu; the owner check ignores menus belonging to another
        // GameMenu instance.
        if (!(event.getView().getTopInventory().getHolder() instanceof Holder holder)
                || holder.owner != this) return;
        // Nothing moves, whatever is clicked. And only a click in the menu itself is a
        // menu click — a slot index from the player's own inventory means nothing here.
        event.setCancelled(true);
        if (event.getClickedInventory() != event.getView().getTopInventory()) return;
        String typeId = holder.slots().get(event.getSlot());
        if (typeId == null || !(event.getWhoClicked() instanceof Player player)) return;
        // Deferred to the next tick, because closing an inventory inside its own click event is
        // unsafe in Bukkit.
        manager.runOnMain(() -> {
            player.closeInventory();
            manager.queue().join(player, typeId);
        });
    }

    /** Dragging into the menu is refused as well. */
    void onDrag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof Holder holder
                && holder.owner == this) event.setCancelled(true);
    }
}
