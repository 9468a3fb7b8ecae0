package net.evlaria.core.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentSkipListMap;

import org.bukkit.plugin.Plugin;

/**
 * The {@code /nc} registry: core, games, and any module contribute their own
 * subcommand through here, each under its own owner so an owner's subcommands
 * can be dropped together.
 *
 * The root is built while commands register; additions after that still
 * register but only take effect after a new tree is built (a later reload).
 */
public final class SubcommandRegistry {

    /** The root every network command lives under: {@code /nc ...}. */
    public static final String ROOT = "nc";

    /**
     * The builder is kept unbuilt so each buildRoot makes fresh nodes.
     */
    public record Entry(String name, String owner, LiteralArgumentBuilder<CommandSourceStack> builder) {
    }

    /** Bare-root behaviour: receives the subcommands the source may use. */
    @FunctionalInterface
    public interface HelpHandler {
        void accept(CommandSourceStack source, List<String> visibleSubcommands);
    }

    /**
     * A sorted map, so entries and the help listing come in name order; it is safe to register
     * from any thread.
     */
    private final Map<String, Entry> entries = new ConcurrentSkipListMap<>();

    /**
     * @param owner purely an identity that {@link #unregisterAll} keys on; for
     *              plugins the plugin name.
     */
    public void register(String owner, LiteralArgumentBuilder<CommandSourceStack> builder) {
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(builder, "builder");
        // Mixed-case literals are rejected rather than folded, so the stored key always matches
        // the literal typed.
        String name = builder.getLiteral().toLowerCase(Locale.ROOT);
        if (!name.equals(builder.getLiteral())) {
            throw new IllegalArgumentException("Subcommand names must be lower case: " + builder.getLiteral());
        }
        // putIfAbsent makes the duplicate check and insert one step; the first owner keeps the
        // name.
        Entry previous = entries.putIfAbsent(name, new Entry(name, owner, builder));
        if (previous != null) {
            throw new IllegalArgumentException("/" + ROOT + " " + name
                    + " is already registered by " + previous.owner());
        }
    }

    /** Convenience for plugins — the plugin name is the owner. */
    public void register(Plugin owner, LiteralArgumentBuilder<CommandSourceStack> builder) {
        register(owner.getName(), builder);
    }

    /** Drops every subcommand an owner contributed. @return how many were removed. */
    public int unregisterAll(String owner) {
        int removed = 0;
        // Only removals made here are counted, so a concurrent register does not change the count.
        for (Entry e : entries.values()) {
            if (e.owner().equals(owner) && entries.remove(e.name(), e)) {
                removed++;
            }
        }
        return removed;
    }

    public List<Entry> entries() {
        return List.copyOf(entries.values());
    }

    /** Builds the {@code /nc} root with every registered subcommand; bare {@code /nc} runs the help handler. */
    public LiteralCommandNode<CommandSourceStack> buildRoot(HelpHandler help) {
        List<LiteralCommandNode<CommandSourceStack>> children = new ArrayList<>();
        // Builds from a snapshot, so concurrent registration cannot disturb the loop.
        for (Entry e : entries()) {
            children.add(e.builder().build());
        }
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal(ROOT)
                .executes(ctx -> {
                    // Only subcommands the source may use are listed.
                    List<String> visible = new ArrayList<>();
                    for (CommandNode<CommandSourceStack> child : children) {
                        // canUse applies each node's requires check, so help lists only permitted
                        // subcommands.
                        if (child.canUse(ctx.getSource())) {
                            visible.add(child.getName());
                        }
                    }
                    help.accept(ctx.getSource(), visible);
                    return Command.SINGLE_SUCCESS;
                });
        for (LiteralCommandNode<CommandSourceStack> child : children) {
            root.then(child);
        }
        return root.build();
    }
}
