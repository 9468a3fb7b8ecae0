/*
 * Turns a Bukkit configuration section and a map of environment values into one immutable tree of
 * settings records. `from` resolves each string through `pick`, where a non-blank environment
 * value beats a non-blank config value, which beats a built-in fallback. It then clamps numbers to
 * minimums, or ranges, before building the nested records. The compact constructors reject null
 * parts and freeze the server list. `GameSettings.hostsGames` later combines the hosting mode with
 * the server kind and database availability. The `toString` overrides of the database and API
 * records keep the password and key out of printed output.
 */
package net.evlaria.core.config;

import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Immutable CORE settings, resolved once from config.yml with environment-variable overrides.
 * Secrets (database credentials, API key) can come from the environment instead of config.yml.
 */
public record CoreConfig(String serverId, String serverKind, String defaultLanguage,
                         DatabaseSettings database, ApiSettings api,
                         List<String> networkServers, int heartbeatSeconds,
                         LinkSettings link, WebHeartbeatSettings webHeartbeat,
                         GameSettings games) {

    /**
     * Keys looked up in the `env` map passed to `from`; only these settings can be overridden that
     * way, and numeric and boolean settings come from the config section alone.
     */
    public static final String ENV_SERVER_ID = "EVLARIA_SERVER_ID";
    public static final String ENV_SERVER_KIND = "EVLARIA_SERVER_KIND";
    public static final String ENV_DEFAULT_LANGUAGE = "EVLARIA_DEFAULT_LANGUAGE";
    public static final String ENV_DB_URL = "EVLARIA_DB_URL";
    public static final String ENV_DB_USER = "EVLARIA_DB_USER";
    public static final String ENV_DB_PASSWORD = "EVLARIA_DB_PASSWORD";
    public static final String ENV_API_BASE = "EVLARIA_API_BASE";
    public static final String ENV_API_KEY = "EVLARIA_API_KEY";
    public static final String ENV_LINK_URL = "EVLARIA_LINK_URL";
    public static final String ENV_GAMES_MODE = "EVLARIA_GAMES_MODE";
    public static final String ENV_GAMES_RETURN_SERVER = "EVLARIA_GAMES_RETURN_SERVER";

    public static final String DEFAULT_SERVER_ID = "dev";
    public static final String DEFAULT_LANGUAGE = "en";
    public static final String DEFAULT_API_BASE = "http://localhost:3000";

    /** Settings for linking in-game accounts with the website. */
    public record LinkSettings(boolean enabled, String websiteUrl, Duration cooldown) {
    }

    /** Settings for the server → website heartbeat. */
    public record WebHeartbeatSettings(boolean enabled, Duration interval) {
    }

    /**
     * How a server runs game arenas.
     * <p>Without a database every server hosts its own games, whatever the mode.
     * With a database: AUTO hosts on every server except the lobby, HOST always hosts,
     * LOBBY never hosts.
     */
    public enum GameHosting { AUTO, HOST, LOBBY }

    /** Settings for the games: hosting mode, arena limits and timers. */
    public record GameSettings(GameHosting hosting, int maxArenas, int countdownSeconds,
                               int fullCountdownSeconds, int endingSeconds,
                               String returnServer, boolean playCommand,
                               Duration serverStaleAfter, Duration queueTtl, boolean stats) {
        /**
         * A null `returnServer` is rejected, but an empty one is allowed and is what `from`
         * produces when neither source sets it.
         */
        public GameSettings {
            Objects.requireNonNull(hosting);
            Objects.requireNonNull(returnServer);
        }

        /** Whether this server runs its own arenas. Without a database it always does. */
        public boolean hostsGames(String serverKind, boolean databaseAvailable) {
            // The database check comes first, so a server without a database hosts even when the
            // mode is LOBBY.
            if (!databaseAvailable) {
                return true;
            }
            return switch (hosting) {
                case HOST -> true;
                case LOBBY -> false;
                // This compares against lowercase "lobby"; `from` lowercases the kind, so a
                // configured "Lobby" still matches.
                case AUTO -> !"lobby".equals(serverKind);
            };
        }
    }

    /**
     * Every nested part is required, so a partially built config fails at construction rather than
     * on first use.
     */
    public CoreConfig {
        Objects.requireNonNull(serverId);
        Objects.requireNonNull(serverKind);
        Objects.requireNonNull(defaultLanguage);
        Objects.requireNonNull(database);
        Objects.requireNonNull(api);
        Objects.requireNonNull(link);
        Objects.requireNonNull(webHeartbeat);
        Objects.requireNonNull(games);
        // `List.copyOf` makes the list unmodifiable and throws on a null list or null element, so
        // later changes to the caller's list do not show through.
        networkServers = List.copyOf(networkServers);
    }

    public boolean databaseEnabled() {
        return database.enabled();
    }

    /** Database connection settings. An empty URL means "run without a database". */
    public record DatabaseSettings(String url, String user, String password, int poolSize) {
        public boolean enabled() {
            // A URL of only whitespace also counts as disabled, matching `pick`, which never
            // returns a blank env or config value.
            return !url.isBlank();
        }

        @Override
        public String toString() {
            // Never leak the password into logs.
            return "DatabaseSettings[url=" + url + ", user=" + user + ", poolSize=" + poolSize + "]";
        }
    }

    /** Website API settings. */
    public record ApiSettings(URI baseUrl, String key, Duration timeout) {
        @Override
        public String toString() {
            // Only whether a key is present is printed; an empty key shows as "<unset>" and any
            // other as "<set>".
            return "ApiSettings[baseUrl=" + baseUrl + ", key=" + (key.isEmpty() ? "<unset>" : "<set>")
                    + ", timeout=" + timeout + "]";
        }
    }

    /**
     * Resolve the effective configuration: environment overrides config value overrides default.
     * A missing serverKind is derived from the serverId ("lobby*" → lobby, otherwise game).
     */
    public static CoreConfig from(ConfigurationSection config, Map<String, String> env) {
        // The server id is resolved first because the kind fallback on the next line depends on
        // it.
        String serverId = pick(env, ENV_SERVER_ID, config.getString("server-id"), DEFAULT_SERVER_ID);
        // The derived kind is used only when neither source sets one, and the prefix test is
        // case-sensitive: "lobby-2" becomes "lobby", while "Lobby-2" becomes "game".
        String kind = pick(env, ENV_SERVER_KIND, config.getString("server-kind"),
                serverId.startsWith("lobby") ? "lobby" : "game").toLowerCase(Locale.ROOT);
        String language = pick(env, ENV_DEFAULT_LANGUAGE, config.getString("default-language"), DEFAULT_LANGUAGE)
                .toLowerCase(Locale.ROOT);

        // An empty URL fallback yields a disabled database, and the pool size is kept at least 1;
        // a configured 0 becomes 1.
        DatabaseSettings db = new DatabaseSettings(
                pick(env, ENV_DB_URL, config.getString("database.url"), ""),
                pick(env, ENV_DB_USER, config.getString("database.user"), "evlaria"),
                pick(env, ENV_DB_PASSWORD, config.getString("database.password"), ""),
                Math.max(1, config.getInt("database.pool-size", 4)));

        String base = pick(env, ENV_API_BASE, config.getString("api.base-url"), DEFAULT_API_BASE);
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        ApiSettings api = new ApiSettings(
                URI.create(base),
                pick(env, ENV_API_KEY, config.getString("api.key"), ""),
                Duration.ofSeconds(Math.max(1, config.getInt("api.timeout-seconds", 10))));

        // The default list is used only when the key is missing or not a list; an empty list in
        // config stays empty.
        List<String> servers = config.isList("network.servers")
                ? config.getStringList("network.servers") : List.of("lobby", "game-1");
        // Negative heartbeat values are raised to 0.
        int heartbeat = Math.max(0, config.getInt("status.heartbeat-seconds", 15));

        LinkSettings link = new LinkSettings(
                config.getBoolean("link.enabled", false),
                stripSlash(pick(env, ENV_LINK_URL, config.getString("link.website-url"), base + "/account")),
                Duration.ofSeconds(Math.max(0, config.getInt("link.cooldown-seconds", 10))));

        WebHeartbeatSettings webHeartbeat = new WebHeartbeatSettings(
                config.getBoolean("web-heartbeat.enabled", false),
                Duration.ofSeconds(Math.max(5, config.getInt("web-heartbeat.interval-seconds", 30))));

        GameHosting hosting;
        try {
            // The mode is uppercased, so "host" or "Host" both select HOST.
            hosting = GameHosting.valueOf(
                    pick(env, ENV_GAMES_MODE, config.getString("games.mode"), "auto").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            hosting = GameHosting.AUTO; // an unknown mode falls back to the default
        }
        // The countdown is computed first because it also caps the full-lobby countdown below.
        int countdown = Math.max(1, config.getInt("games.countdown-seconds", 30));
        GameSettings games = new GameSettings(
                hosting,
                Math.max(1, config.getInt("games.max-arenas", 4)),
                countdown,
                Math.max(1, Math.min(countdown, config.getInt("games.full-countdown-seconds", 10))),
                Math.max(1, config.getInt("games.ending-seconds", 8)),
                pick(env, ENV_GAMES_RETURN_SERVER, config.getString("games.return-server"), ""),
                config.getBoolean("games.play-command", true),
                Duration.ofSeconds(Math.max(5, config.getInt("games.server-stale-seconds", 45))),
                Duration.ofSeconds(Math.max(10, config.getInt("games.queue-ttl-seconds", 120))),
                config.getBoolean("games.stats", true));

        return new CoreConfig(serverId, kind, language, db, api, servers, heartbeat, link, webHeartbeat, games);
    }

    private static String stripSlash(String s) {
        // Removes at most one trailing slash.
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    /**
     * Env and config values are trimmed when used, but the fallback is returned as given. Example:
     * env " lobby-1 " gives "lobby-1", and a blank env value falls through to the config value.
     */
    private static String pick(Map<String, String> env, String envKey, String configured, String fallback) {
        String fromEnv = env.get(envKey);
        if (fromEnv != null && !fromEnv.isBlank()) {
            return fromEnv.trim();
        }
        if (configured != null && !configured.isBlank()) {
            return configured.trim();
        }
        return fallback;
    }
}
