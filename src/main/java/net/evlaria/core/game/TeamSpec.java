package net.evlaria.core.game;

import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

/** The design of one team of a {@link GameType}: its id, shown name and color. */
public record TeamSpec(String id, Component name, NamedTextColor color) {
    /**
     * A null component fails at construction, with a NullPointerException naming the field.
     */
    public TeamSpec {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(color, "color");
    }
}
