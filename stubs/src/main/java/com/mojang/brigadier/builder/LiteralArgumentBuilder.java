// Stand-in of Brigadier for the stand-in server in stubs/: written from this project's callers, not the real library.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.tree.LiteralCommandNode;
import java.util.Objects;

/**
 * Builds a {@link LiteralCommandNode}.
 *
 * @param <S> the command source type
 */
public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {

    private final String literal;

    private LiteralArgumentBuilder(String literal) {
        this.literal = Objects.requireNonNull(literal, "literal");
    }

    /**
     * @param name the literal word
     * @param <S> the command source type
     * @return a new builder
     */
    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    /** @return the literal word */
    public String getLiteral() {
        return literal;
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() {
        return this;
    }

    @Override
    public LiteralCommandNode<S> build() {
        // No redirect or fork is passed, unlike Brigadier.
        return withChildren(new LiteralCommandNode<>(literal, getCommand(), requirement()));
    }
}
