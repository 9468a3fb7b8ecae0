// Stand-in of Brigadier for the stand-in server in stubs/: written from this project's callers, not the real library.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;

/**
 * The action run when a command node is reached by the dispatcher.
 *
 * @param <S> the command source type
 */
@FunctionalInterface
public interface Command<S> {

    /** The usual result of a command that succeeded once. */
    int SINGLE_SUCCESS = 1;

    /**
     * Runs the command.
     *
     * @param context the parsed command
     * @return a result count, by convention positive on success
     */
    int run(CommandContext<S> context);
}
