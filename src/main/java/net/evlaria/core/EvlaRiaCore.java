/*
 * Starts and stops the network core and serves as the EvlaRiaApi service. onEnable builds, in
 * order, the config from the Bukkit config plus environment variables, then messages, the proxy
 * messenger, the API client and the optional database pool. It then puts subcommands into the
 * shared registry, registers the /nc root through the command lifecycle event, hooks listeners,
 * and starts the game runtime and both heartbeats. Only after all that does it publish itself as a
 * service. Config, messages, messenger, client and database live in volatile fields that are read
 * through suppliers or accessors, so a reload that swaps them reaches every user. onDisable
 * unregisters the service first, then stops tasks, writes an OFFLINE row and closes resources.
 */
package net.evlaria.core;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.evlaria.core.api.EvlaRiaApi;
import net.evlaria.core.command.CoreCommands;
import net.evlaria.core.command.LinkCommand;
import net.evlaria.core.command.SubcommandRegistry;
import net.evlaria.core.config.CoreConfig;
import net.evlaria.core.db.CoreTables;
import net.evlaria.core.db.Database;
import net.evlaria.core.game.GameCommands;
import net.evlaria.core.game.GameListener;
import net.evlaria.core.game.GameManager;
import net.evlaria.core.game.GameService;
import net.evlaria.core.game.TemplateWorlds;
import net.evlaria.core.http.ApiClient;
import net.evlaria.core.i18n.Messages;
import net.evlaria.core.listener.CoreListener;
import net.evlaria.core.messaging.ProxyMessenger;
import net.evlaria.core.web.GameStatsReporter;
import net.evlaria.core.web.WebHeartbeat;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * The core plugin and the EvlaRiaApi service that modules look up; it owns config, messages,
 * messenger, API client, optional database pool and the game runtime, and builds the /nc tree from
 * the shared subcommand registry.
 */
public class EvlaRiaCore extends JavaPlugin implements EvlaRiaApi {

    public static final String ID = "evlaria-core";

    private final SubcommandRegistry subcommands = new SubcommandRegistry();

    /**
     * Defaults to the process environment. CoreConfig.from reads it in both onEnable and
     * reloadCore, so a replacement only takes effect if it is set before one of them runs.
     */
    private Map<String, String> environment = System.getenv();
    private volatile CoreConfig config;
    private volatile Messages messages;
    private volatile ProxyMessenger messenger;
    private volatile ApiClient apiClient;
    private volatile Database database;
    /**
     * Set to true by the lifecycle handler once it has built the /nc root. registerSubcommand
     * reads it to warn about subcommands that arrive too late for that tree.
     */
    private volatile boolean commandsBuilt;
    /**
     * The repeating status task. startHeartbeat replaces it, and it stays null while
     * heartbeatSeconds is zero or negative.
     */
    private BukkitTask heartbeat;
    private WebHeartbeat webHeartbeat;
    private GameManager games;

    void environment(Map<String, String> env) {
        this.environment = Map.copyOf(env);
    }

    @Override
    public void onEnable() {
        // Writes the bundled config.yml when none exists yet, so that getConfig below reads a
        // complete file.
        saveDefaultConfig();
        ensurePermissions();

        this.config = CoreConfig.from(getConfig(), environment);
        this.messages = new Messages(config.defaultLanguage(), Messages.loadBundles(this));
        this.messenger = new ProxyMessenger(this);
        messenger.enable();
        this.apiClient = new ApiClient(config.api());
        openDatabase(config.database());

        // Core subcommands go in before the COMMANDS event builds the root, so they are part of
        // the first tree. These direct register calls skip the late-registration warning.
        CoreCommands.registerAll(subcommands, getName(), () -> this, this::reloadCore);
        subcommands.register(getName(), new LinkCommand(this, () -> this).build());
        // The game manager gets suppliers instead of values. After a reload it sees the new
        // config, messages, messenger and pool without being rebuilt. database comes through as an
        // Optional that is empty while no pool is open.
        this.games = new GameManager(this, () -> config, () -> messages, this::database,
                () -> messenger, new TemplateWorlds(this, mapsFolder()));
        subcommands.register(getName(), GameCommands.game(() -> games));
        registerCommandRoot();
        getServer().getPluginManager().registerEvents(new CoreListener(this), this);
        getServer().getPluginManager().registerEvents(new GameListener(games), this);
        getServer().getPluginManager().registerEvents(new GameStatsReporter(this, () -> config, () -> apiClient), this);
        games.enable();
        startHeartbeat();
        this.webHeartbeat = new WebHeartbeat(this, () -> config, () -> apiClient);
        webHeartbeat.start();

        // Registered last, so EvlaRiaApi.find() only returns a core whose fields are all set.
        getServer().getServicesManager().register(EvlaRiaApi.class, this, this, ServicePriority.Normal);
        // Reports the effective server id, API base URL and whether a database is configured.
        getLogger().info("EvlaRia core " + version() + " enabled (server " + config.serverId()
                + ", api " + config.api().baseUrl()
                + ", database " + (config.databaseEnabled() ? "on" : "off") + ")");
    }

