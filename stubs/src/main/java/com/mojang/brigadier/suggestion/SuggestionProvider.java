// Stand-in of Brigadier for the stand-in server in stubs/: written from this project's callers, not the real library.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.CommandContext;
import java.util.concurrent.CompletableFuture;

/**
 * Supplies suggestions for an argument.
 *
 * @param <S> the command source type
 */
@FunctionalInterface
public interface SuggestionProvider<S> {

    /**
     * @param context the source, input and arguments parsed so far
     * @param builder a builder positioned at the partial token
     * @return the suggestions
     */
    CompletableFuture<Suggestions> getSuggestions(CommandContext<S> context, SuggestionsBuilder builder);
}
