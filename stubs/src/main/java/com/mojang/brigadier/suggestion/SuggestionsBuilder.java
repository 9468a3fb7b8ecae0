// Stand-in of Brigadier for the stand-in server in stubs/: written from this project's callers, not the real library.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

/** Collects suggested texts for the input from a start position. */
public class SuggestionsBuilder {

    private final String input;
    private final int start;
    private final List<String> texts = new ArrayList<>();

    /**
     * Creates a builder.
     *
     * @param input the full input
     * @param start where the text being completed begins
     */
    public SuggestionsBuilder(String input, int start) {
        if (start < 0 || start > input.length()) {
            throw new IllegalArgumentException("Start " + start + " outside input of length " + input.length());
        }
        this.input = input;
        this.start = start;
    }

    /** @return the input from the start position */
    public String getRemaining() {
        return input.substring(start);
    }

    /** @return {@link #getRemaining()} in lower case ({@link Locale#ROOT}) */
    public String getRemainingLowerCase() {
        return getRemaining().toLowerCase(Locale.ROOT);
    }

    /**
     * Adds a suggested text.
     *
     * @param text the text
     * @return this builder
     */
    public SuggestionsBuilder suggest(String text) {
        texts.add(text);
        return this;
    }

    /** @return the suggestions added so far */
    public Suggestions build() {
        // Brigadier sorts these ignoring case and drops repeats; here they stay in the order
        // added.
        return new Suggestions(texts);
    }

    /** @return {@link #build()} as a completed future */
    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(build());
    }
}
