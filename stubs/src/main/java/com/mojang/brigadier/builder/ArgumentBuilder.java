// Stand-in of Brigadier for the stand-in server in stubs/: written from this project's callers, not the real library.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Fluent builder of a command node and its children.
 *
 * @param <S> the command source type
 * @param <T> the concrete builder type, returned by the fluent methods
 */
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {

    /** Each entry yields one child node; builder children are built anew each time. */
    private final List<Supplier<CommandNode<S>>> children = new ArrayList<>();
    private Command<S> command;
    private Predicate<S> requirement = source -> true;

    /** @return this builder as its concrete type */
    protected abstract T getThis();

    /**
     * Adds a child built from the given builder when this one is built.
     *
     * @param child the child builder
     * @return this builder
     */
    public T then(ArgumentBuilder<S, ?> child) {
        Objects.requireNonNull(child, "child");
        // The child is built only when this node is built, so later changes to the child builder
        // still count; Brigadier builds the child here in then().
        children.add(child::build);
        return getThis();
    }

    /**
     * Adds an already built child node.
     *
     * @param node the child node
     * @return this builder
     */
    public T then(CommandNode<S> node) {
        Objects.requireNonNull(node, "node");
        children.add(() -> node);
        return getThis();
    }

    /**
     * Sets the command run at this node.
     *
     * @param command the command
     * @return this builder
     */
    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    /**
     * Sets who may use this node (default: everyone).
     *
     * @param requirement the requirement
     * @return this builder
     */
    public T requires(Predicate<S> requirement) {
        this.requirement = Objects.requireNonNull(requirement, "requirement");
        return getThis();
    }

    /** @return the command run at this node, or null */
    public Command<S> getCommand() {
        return command;
    }

    /** @return a new node with freshly built children */
    public abstract CommandNode<S> build();

    /** @return the requirement, for subclasses building their node */
    Predicate<S> requirement() {
        return requirement;
    }

    /** Adds this builder's children to a newly built node and returns it. */
    <N extends CommandNode<S>> N withChildren(N node) {
        for (Supplier<CommandNode<S>> child : children) {
            node.addChild(child.get());
        }
        return node;
    }
}