    @Override
    public void onDisable() {
        // Unregisters first, so find() stops returning this core before its resources are torn
        // down.
        getServer().getServicesManager().unregisterAll(this);
        if (heartbeat != null) {
            heartbeat.cancel();
        }
        if (games != null) {
            games.disable();
        }

        // Takes a local copy and clears the field. database() then returns empty, and the
        // migration failure callback (database == db) no longer matches, so it will not close this
        // pool a second time.
        Database db = this.database;
        this.database = null;
        if (db != null) {
            // Records OFFLINE with zero players, while keeping the max player count.
            writeStatus(db, "OFFLINE", 0, getServer().getMaxPlayers());
            db.close();
        }
        if (messenger != null) {
            messenger.disable();
        }
        if (webHeartbeat != null) {
            // The offline notice uses the API client, so apiClient is shut down only after it.
            webHeartbeat.sendOffline(Duration.ofSeconds(2));
        }
        if (apiClient != null) {
            apiClient.shutdown();
        }
    }

    /**
     * Each node is added only if it is not already known, because Bukkit's addPermission throws on
     * a duplicate name. Admin nodes default to OP and the others to TRUE.
     */
    private void ensurePermissions() {
        PluginManager pm = getServer().getPluginManager();
        if (pm.getPermission(CoreCommands.PERM_ADMIN) == null) {
            pm.addPermission(new Permission(CoreCommands.PERM_ADMIN, PermissionDefault.OP));
        }
        if (pm.getPermission(CoreCommands.PERM_SERVER) == null) {
            pm.addPermission(new Permission(CoreCommands.PERM_SERVER, PermissionDefault.TRUE));
        }
        if (pm.getPermission(LinkCommand.PERM_LINK) == null) {
            pm.addPermission(new Permission(LinkCommand.PERM_LINK, PermissionDefault.TRUE));
        }
        if (pm.getPermission(GameCommands.PERM_GAME) == null) {
            pm.addPermission(new Permission(GameCommands.PERM_GAME, PermissionDefault.TRUE));
        }
        if (pm.getPermission(GameCommands.PERM_GAME_ADMIN) == null) {
            pm.addPermission(new Permission(GameCommands.PERM_GAME_ADMIN, PermissionDefault.OP));
        }
    }

