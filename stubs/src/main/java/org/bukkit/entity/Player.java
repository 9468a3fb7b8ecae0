// Stand-in of the Paper API for the stand-in server in stubs/: only what this project calls, not the real API.
package org.bukkit.entity;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.ComponentIteratorType;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.Scoreboard;

/** An online player of the stand-in server; what it is sent is printed with its name and kept. */
public class Player implements HumanEntity, OfflinePlayer, CommandSender {

    private final Server server;
    private final UUID uuid;
    private final String name;
    private Locale locale;
    private boolean op;
    private Location location;
    private GameMode gameMode = GameMode.SURVIVAL;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private final Set<BossBar> bossBars = new LinkedHashSet<>();
    private final List<Component> received = new ArrayList<>();
    private double health = 20;
    private int foodLevel = 20;
    private float saturation = 5;
    private float exp;
    private int level;
    private int fireTicks;
    private float fallDistance;
    private Scoreboard scoreboard;
    private InventoryView openInventory;

    public Player(Server server, UUID uuid, String name, Locale locale, Location location) {
        this.server = server;
        this.uuid = uuid;
        this.name = name;
        this.locale = locale;
        this.location = location;
        this.scoreboard = server.getScoreboardManager().getMainScoreboard();
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The client's locale; null when it sent none. */
    public Locale locale() {
        return locale;
    }

    /** Set by the server after it called the locale change event. */
    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /** Prints the message as plain text, with what clicking or hovering over its parts does. */
    @Override
    public void sendMessage(Component message) {
        synchronized (received) {
            received.add(message);
        }
        StringBuilder text = new StringBuilder(plain(message));
        for (Component part : message.iterable(ComponentIteratorType.DEPTH_FIRST)) {
            if (part.clickEvent() != null) {
                text.append(" [click: ").append(part.clickEvent().action()).append(' ').append(part.clickEvent().value()).append(']');
            }
            if (part.hoverEvent() != null && part.hoverEvent().value() instanceof Component hover) {
                text.append(" [hover: ").append(plain(hover)).append(']');
            }
        }
        System.out.println("[" + name + "] " + text);
    }

    /** Every message this player was sent. */
    public List<Component> messages() {
        synchronized (received) {
            return List.copyOf(received);
        }
    }

    /** Every message this player was sent, as plain text. */
    public List<String> received() {
        return messages().stream().map(Player::plain).toList();
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.getPluginManager().hasPermission(permission, op);
    }

    @Override
    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** Prints a message on the BungeeCord channel with its subchannel and arguments. */
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!server.getMessenger().isOutgoingChannelRegistered(source, channel)) {
            // Paper throws ChannelNotRegisteredException for an unregistered channel; this stub
            // throws IllegalArgumentException instead.
            throw new IllegalArgumentException("Plugin " + source.getName() + " has not registered channel " + channel);
        }
        StringBuilder text = new StringBuilder();
        if ("BungeeCord".equals(channel)) {
            try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(message))) {
                while (in.available() > 0) {
                    text.append(' ').append(in.readUTF());
                }
            } catch (IOException e) {
                text.append(" (unreadable)");
            }
        } else {
            text.append(' ').append(message.length).append(" bytes");
        }
        // Paper sends the bytes to the client; this stub only echoes them to the player as a chat
        // message, so they also appear in messages() and received().
        sendMessage(Component.text("<- " + channel + ":" + text));
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    /** Moves the player; a move into another world calls PlayerChangedWorldEvent. */
    @Override
    public boolean teleport(Location to) {
        World from = getWorld();
        location = to.clone();
        if (from != to.getWorld()) {
            server.getPluginManager().callEvent(new PlayerChangedWorldEvent(this, from));
        }
        // Paper calls PlayerTeleportEvent first and returns false when it is cancelled; this stub
        // calls no such event and always returns true.
        return true;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public void setGameMode(GameMode mode) {
        this.gameMode = mode;
    }

    @Override
    public InventoryView openInventory(Inventory top) {
        // Paper calls InventoryOpenEvent and returns null when it is cancelled; this stub opens
        // the view without any event.
        openInventory = new InventoryView(this, top);
        return openInventory;
    }

    @Override
    public InventoryView getOpenInventory() {
        return openInventory;
    }

    @Override
    public void closeInventory() {
        // Paper calls InventoryCloseEvent here; this stub only drops the view.
        openInventory = null;
    }

    public Collection<PotionEffect> getActivePotionEffects() {
        return List.copyOf(effects.values());
    }

    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    public double getHealth() {
        return health;
    }

    public void setHealth(double health) {
        if (health < 0 || health > getMaxHealth()) {
            throw new IllegalArgumentException("Health must be between 0 and " + getMaxHealth());
        }
        this.health = health;
    }

    public double getMaxHealth() {
        // Fixed at 20 in this stub; Paper reads it from the player's max-health attribute.
        return 20;
    }

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public float getSaturation() {
        return saturation;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    public float getExp() {
        return exp;
    }

    public void setExp(float exp) {
        this.exp = exp;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setFireTicks(int fireTicks) {
        this.fireTicks = fireTicks;
    }

    public void setFallDistance(float fallDistance) {
        this.fallDistance = fallDistance;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public void setScoreboard(Scoreboard scoreboard) {
        this.scoreboard = scoreboard;
    }

    public void showBossBar(BossBar bar) {
        bossBars.add(bar);
    }

    public void hideBossBar(BossBar bar) {
        bossBars.remove(bar);
    }

    /** The boss bars shown to this player. */
    public Set<BossBar> activeBossBars() {
        return Set.copyOf(bossBars);
    }
}
