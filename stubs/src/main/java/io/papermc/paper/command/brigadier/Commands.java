// Stand-in of the Paper API for the stand-in server in stubs/: only what this project calls, not the real API.
package io.papermc.paper.command.brigadier;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/** Builders for command nodes, and the registrar that the COMMANDS lifecycle event hands out. */
public interface Commands {

    static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** Registers a root command under its name and aliases; returns the labels registered. */
    Set<String> register(LiteralCommandNode<CommandSourceStack> node, String description, Collection<String> aliases);

    default Set<String> register(LiteralCommandNode<CommandSourceStack> node, String description) {
        return register(node, description, List.of());
    }
}
