/*
 * Builds the core's own brigadier literals (version, reload and server) and the help handler for
 * bare /nc. Each one looks up the live core through a Supplier<EvlaRiaApi> when it runs, so
 * messages and config replaced by a reload are used without rebuilding the nodes. Permission
 * checks sit in requires(), which is also what the root's help listing and tab completion use to
 * hide subcommands from senders who lack them. Reload delegates to a Reloader that reports failure
 * by returning the Throwable instead of throwing.
 */
package net.evlaria.core.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.evlaria.core.api.EvlaRiaApi;
import net.evlaria.core.i18n.Messages;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The core's own {@code /nc} subcommands and root fallback, registered through
 * the same {@link SubcommandRegistry} that modules use.
 */
public final class CoreCommands {

    /**
     * Gates reload. The core adds it with an OP default.
     */
    public static final String PERM_ADMIN = "evlaria.admin";
    /**
     * Gates server. The core adds it with a TRUE default.
     */
    public static final String PERM_SERVER = "evlaria.server";

    private CoreCommands() {
    }

    /**
     * Lets the reload command run without knowing the plugin class. A null result means success.
     */
    @FunctionalInterface
    public interface Reloader {
        /** @return null on success, else the failure that stopped the reload. */
        Throwable reload();
    }

    /**
     * All three go under one owner name, so unregisterAll(owner) can drop them together. Each
     * register call throws if the name is already taken.
     */
    public static void registerAll(SubcommandRegistry registry, String owner,
            Supplier<EvlaRiaApi> api, Reloader reloader) {
        registry.register(owner, version(api));
        registry.register(owner, reload(api, reloader));
        registry.register(owner, server(api));
    }

    /** Fallback for bare {@code /nc}: a header and one line per given subcommand name. */
    public static SubcommandRegistry.HelpHandler help(Supplier<EvlaRiaApi> api) {
        // names holds only the subcommands the source may use. They arrive in alphabetical order
        // because the registry is a sorted map.
        return (source, names) -> {
            CommandSender sender = source.getSender();
            Messages m = api.get().messages();
            m.send(sender, "core.help.header");
            for (String name : names) {
                m.send(sender, "core.help.entry", Placeholder.unparsed("command", name));
            }
        };
    }

    static LiteralArgumentBuilder<CommandSourceStack> version(Supplier<EvlaRiaApi> api) {
        return Commands.literal("version")
                .executes(ctx -> {
                    EvlaRiaApi a = api.get();
                    a.messages().send(ctx.getSource().getSender(), "core.version",
                            Placeholder.unparsed("version", a.version()),
                            Placeholder.unparsed("server", a.serverId()));
                    return Command.SINGLE_SUCCESS;
                });
    }

    static LiteralArgumentBuilder<CommandSourceStack> reload(Supplier<EvlaRiaApi> api, Reloader reloader) {
        return Commands.literal("reload")
                .requires(src -> src.getSender().hasPermission(PERM_ADMIN))
                .executes(ctx -> {
                    CommandSender sender = ctx.getSource().getSender();
                    // The reload runs synchronously inside the command execution.
                    Throwable error = reloader.reload();
                    if (error == null) {
                        api.get().messages().send(sender, "core.reload.done");
                        return Command.SINGLE_SUCCESS;
                    }
                    // getMessage can be null, in which case String.valueOf shows the text "null".
                    // Returning 0 reports the command as unsuccessful to brigadier.
                    api.get().messages().send(sender, "core.reload.failed",
                            Placeholder.unparsed("error", String.valueOf(error.getMessage())));
                    return 0;
                });
    }

    static LiteralArgumentBuilder<CommandSourceStack> server(Supplier<EvlaRiaApi> api) {
        return Commands.literal("server")
                .requires(src -> src.getSender().hasPermission(PERM_SERVER))
                .then(Commands.argument("name", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                            // Matching is case-insensitive. For example, typing "Lo" is
                            // lower-cased to "lo" and suggests "Lobby".
                            String typed = builder.getRemainingLowerCase();
                            for (String s : api.get().config().networkServers()) {
                                if (s.toLowerCase(Locale.ROOT).startsWith(typed)) {
                                    builder.suggest(s);
                                }
                            }
                            return builder.buildFuture();
                        })
                        .executes(ctx -> {
                            EvlaRiaApi a = api.get();
                            String target = StringArgumentType.getString(ctx, "name");
                            // Checks the executor rather than the sender, so "/execute as
                            // <player>" from the console still works. A console run without an
                            // executor gets the players-only message.
                            if (!(ctx.getSource().getExecutor() instanceof Player player)) {
                                a.messages().send(ctx.getSource().getSender(), "core.server.players-only");
                                return 0;
                            }
                            a.messages().send(player, "core.server.connecting", Placeholder.unparsed("server", target));
                            // Any single word is accepted here. The configured list only feeds the
                            // suggestions.
                            a.messenger().connect(player, target);
                            return Command.SINGLE_SUCCESS;
                        }));
    }

    /** The subcommand names. */
    public static List<String> names() {
        // A fixed, alphabetical list that includes game and link, which are registered outside
        // this class.
        return List.of("game", "link", "reload", "server", "version");
    }
}