    private void registerCommandRoot() {
        try {
            // The handler runs on each COMMANDS lifecycle event and builds the root from whatever
            // the registry holds at that moment. A reload therefore picks up late additions.
            getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> {
                event.registrar().register(subcommands.buildRoot(CoreCommands.help(() -> this)),
                        "EvlaRia network commands", List.of("evlaria"));
                // The config is read when the event fires, so the play command follows the latest
                // reloaded setting.
                if (config.games().playCommand()) {
                    event.registrar().register(GameCommands.play(() -> games).build(),
                            "Open the game menu");
                }
                commandsBuilt = true;
            });
        } catch (UnsupportedOperationException e) {
            // Without the lifecycle API the root is simply absent.
            getLogger().warning("Command lifecycle API unavailable, /" + SubcommandRegistry.ROOT
                    + " not registered: " + e.getMessage());
        }
    }

    /**
     * Opens the shared connection pool and starts its migration. The migration
     * runs in the background; if it fails the pool is torn down again.
     */
    private void openDatabase(CoreConfig.DatabaseSettings settings) {
        // With no URL configured, the field stays null and database() returns empty.
        if (!settings.enabled()) {
            getLogger().warning("No database url configured (database.url / EVLARIA_DB_URL): "
                    + "database features are disabled");
            return;
        }
        final Database db;
        try {
            // Any failure here leaves database null and the plugin enabled.
            db = Database.open(settings, getLogger());
        } catch (RuntimeException | LinkageError e) {
            // LinkageError: a missing or incompatible driver only disables the
            // database features, it never leaves the plugin half-enabled.
            getLogger().log(Level.SEVERE, "Could not set up the database pool, database features are disabled", e);
            return;
        }
        // The field is set before the migration finishes, so callers can get the pool while the
        // migration is still running.
        this.database = db;
        db.migrate().exceptionally(e -> {
            // Tears down only if this pool is still the current one. If a reload or onDisable has
            // already swapped or cleared it, that path owns closing it. The close runs off the
            // calling thread.
            if (database == db) {
                database = null;
                CompletableFuture.runAsync(db::close);
            }
            return null;
        });
    }

    /** @return null on success, else the failure (also logged and reported to the sender). */
    Throwable reloadCore() {
        // Failures return the exception instead of throwing. Steps completed before the failure
        // stay applied.
        try {
            reloadConfig();
            // The new config is parsed before anything is swapped. A config that throws here
            // leaves the running state untouched.
            CoreConfig next = CoreConfig.from(getConfig(), environment);
            messages.replace(next.defaultLanguage(), Messages.loadBundles(this));
            // The old client is shut down once replaced; requests it already sent still complete.
            ApiClient oldClient = apiClient;
            apiClient = new ApiClient(next.api());
            // Callers that read apiClient after the swap get the new client.
            oldClient.shutdown();

            // The previous config is kept so the database settings can be compared with it below.
            CoreConfig previous = this.config;
            this.config = next;
            // Changed database settings, or no open pool, mean a fresh pool.
            Database current = this.database;
            // Example: same database settings and an open pool means the pool is kept. Different
            // settings, or a pool lost to a failed migration, means the old one is closed
            // asynchronously and a new one is opened.
            if (!next.database().equals(previous.database()) || current == null) {
                this.database = null;
                if (current != null) {
                    CompletableFuture.runAsync(current::close);
                }
                // This may leave database null again if the new settings are disabled or the pool
                // cannot be opened.
                openDatabase(next.database());
            }
            // Restarts the task with the new heartbeatSeconds.
            startHeartbeat();
            if (webHeartbeat != null) {
                webHeartbeat.start();
            }

            getLogger().info("Reloaded configuration (server " + next.serverId() + ")");
            return null;
        } catch (RuntimeException e) {
            getLogger().log(Level.SEVERE, "Reload failed", e);
            return e;
        }
    }

    /**
     * Always cancels the previous task first, so repeated reloads never leave two timers running.
     */
    private void startHeartbeat() {
        if (heartbeat != null) {
            heartbeat.cancel();
        }
        heartbeat = null;
        int seconds = config.heartbeatSeconds();
        if (seconds <= 0) {
            return;
        }
        // Bukkit ticks run at 20 per second. For example, 15 seconds gives a 300-tick period, with
        // the first run after 20 ticks. The long literal keeps the multiplication out of int
        // overflow.
        long period = seconds * 20L;
        heartbeat = getServer().getScheduler().runTaskTimer(this, () -> {
            // The field is re-read on every run, so a swapped or dropped pool is picked up. Runs
            // are skipped while no pool is open.
            Database db = this.database;
            if (db == null) {
                return;
            }
            writeStatus(db, "ONLINE", getServer().getOnlinePlayers().size(),
                    getServer().getMaxPlayers());
            // Game status write failures are logged only at FINE, so they do not stop the timer.
            games.publishStatus(db).exceptionally(e -> {
                getLogger().log(Level.FINE, "Game status write failed", e);
                return null;
            });
        }, 20L, period);
    }

    /**
     * Failures are logged at FINE and the returned future completes normally with null.
     */
    private CompletableFuture<Void> writeStatus(Database db, String state, int players, int maxPlayers) {
        // Snapshot of the config for the database task.
        CoreConfig c = config;
        // The timestamp is taken on the caller's thread, so it records when the write was
        // requested.
        Instant now = Instant.now();
        return db.execute(conn -> {
                    CoreTables.upsertServer(conn, c.serverId(), c.serverKind(), players, maxPlayers, state, now);
                    return null;
                })
                .exceptionally(e -> {
                    getLogger().log(Level.FINE, "Server status write failed", e);
                    return null;
                });
    }

    @Override
    public String version() {
        // Read from the plugin's metadata.
        return getPluginMeta().getVersion();
    }

    @Override
    public String serverId() {
        return config.serverId();
    }

    @Override
    public CoreConfig config() {
        return config;
    }

    @Override
    public Messages messages() {
        return messages;
    }

    @Override
    public Optional<Database> database() {
        // Empty when the database is disabled, when opening failed, after a failed migration,
        // while a reload is swapping pools, or after shutdown.
        return Optional.ofNullable(database);
    }

    @Override
    public ProxyMessenger messenger() {
        return messenger;
    }

    @Override
    public ApiClient apiClient() {
        return apiClient;
    }

    @Override
    public GameService games() {
        return games;
    }

    @Override
    public void registerSubcommand(Plugin owner, LiteralArgumentBuilder<CommandSourceStack> subcommand) {
        // The registry throws IllegalArgumentException for a name that is not lower case or
        // already taken. In that case no warning is logged.
        subcommands.register(owner, subcommand);
        // A node registered after the tree was built only shows up once the tree is rebuilt.
        if (commandsBuilt) {
            getLogger().warning("/" + SubcommandRegistry.ROOT + " " + subcommand.getLiteral()
                    + " from " + owner.getName()
                    + " was registered after the command tree was built; it appears after /minecraft:reload");
        }
    }

    /**
     * The same registry that builds the /nc root.
     */
    public SubcommandRegistry subcommands() {
        return subcommands;
    }

    /** Where arena maps live, the {@code maps} folder inside the data folder. */
    public Path mapsFolder() {
        // The same path is handed to TemplateWorlds in onEnable.
        return getDataFolder().toPath().resolve("maps");
    }

    WebHeartbeat webHeartbeat() {
        return webHeartbeat;
    }

    /**
     * Waits, up to the timeout, for a no-op query on the current database, if
     * one is open.
     */
    void awaitDatabase(long timeout, TimeUnit unit) throws Exception {
        // Reads the field once, so a concurrent swap does not change which pool is awaited. A
        // timeout or query failure surfaces as the exception from Future.get.
        Database db = this.database;
        if (db != null) {
            db.query(c -> null).get(timeout, unit);
        }
    }
}
