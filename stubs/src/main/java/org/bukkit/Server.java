// Stand-in of the Paper server for the stand-in server in stubs/: only what this project calls, not the real server.
package org.bukkit;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLocaleChangeEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * The stand-in server: loads plugin jars from plugin.yml, enables them in depend order, keeps
 * players and worlds, runs the scheduler when ticked and the Brigadier command tree that plugins
 * register in the COMMANDS lifecycle event. Player actions are methods the launcher (or a test) calls
 * on the main thread.
 */
public final class Server {

    private final File root;
    private final int maxPlayers;
    private final Logger logger = Logger.getLogger("server");
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Messenger messenger = new Messenger();
    private final ScoreboardManager scoreboardManager = new ScoreboardManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Map<UUID, Player> players = new ConcurrentHashMap<>();
    private final List<World> worlds = new CopyOnWriteArrayList<>();
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<LifecycleEventManager.Registration<?>> lifecycle = new CopyOnWriteArrayList<>();
    private final Loader loader = new Loader();
    private CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();

    /** The one class loader of all plugins, so a plugin sees the classes of those it depends on. */
    private static final class Loader extends URLClassLoader {
        Loader() {
            super(new URL[0], Server.class.getClassLoader());
        }

        void add(URL url) {
            addURL(url);
        }
    }

    private record Source(CommandSender getSender, Entity getExecutor) implements CommandSourceStack {
    }

    /** A server in a folder (world container, plugins/) with a main world named "world". */
    public Server(File root, int maxPlayers) {
        this.root = root;
        this.maxPlayers = maxPlayers;
        Bukkit.setServer(this);
        createWorld(new WorldCreator("world"));
    }

    // -- the API ---------------------------------------------------------------------

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Messenger getMessenger() {
        return messenger;
    }

    public ScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public Logger getLogger() {
        return logger;
    }

    public Collection<? extends Player> getOnlinePlayers() {
        // A snapshot copy, so later joins and quits do not show in it, unlike Paper, whose
        // collection is a live unmodifiable view.
        return List.copyOf(players.values());
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    public Player getPlayer(UUID uuid) {
        return players.get(uuid);
    }

    public Player getPlayerExact(String name) {
        // Names match case-sensitively here, unlike Paper, where getPlayerExact ignores case.
        return players.values().stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
    }

    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return new Inventory(holder, size, title);
    }

    public List<World> getWorlds() {
        return List.copyOf(worlds);
    }

    public World getWorld(String name) {
        // World names match case-sensitively here, unlike Paper, which looks worlds up ignoring
        // case.
        return worlds.stream().filter(w -> w.getName().equals(name)).findFirst().orElse(null);
    }

    public File getWorldContainer() {
        return root;
    }

    /** Loads the world of that name, its folder made in the world container when missing. */
    public World createWorld(WorldCreator creator) {
        World loaded = getWorld(creator.name());
        if (loaded != null) {
            return loaded;
        }
        File folder = new File(root, creator.name());
        folder.mkdirs();
        // The creator's generator is never read and no terrain is made, unlike Paper, which
        // generates the world with it.
        World world = new World(this, creator.name(), folder);
        worlds.add(world);
        logger.info("Loaded world " + creator.name());
        return world;
    }

    /** Unloads a world that no player is in; the main world stays. */
    public boolean unloadWorld(World world, boolean save) {
        // The save argument is ignored and nothing is written to the folder, unlike Paper, which
        // saves the world when it is true.
        if (world == worlds.getFirst() || !world.getPlayers().isEmpty()) {
            return false;
        }
        logger.info("Unloaded world " + world.getName());
        return worlds.remove(world);
    }

    public List<LifecycleEventManager.Registration<?>> lifecycleRegistrations() {
        return lifecycle;
    }

    // -- plugins ---------------------------------------------------------------------

