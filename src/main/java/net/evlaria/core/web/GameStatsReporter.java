package net.evlaria.core.web;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.logging.Level;

import net.evlaria.core.config.CoreConfig;
import net.evlaria.core.game.event.GameEndEvent;
import net.evlaria.core.http.ApiClient;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

/**
 * Consumes {@link GameEndEvent} and posts the outcome to the web stats
 * endpoint.
 *
 * <p>Same reporting style as {@link WebHeartbeat}: a failed submission is logged
 * once until it works again. An invalid game type or server id is warned about
 * once and the stats are dropped.
 */
public final class GameStatsReporter implements Listener {

    private final Plugin plugin;
    private final Supplier<CoreConfig> config;
    private final Supplier<ApiClient> client;

    /** Whether the last submission failed, for once-until-it-works logging. */
    private volatile boolean failing;

    /** One-time warning that stats are being dropped for a bad id or game type. */
    private boolean warnedInvalid;

    public GameStatsReporter(Plugin plugin, Supplier<CoreConfig> config, Supplier<ApiClient> client) {
        this.plugin = plugin;
        this.config = config;
        this.client = client;
    }

    /**
     * MONITOR priority runs after every other handler, so the event is only read here and never
     * changed.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onGameEnd(GameEndEvent event) {
        CoreConfig c = config.get();
        // A stopped game, stats switched off or a missing API key all end here silently, before
        // any id is checked.
        if (event.stopped() || !c.games().stats() || !client.get().hasKey()) {
            return;
        }
        WebApi.GameStats stats = stats(event, c.serverId());
        // The invalid-id warning fires at most once per reporter instance; later games with a bad
        // id drop their stats without a log line.
        if (stats == null) {
            if (!warnedInvalid) {
                warnedInvalid = true;
                plugin.getLogger().warning("Game stats not sent: game type '" + event.gameType()
                        + "' or server id '" + c.serverId() + "' does not match [a-z0-9_-]{1,32}");
            }
            return;
        }
        // A game with no participants is not posted at all.
        if (stats.players().isEmpty()) {
            return;
        }
        // The callback runs on whatever thread completes the future, which is why failing is
        // volatile.
        WebApi.postGameStats(client.get(), stats, c.api().timeout()).whenComplete((ok, error) -> {
            if (error == null) {
                if (failing) {
                    plugin.getLogger().info("Game stats reporting works again");
                }
                failing = false;
            } else if (!failing) {
                failing = true;
                plugin.getLogger().log(Level.WARNING,
                        "Could not send game stats (logged once until it works again): " + error);
            }
        });
    }

    /** The wire payload for a game outcome, or {@code null} when identity is invalid. */
    public static WebApi.GameStats stats(GameEndEvent event, String serverId) {
        // Both ids go through the same trimming and lowercasing as the heartbeat, so "Bed_Wars "
        // is sent as "bed_wars".
        String game = WebApi.heartbeatId(event.gameType());
        String server = WebApi.heartbeatId(serverId);
        if (game == null || server == null) {
            return null;
        }
        List<WebApi.PlayerResult> players = new ArrayList<>();
        for (Map.Entry<UUID, String> e : event.participants().entrySet()) {
            players.add(new WebApi.PlayerResult(e.getKey(), e.getValue(), event.won(e.getKey()), event.score(e.getKey())));
        }
        // A negative duration is clamped to 0 seconds; fractions of a second are dropped, so 59.9
        // s becomes 59.
        return new WebApi.GameStats(game, server, Math.max(0, event.duration().toSeconds()), players);
    }
}
