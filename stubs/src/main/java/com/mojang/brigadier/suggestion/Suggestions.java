// Stand-in of Brigadier for the stand-in server in stubs/: written from this project's callers, not the real library.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** An immutable list of suggested texts. */
public class Suggestions {

    private final List<String> list;

    Suggestions(List<String> texts) {
        this.list = List.copyOf(texts);
    }

    /** @return the suggested texts */
    public List<String> getList() {
        return list;
    }

    /** @return whether there are no suggestions */
    public boolean isEmpty() {
        return list.isEmpty();
    }

    /**
     * Joins suggestions, keeping order and dropping duplicate texts.
     *
     * @param all the suggestions to join
     * @return the joined suggestions
     */
    public static Suggestions merge(Collection<Suggestions> all) {
        // Brigadier sorts merged suggestions ignoring case; this keeps first-seen order.
        Set<String> texts = new LinkedHashSet<>();
        for (Suggestions suggestions : all) {
            texts.addAll(suggestions.list);
        }
        return new Suggestions(new ArrayList<>(texts));
    }
}
