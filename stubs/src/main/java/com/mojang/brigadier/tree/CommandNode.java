// Stand-in of Brigadier for the stand-in server in stubs/: written from this project's callers, not the real library.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

/**
 * A node of the command tree, with children kept in name order.
 *
 * @param <S> the command source type
 */
public abstract class CommandNode<S> {

    private final String name;
    private final Command<S> command;
    private final Predicate<S> requirement;
    private final Map<String, CommandNode<S>> children = new TreeMap<>();

    /**
     * Creates a node.
     *
     * @param name the node name
     * @param command the command run at this node, or null
     * @param requirement who may use this node
     */
    protected CommandNode(String name, Command<S> command, Predicate<S> requirement) {
        this.name = name;
        this.command = command;
        this.requirement = requirement;
    }

    /** @return the node name */
    public String getName() {
        return name;
    }

    /** @return the command run at this node, or null */
    public Command<S> getCommand() {
        return command;
    }

    /** @return who may use this node */
    public Predicate<S> getRequirement() {
        return requirement;
    }

    /**
     * @param source a command source
     * @return whether the source meets this node's requirement
     */
    public boolean canUse(S source) {
        return requirement.test(source);
    }

    /** @return the children in name order (read-only view) */
    public Collection<CommandNode<S>> getChildren() {
        return Collections.unmodifiableCollection(children.values());
    }

    /**
     * @param name a child name
     * @return the child with that name, or null
     */
    public CommandNode<S> getChild(String name) {
        return children.get(name);
    }

    /**
     * Adds a child, replacing any child of the same name.
     *
     * @param node the child
     */
    public void addChild(CommandNode<S> node) {
        // Brigadier merges a same-named child's command and children into the existing node; this
        // replaces it.
        children.put(node.getName(), node);
    }
}
