// Stand-in of Brigadier for the stand-in server in stubs/: written from this project's callers, not the real library.
package com.mojang.brigadier.tree;

/**
 * The unnamed top of a command tree; it has no command.
 *
 * @param <S> the command source type
 */
public class RootCommandNode<S> extends CommandNode<S> {

    /** Creates an empty root. */
    public RootCommandNode() {
        super("", null, source -> true);
    }
}