    /** Loads a plugin jar (or a folder of classes) by its plugin.yml and calls onLoad. */
    public JavaPlugin load(Path jar) {
        try {
            URL url = jar.toUri().toURL();
            YamlConfiguration yml;
            try (URLClassLoader own = new URLClassLoader(new URL[] {url}, null);
                 InputStream in = own.getResourceAsStream("plugin.yml")) {
                if (in == null) {
                    throw new IllegalArgumentException(jar + " has no plugin.yml");
                }
                yml = new YamlConfiguration();
                yml.loadFromString(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
            }
            // Only name, version, main and depend are read; softdepend, loadbefore and api-version
            // are ignored, unlike Paper.
            PluginMeta meta = new PluginMeta(yml.getString("name"), yml.getString("version"),
                    yml.getString("main"), yml.getStringList("depend"));
            // All plugins share this one loader, unlike Paper, which gives each plugin its own
            // class loader.
            loader.add(url);
            JavaPlugin plugin = (JavaPlugin) Class.forName(meta.getMainClass(), true, loader)
                    .getDeclaredConstructor().newInstance();
            plugin.init(this, meta, new File(root, "plugins/" + meta.getName()),
                    new URLClassLoader(new URL[] {url}, null));
            plugins.add(plugin);
            plugin.onLoad();
            return plugin;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load " + jar, e);
        }
    }

    /** Loads the jars, enables them so each comes after what it depends on, then builds the commands. */
    public void start(List<Path> jars) {
        List<JavaPlugin> loaded = new ArrayList<>();
        jars.forEach(j -> loaded.add(load(j)));
        Set<String> done = new LinkedHashSet<>();
        while (!loaded.isEmpty()) {
            // A missing or circular depend aborts the whole start, unlike Paper, which logs that
            // plugin's error and loads the rest.
            JavaPlugin next = loaded.stream().filter(p -> done.containsAll(p.getPluginMeta().getPluginDependencies()))
                    .findFirst().orElseThrow(() -> new IllegalStateException("Missing or circular depend: " + loaded));
            loaded.remove(next);
            enable(next);
            done.add(next.getName());
        }
        buildCommands();
        logger.info("Done: " + plugins.size() + " plugin(s), type a command or 'help'");
    }

    public void enable(JavaPlugin plugin) {
        logger.info("Enabling " + plugin.getName() + " v" + plugin.getPluginMeta().getVersion());
        try {
            plugin.setEnabled(true);
        } catch (RuntimeException | LinkageError e) {
            logger.log(Level.SEVERE, "Error enabling " + plugin.getName(), e);
            disable(plugin);
        }
    }

    /** Calls PluginDisableEvent, then onDisable, then drops the plugin's tasks, services and handlers. */
    public void disable(Plugin plugin) {
        JavaPlugin p = (JavaPlugin) plugin;
        logger.info("Disabling " + p.getName());
        pluginManager.callEvent(new PluginDisableEvent(p));
        try {
            p.setEnabled(false);
        } catch (RuntimeException | LinkageError e) {
            logger.log(Level.SEVERE, "Error disabling " + p.getName(), e);
        }
        scheduler.cancelTasks(p);
        servicesManager.unregisterAll(p);
        pluginManager.unregisterEvents(p);
        messenger.unregisterOutgoingPluginChannel(p);
        lifecycle.removeIf(r -> r.owner() == p);
    }

    public Plugin getPlugin(String name) {
        return plugins.stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
    }

    /** Disables every enabled plugin, the last enabled first. */
    public void shutdown() {
        for (JavaPlugin p : plugins.reversed()) {
            if (p.isEnabled()) {
                disable(p);
            }
        }
    }

    /** Runs the COMMANDS handlers of the enabled plugins into a new command tree. */
    @SuppressWarnings("unchecked")
    public void buildCommands() {
        CommandDispatcher<CommandSourceStack> tree = new CommandDispatcher<>();
        Commands registrar = (node, description, aliases) -> {
            Set<String> labels = new LinkedHashSet<>();
            tree.getRoot().addChild(node);
            labels.add(node.getName());
            for (String alias : aliases) {
                LiteralArgumentBuilder<CommandSourceStack> copy = LiteralArgumentBuilder.<CommandSourceStack>literal(alias)
                        .requires(node.getRequirement());
                if (node.getCommand() != null) {
                    copy.executes(node.getCommand());
                }
                node.getChildren().forEach(copy::then);
                tree.getRoot().addChild(copy.build());
                labels.add(alias);
            }
            return labels;
        };
        ReloadableRegistrarEvent<Commands> event = () -> registrar;
        for (LifecycleEventManager.Registration<?> r : lifecycle) {
            if (r.type() == LifecycleEvents.COMMANDS && r.owner().isEnabled()) {
                ((LifecycleEventManager.Registration<ReloadableRegistrarEvent<Commands>>) r).handler().run(event);
            }
        }
        commands = tree;
    }

    /** One tick of the main thread. */
    public void tick() {
        // Only the scheduler advances; no worlds, entities or players are updated as on a real
        // tick.
        scheduler.tick();
    }

    // -- commands --------------------------------------------------------------------

    /** Runs a typed command line as the sender; a player also runs it as the executor. */
    public boolean dispatch(CommandSender sender, String line) {
        String input = line.startsWith("/") ? line.substring(1) : line;
        try {
            return commands.execute(input, source(sender)) > 0;
        } catch (CommandSyntaxException e) {
            sender.sendMessage(Component.text(e.getMessage()));
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Command '" + input + "' failed", e);
            sender.sendMessage(Component.text("An internal error occurred while running this command"));
        }
        return false;
    }

    /** What completes the last word of a partly typed command line. */
    public List<String> complete(CommandSender sender, String line) {
        String input = line.startsWith("/") ? line.substring(1) : line;
        return commands.getCompletionSuggestions(input, source(sender))
                .join().getList();
    }

    /** A player runs commands as themselves; the console as no one. */
    private static Source source(CommandSender sender) {
        return new Source(sender, sender instanceof Player p ? p : null);
    }

    /** The root command names the sender may use. */
    public List<String> commandNames(CommandSender sender) {
        Source source = source(sender);
        return commands.getRoot().getChildren().stream().filter(n -> n.canUse(source)).map(CommandNode::getName).toList();
    }

    // -- players ---------------------------------------------------------------------

    /** A player joins at the main world's spawn; the offline-mode UUID keeps them the same on every join. */
    public Player join(String name, Locale locale) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        if (players.containsKey(uuid)) {
            throw new IllegalStateException(name + " is already online");
        }
        // The player count is not checked against maxPlayers, so joins past it succeed, unlike
        // Paper, which refuses a full server.
        Player player = new Player(this, uuid, name, locale, worlds.getFirst().getSpawnLocation());
        players.put(uuid, player);
        logger.info(name + " joined" + (locale == null ? "" : " (locale " + locale + ")"));
        // Only PlayerJoinEvent is called; the login events Paper calls before it are not.
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player.getUniqueId());
        logger.info(player.getName() + " left");
    }

    public void changeLocale(Player player, Locale locale) {
        pluginManager.callEvent(new PlayerLocaleChangeEvent(player, locale));
        player.setLocale(locale);
    }

    /**
     * Damage from the void (attacker null) or from another player; when no handler cancels it the
     * health drops, and at 0 the player dies and respawns at the main world's spawn.
     */
    public boolean damage(Player victim, Player attacker, double amount) {
        EntityDamageEvent event = attacker == null
                ? new EntityDamageEvent(victim, EntityDamageEvent.DamageCause.VOID, amount)
                : new EntityDamageByEntityEvent(attacker, victim, EntityDamageEvent.DamageCause.ENTITY_ATTACK, amount);
        if (!call(event, victim.getName() + " takes " + amount + " damage")) {
            return false;
        }
        double health = victim.getHealth() - event.getFinalDamage();
        if (health > 0) {
            victim.setHealth(health);
            return true;
        }
        // No PlayerDeathEvent or PlayerRespawnEvent is called and items are cleared, not dropped,
        // unlike Paper.
        logger.info(victim.getName() + " died and respawns at the main spawn");
        victim.getInventory().clear();
        victim.setHealth(victim.getMaxHealth());
        victim.teleport(worlds.getFirst().getSpawnLocation());
        return true;
    }

    /** A click on a slot of the open view (0 is the top inventory's first slot). */
    public boolean click(Player player, int rawSlot) {
        if (player.getOpenInventory() == null) {
            throw new IllegalStateException(player.getName() + " has no inventory open");
        }
        return call(new InventoryClickEvent(player.getOpenInventory(), rawSlot), player.getName() + " clicks slot " + rawSlot);
    }

    public boolean breakBlock(Player player) {
        // Only the event is called; no block changes, unlike Paper, where an uncancelled break
        // removes the block.
        return call(new BlockBreakEvent(player, player.getLocation()), player.getName() + " breaks a block");
    }

    public boolean placeBlock(Player player) {
        return call(new BlockPlaceEvent(player, player.getLocation()), player.getName() + " places a block");
    }

    private boolean call(Event event, String what) {
        pluginManager.callEvent(event);
        boolean allowed = !(event instanceof Cancellable c && c.isCancelled());
        logger.info(what + (allowed ? "" : ": cancelled"));
        return allowed;
    }

    /** A look at a player: world, game mode, health, inventory, open menu, sidebar and boss bars. */
    public String describe(Player p) {
        StringBuilder out = new StringBuilder(p.getName()).append(": world ").append(p.getWorld().getName())
                .append(" at ").append(p.getLocation().getX()).append(' ').append(p.getLocation().getY())
                .append(' ').append(p.getLocation().getZ()).append(", ").append(p.getGameMode())
                .append(", health ").append(p.getHealth()).append('/').append(p.getMaxHealth())
                .append(", food ").append(p.getFoodLevel()).append(", level ").append(p.getLevel())
                .append(", effects ").append(p.getActivePotionEffects())
                .append("\n  inventory:").append(slots(p.getInventory()));
        if (p.getOpenInventory() != null) {
            out.append("\n  open menu '").append(plain(p.getOpenInventory().getTopInventory().title())).append("':")
                    .append(slots(p.getOpenInventory().getTopInventory()));
        }
        Objective sidebar = p.getScoreboard().getObjective(DisplaySlot.SIDEBAR);
        if (sidebar != null) {
            out.append("\n  sidebar '").append(plain(sidebar.displayName())).append("':");
            sidebar.sorted().forEach(s -> out.append(" | ").append(s.customName() == null ? s.getEntry() : plain(s.customName())));
        }
        p.activeBossBars().forEach(b -> out.append("\n  boss bar '").append(plain(b.name())).append("' ")
                .append(Math.round(b.progress() * 100)).append("% ").append(b.color()));
        return out.toString();
    }

    private static String slots(Inventory inventory) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < inventory.getSize(); i++) {
            ItemStack item = inventory.getItem(i);
            if (item != null) {
                out.append(' ').append(i).append('=').append(item);
                List<Component> lore = item.getItemMeta().lore();
                if (lore != null) {
                    out.append(lore.stream().map(Server::plain).toList());
                }
            }
        }
        return out.isEmpty() ? " (empty)" : out.toString();
    }

    private static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }
}
