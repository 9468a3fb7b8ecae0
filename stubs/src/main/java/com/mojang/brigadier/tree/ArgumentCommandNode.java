// Stand-in of Brigadier for the stand-in server in stubs/: written from this project's callers, not the real library.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import java.util.function.Predicate;

/**
 * A node matched by any token its argument type parses.
 *
 * @param <S> the command source type
 * @param <T> the argument value type
 */
public class ArgumentCommandNode<S, T> extends CommandNode<S> {

    private final ArgumentType<T> type;
    private final SuggestionProvider<S> customSuggestions;

    /**
     * Creates an argument node.
     *
     * @param name the argument name
     * @param type the argument type
     * @param customSuggestions the suggestion provider, or null
     * @param command the command, or null
     * @param requirement who may use the node
     */
    public ArgumentCommandNode(String name, ArgumentType<T> type, SuggestionProvider<S> customSuggestions,
            Command<S> command, Predicate<S> requirement) {
        // Brigadier's node also takes a redirect, modifier and fork flag; these have none.
        super(name, command, requirement);
        this.type = type;
        this.customSuggestions = customSuggestions;
    }

    /** @return the argument type */
    public ArgumentType<T> getType() {
        return type;
    }

    /** @return the suggestion provider, or null */
    public SuggestionProvider<S> getCustomSuggestions() {
        return customSuggestions;
    }
}
