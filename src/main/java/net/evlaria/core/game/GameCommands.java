/*
 * Builds the Brigadier trees for /nc game and /play, which the caller registers. Every branch
 * reads the game service through the Supplier when it runs or suggests, not when the tree is
 * built. Player-only actions pass through asPlayer, which turns a non-player executor into a
 * message and result 0. Replies are sent by message key through the core's GameManager, with the
 * outcome of each action choosing the key.
 */
package net.evlaria.core.game;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.evlaria.core.i18n.Messages;

import org.bukkit.entity.Player;

/** {@code /nc game} and {@code /play}. */
public final class GameCommands {

    /**
     * Both commands and every /nc game branch need PERM_GAME; start and stop also need
     * PERM_GAME_ADMIN, because their nodes sit under the game literal and its check applies first.
     */
    public static final String PERM_GAME = "evlaria.game";
    public static final String PERM_GAME_ADMIN = "evlaria.game.admin";

    private GameCommands() {
    }

    /** {@code /nc game}: bare opens the menu; join, leave, and for admins start and stop. */
    public static LiteralArgumentBuilder<CommandSourceStack> game(Supplier<GameService> games) {
        return Commands.literal("game")
                .requires(src -> src.getSender().hasPermission(PERM_GAME))
                .executes(ctx -> asPlayer(ctx, games, p -> games.get().openMenu(p)))
                .then(Commands.literal("join")
                        .then(Commands.argument("type", StringArgumentType.word())
                                .suggests((ctx, builder) -> suggestIds(builder, games.get().types().stream().map(GameType::id)))
                                .executes(ctx -> asPlayer(ctx, games, p -> games.get().queue()
                                        .join(p, StringArgumentType.getString(ctx, "type"))))))
                .then(Commands.literal("leave")
                        .executes(ctx -> asPlayer(ctx, games, p -> messages(games).send(p,
                                games.get().leave(p) ? "core.game.left" : "core.game.not-in-game"))))
                .then(Commands.literal("start")
                        .requires(src -> src.getSender().hasPermission(PERM_GAME_ADMIN))
                        .executes(ctx -> asPlayer(ctx, games, p -> {
                            Optional<Arena> arena = games.get().arenaOf(p);
                            // Three outcomes: not in an arena, forceStart returned true, or
                            // forceStart refused.
                            messages(games).send(p, arena.isEmpty() ? "core.game.not-in-game"
                                    : arena.get().forceStart() ? "core.game.force-started" : "core.game.cannot-start");
                        })))
                .then(Commands.literal("stop")
                        .requires(src -> src.getSender().hasPermission(PERM_GAME_ADMIN))
                        .then(Commands.argument("arena", StringArgumentType.word())
                                .suggests((ctx, builder) -> suggestIds(builder, games.get().arenas().stream().map(Arena::id)))
                                .executes(ctx -> {
                                    // Unlike the other branches, stop does not go through
                                    // asPlayer, so the console can run it and the reply goes to
                                    // the sender.
                                    String id = StringArgumentType.getString(ctx, "arena");
                                    Optional<Arena> arena = games.get().arena(id);
                                    arena.ifPresent(Arena::stop);
                                    // The id is inserted unparsed, so MiniMessage tags typed into
                                    // the argument show as plain text.
                                    messages(games).send(ctx.getSource().getSender(), arena.isPresent()
                                            ? "core.game.arena-stopped" : "core.game.unknown-arena",
                                            Placeholder.unparsed("arena", id));
                                    // An unknown arena gives result 0 instead of SINGLE_SUCCESS.
                                    return arena.isPresent() ? Command.SINGLE_SUCCESS : 0;
                                })));
    }

    /** {@code /play}: opens the menu. */
    public static LiteralArgumentBuilder<CommandSourceStack> play(Supplier<GameService> games) {
        return Commands.literal("play")
                .requires(src -> src.getSender().hasPermission(PERM_GAME))
                .executes(ctx -> asPlayer(ctx, games, p -> games.get().openMenu(p)));
    }

    /** Suggests the ids that start with what was typed. */
    private static CompletableFuture<Suggestions> suggestIds(SuggestionsBuilder builder, Stream<String> ids) {
        // Only the typed text is lowercased, not the ids: "Du" and "du" both match "duels", but an
        // id spelled with capitals is never suggested.
        ids.filter(id -> id.startsWith(builder.getRemainingLowerCase())).forEach(builder::suggest);
        return builder.buildFuture();
    }

    private static int asPlayer(CommandContext<CommandSourceStack> ctx, Supplier<GameService> games,
                                Consumer<Player> action) {
        // Checks the executor rather than the sender, while the players-only reply goes to the
        // sender.
        if (!(ctx.getSource().getExecutor() instanceof Player player)) {
            messages(games).send(ctx.getSource().getSender(), "core.game.players-only");
            return 0;
        }
        action.accept(player);
        return Command.SINGLE_SUCCESS;
    }

    /** The runtime's messages; the service handed in is the core's own manager. */
    private static Messages messages(Supplier<GameService> games) {
        // Depends on the supplier returning the core's GameManager; any other GameService would
        // fail this cast.
        return ((GameManager) games.get()).messages();
    }
}
