/*
 * Implements /nc link. The handler checks that the executor is a player, that linking is enabled
 * in the live config and that the player's cooldown has passed, then asks the web API for a code
 * asynchronously. The result is handled back on the main thread through the scheduler: the player
 * is looked up again by UUID and sent either the clickable code and website link or a failure
 * message. lastRequest is the only shared state. tryAcquire stamps it, and a failed request
 * removes the stamp so the player can retry at once. The package-private constructor lets a caller
 * supply the clock the cooldown runs on.
 */
package net.evlaria.core.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.evlaria.core.api.EvlaRiaApi;
import net.evlaria.core.config.CoreConfig;
import net.evlaria.core.http.ApiException;
import net.evlaria.core.i18n.Messages;
import net.evlaria.core.web.WebApi;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * {@code /nc link}: a player asks the API for a one-time code and gets it back
 * together with the website URL. Clicking the code copies it, clicking the URL
 * opens it. Requests are limited per player by a cooldown.
 */
public final class LinkCommand {

    public static final String PERM_LINK = "evlaria.link";

    private final Plugin plugin;
    private final Supplier<EvlaRiaApi> api;
    private final LongSupplier clock;
    /**
     * Holds the time of each player's last accepted request, in clock milliseconds. Entries are
     * removed only when a request fails.
     */
    private final Map<UUID, Long> lastRequest = new ConcurrentHashMap<>();

    public LinkCommand(Plugin plugin, Supplier<EvlaRiaApi> api) {
        // Uses wall-clock milliseconds.
        this(plugin, api, System::currentTimeMillis);
    }

    LinkCommand(Plugin plugin, Supplier<EvlaRiaApi> api, LongSupplier clock) {
        this.plugin = plugin;
        this.api = api;
        this.clock = clock;
    }

    public LiteralArgumentBuilder<CommandSourceStack> build() {
        return Commands.literal("link")
                .requires(src -> src.getSender().hasPermission(PERM_LINK))
                .executes(ctx -> {
                    EvlaRiaApi a = api.get();
                    Messages m = a.messages();
                    if (!(ctx.getSource().getExecutor() instanceof Player player)) {
                        m.send(ctx.getSource().getSender(), "core.link.players-only");
                        return 0;
                    }
                    CoreConfig.LinkSettings settings = a.config().link();
                    // Disabled linking is reported without touching the cooldown.
                    if (!settings.enabled()) {
                        // The command stays registered so a reload can flip it on.
                        m.send(player, "core.link.disabled");
                        return 0;
                    }
                    // The cooldown is stamped before the request is sent, so a second /nc link
                    // during a slow request is refused.
                    if (!tryAcquire(player.getUniqueId(), settings.cooldown())) {
                        m.send(player, "core.link.cooldown");
                        return 0;
                    }
                    m.send(player, "core.link.requesting");
                    request(player, settings.websiteUrl());
                    return Command.SINGLE_SUCCESS;
                });
    }

    /** @return true if the player may request now; false while the cooldown runs. */
    boolean tryAcquire(UUID player, Duration cooldown) {
        // Example: with a 60 s cooldown and a previous stamp of 10000, now 50000 gives 40000 <
        // 60000, so the request is refused. Now 70000 gives 60000, which is allowed and
        // re-stamped. A zero cooldown always allows the request.
        long now = clock.getAsLong();
        Long previous = lastRequest.get(player);
        if (previous != null && now - previous < cooldown.toMillis()) {
            return false;
        }
        lastRequest.put(player, now);
        return true;
    }

    private void request(Player player, String websiteUrl) {
        UUID uuid = player.getUniqueId();
        // The completion may arrive on any thread. runTask moves the handling onto the main server
        // thread before any player or message call.
        WebApi.startLink(api.get().apiClient(), uuid, player.getName())
                .whenComplete((code, error) -> plugin.getServer().getScheduler().runTask(plugin, () -> {
                    // The player may have logged out while waiting. In that case nothing is sent
                    // and the cooldown stamp stays.
                    Player online = plugin.getServer().getPlayer(uuid);
                    if (online == null) {
                        return;
                    }
                    Messages m = api.get().messages();
                    if (error != null) {
                        // Unwraps a CompletionException so the status check sees the underlying
                        // ApiException.
                        Throwable cause = error instanceof CompletionException && error.getCause() != null
                                ? error.getCause() : error;
                        boolean unavailable = cause instanceof ApiException ex
                                && (ex.status() == 401 || ex.status() == 503);
                        // 401 and 503 are logged as warnings; any failure frees the
                        // cooldown so the player can retry at once.
                        plugin.getLogger().log(unavailable ? Level.WARNING : Level.INFO,
                                "Link code request for " + online.getName() + " failed: " + cause);
                        m.send(online, unavailable ? "core.link.unavailable" : "core.link.failed");
                        lastRequest.remove(uuid);
                        return;
                    }
                    m.send(online, "core.link.code",
                            Placeholder.component("code", codeComponent(m, online, code.code())),
                            Placeholder.component("link", linkComponent(websiteUrl)),
                            Placeholder.unparsed("minutes", String.valueOf(Math.max(1, code.expiresInSeconds() / 60))));
                }));
    }

    /**
     * The hover text is resolved in the viewing player's language. Clicking copies the code
     * itself.
     */
    static Component codeComponent(Messages m, Player player, String code) {
        return Component.text(code, NamedTextColor.GREEN, TextDecoration.BOLD)
                .clickEvent(ClickEvent.copyToClipboard(code))
                .hoverEvent(HoverEvent.showText(m.get(player, "core.link.copy-hover")));
    }

    /**
     * The URL is shown as-is and opened on click.
     */
    static Component linkComponent(String url) {
        return Component.text(url, NamedTextColor.AQUA, TextDecoration.UNDERLINED)
                .clickEvent(ClickEvent.openUrl(url));
    }
}
