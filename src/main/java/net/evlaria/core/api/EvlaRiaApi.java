package net.evlaria.core.api;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.Optional;

import net.evlaria.core.config.CoreConfig;
import net.evlaria.core.db.Database;
import net.evlaria.core.game.GameService;
import net.evlaria.core.http.ApiClient;
import net.evlaria.core.i18n.Messages;
import net.evlaria.core.messaging.ProxyMessenger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Service interface other plugins use to reach the core; find() returns empty until the core has
 * registered it in onEnable.
 */
public interface EvlaRiaApi {

    String version();

    String serverId();

    CoreConfig config();

    Messages messages();

    Optional<Database> database();

    ProxyMessenger messenger();

    ApiClient apiClient();

    /** The arena runtime. */
    GameService games();

    /**
     * Adds {@code /nc &lt;name&gt;}, owned by the given plugin. The tree is
     * built while commands register; a node that arrives after that is
     * reported in the log and appears after {@code /minecraft:reload}.
     */
    void registerSubcommand(Plugin owner, LiteralArgumentBuilder<CommandSourceStack> subcommand);

    /** Looks the core up through the services manager. */
    static Optional<EvlaRiaApi> find() {
        RegisteredServiceProvider<EvlaRiaApi> rsp = Bukkit.getServicesManager().getRegistration(EvlaRiaApi.class);
        // Empty when no provider is registered, as before enable or after disable.
        return Optional.ofNullable(rsp).map(RegisteredServiceProvider::getProvider);
    }

    static EvlaRiaApi get() {
        // Throws IllegalStateException instead of returning empty, for callers that require the
        // core.
        return find().orElseThrow(() -> new IllegalStateException("EvlaRiaCore is not enabled"));
    }
}
