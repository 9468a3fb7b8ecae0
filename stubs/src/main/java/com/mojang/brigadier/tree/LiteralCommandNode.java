// Stand-in of Brigadier for the stand-in server in stubs/: written from this project's callers, not the real library.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import java.util.function.Predicate;

/**
 * A node matched by a fixed word equal to its name.
 *
 * @param <S> the command source type
 */
public class LiteralCommandNode<S> extends CommandNode<S> {

    /**
     * Creates a literal node.
     *
     * @param literal the word, also the node name
     * @param command the command, or null
     * @param requirement who may use the node
     */
    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        // Brigadier's also takes redirect, modifier, fork.
        super(literal, command, requirement);
    }
}
