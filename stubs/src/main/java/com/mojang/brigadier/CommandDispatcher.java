// Stand-in of Brigadier for the stand-in server in stubs/: written from this project's callers, not the real library.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Holds a command tree and runs or completes input against it.
 * Input is split on single spaces; each token matches one node.
 *
 * @param <S> the command source type
 */
public class CommandDispatcher<S> {

    private final RootCommandNode<S> root = new RootCommandNode<>();

    /** @return the root of the command tree */
    public RootCommandNode<S> getRoot() {
        return root;
    }

    /**
     * Parses and runs a command.
     *
     * @param input the command input, without a leading slash
     * @param source the command source
     * @return the command's result
     * @throws CommandSyntaxException if the input does not lead to a command
     */
    public int execute(String input, S source) {
        String[] tokens = input.split(" ", -1);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = walk(tokens, input, source, arguments);
        Command<S> command = node.getCommand();
        if (command == null) {
            throw unknown(input);
        }
        return command.run(new CommandContext<>(source, input, arguments));
    }

    /**
     * Suggests completions for the last token of the input (the text after the last space).
     *
     * @param input the command input, without a leading slash
     * @param source the command source
     * @return the merged suggestions, empty if the earlier tokens lead nowhere
     */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        int lastSpace = input.lastIndexOf(' ');
        String partial = input.substring(lastSpace + 1);
        int start = input.length() - partial.length();
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node;
        if (lastSpace < 0) {
            node = root;
        } else {
            String[] tokens = input.substring(0, lastSpace).split(" ", -1);
            try {
                node = walk(tokens, input, source, arguments);
            } catch (CommandSyntaxException e) {
                return CompletableFuture.completedFuture(Suggestions.merge(List.of()));
            }
        }

        String partialLower = partial.toLowerCase(Locale.ROOT);
        CommandContext<S> context = new CommandContext<>(source, input, arguments);
        List<CompletableFuture<Suggestions>> futures = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            if (child instanceof LiteralCommandNode<S> literal) {
                if (literal.getName().toLowerCase(Locale.ROOT).startsWith(partialLower)) {
                    futures.add(new SuggestionsBuilder(input, start).suggest(literal.getName()).buildFuture());
                }
            } else if (child instanceof ArgumentCommandNode<S, ?> argument && argument.getCustomSuggestions() != null) {
                futures.add(argument.getCustomSuggestions().getSuggestions(context, new SuggestionsBuilder(input, start)));
            }
        }
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture<?>[0]))
                .thenApply(ignored -> Suggestions.merge(futures.stream().map(CompletableFuture::join).toList()));
    }

    /**
     * Follows the tokens from the root, storing parsed argument values.
     *
     * @return the node reached
     * @throws CommandSyntaxException if a token matches no usable child
     */
    private CommandNode<S> walk(String[] tokens, String input, S source, Map<String, Object> arguments) {
        CommandNode<S> node = root;
        for (String token : tokens) {
            node = step(node, token, input, source, arguments);
        }
        return node;
    }

    /** Picks the child of {@code node} matching {@code token}: a literal first, else the first parsing argument. */
    private CommandNode<S> step(CommandNode<S> node, String token, String input, S source,
            Map<String, Object> arguments) {
        CommandNode<S> literal = node.getChild(token);
        // A literal the source may not use falls through to the arguments here; Brigadier tries
        // only that literal and fails.
        if (literal instanceof LiteralCommandNode<S> && literal.canUse(source)) {
            return literal;
        }
        boolean triedArgument = false;
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof ArgumentCommandNode<S, ?> argument && argument.canUse(source)) {
                triedArgument = true;
                try {
                    Object value = argument.getType().parse(token);
                    arguments.put(argument.getName(), value);
                    return argument;
                } catch (CommandSyntaxException e) {
                    // try the next argument child
                }
            }
        }
        if (triedArgument) {
            throw new CommandSyntaxException("Invalid argument '" + token + "' in: " + input);
        }
        throw unknown(input);
    }

    private static CommandSyntaxException unknown(String input) {
        return new CommandSyntaxException("Unknown or incomplete command: " + input);
    }
}
