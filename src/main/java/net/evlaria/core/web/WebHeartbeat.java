package net.evlaria.core.web;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.logging.Level;

import net.evlaria.core.config.CoreConfig;
import net.evlaria.core.http.ApiClient;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * The Paper side of the server heartbeat: periodically announces this server
 * and its player count to the site.
 *
 * <p>The id is validated up front against {@code [a-z0-9_-]{1,32}} and a bad one
 * is logged plainly instead of being sent. A failed heartbeat is logged once,
 * at the first failing send, and then stays quiet until a send succeeds again.
 */
public final class WebHeartbeat {

    public static final String ONLINE = "ONLINE";
    public static final String OFFLINE = "OFFLINE";

    private final Plugin plugin;
    private final Supplier<CoreConfig> config;
    private final Supplier<ApiClient> client;

    private BukkitTask task;
    /** Whether the last send failed, for once-until-it-works error logging. */
    private volatile boolean failing;
    /** The validated id sent with every beat; {@code null} whenever no timer runs. */
    private volatile String activeId;

    public WebHeartbeat(Plugin plugin, Supplier<CoreConfig> config, Supplier<ApiClient> client) {
        this.plugin = plugin;
        this.config = config;
        this.client = client;
    }

    /** Starts (or restarts) the heartbeat when it is enabled, a key is present and the id is valid. */
    public void start() {
        // Any running timer is cancelled first, so calling start twice never leaves two timers
        // beating.
        stop();
        CoreConfig c = config.get();
        // Cleared before the checks so that every early return leaves active() false and beat()
        // doing nothing.
        activeId = null;
        if (!c.webHeartbeat().enabled()) {
            return;
        }
        if (!client.get().hasKey()) {
            plugin.getLogger().info("Web heartbeat off: no api.key / EVLARIA_API_KEY set");
            return;
        }
        String id = WebApi.heartbeatId(c.serverId());
        if (id == null) {
            plugin.getLogger().warning("Web heartbeat off: server id '" + c.serverId()
                    + "' does not match [a-z0-9_-]{1,32}");
            return;
        }
        activeId = id;
        // The interval is converted to ticks at 20 per second with a floor of one second, so 0 s
        // or 500 ms becomes 20 ticks and 30 s becomes 600.
        long period = Math.max(1, c.webHeartbeat().interval().toSeconds()) * 20L;
        // The first beat waits 40 ticks, about two seconds, after start.
        task = plugin.getServer().getScheduler().runTaskTimer(plugin, () -> beat(ONLINE), 40L, period);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
        }
        task = null;
    }

    /** Whether heartbeats currently run — enabled, keyed, with a valid id. */
    public boolean active() {
        return task != null && activeId != null;
    }

    public void beat(String state) {
        // Read once into a local so a concurrent stop or sendOffline clearing the field cannot
        // change the id halfway through a send.
        String id = activeId;
        if (id == null) {
            return;
        }
        WebApi.ServerStatus status = status(id, state);
        WebApi.heartbeat(client.get(), status, config.get().api().timeout())
                .whenComplete((ok, error) -> {
                    if (error == null) {
                        if (failing) {
                            plugin.getLogger().info("Web heartbeat works again");
                        }
                        failing = false;
                    } else if (!failing) {
                        failing = true;
                        plugin.getLogger().log(Level.WARNING,
                                "Web heartbeat failed (logged once until it works again): " + error);
                    }
                });
    }

    /** Best-effort final beat marking the server {@code OFFLINE} on shutdown. */
    public void sendOffline(Duration timeout) {
        // The id is captured before stop() so the OFFLINE beat can still be sent after the timer
        // is gone.
        String id = activeId;
        stop();
        if (id == null) {
            return;
        }
        try {
            // This blocks the calling thread for up to the timeout, the same timeout being given
            // to the request itself.
            WebApi.heartbeat(client.get(), status(id, OFFLINE), timeout).get(timeout.toMillis(), TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            plugin.getLogger().log(Level.FINE, "OFFLINE heartbeat failed", e);
            // The interrupt flag is restored so shutdown code further up still sees the
            // interruption.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
        // Cleared only after the final send, so a beat racing with shutdown may still report
        // ONLINE.
        activeId = null;
    }

    /** The presence one send reports, counted live from the running server. */
    private WebApi.ServerStatus status(String id, String state) {
        boolean online = ONLINE.equals(state);
        return new WebApi.ServerStatus(id, config.get().serverKind(),
                online ? plugin.getServer().getOnlinePlayers().size() : 0,
                plugin.getServer().getMaxPlayers(), state);
    }
}
