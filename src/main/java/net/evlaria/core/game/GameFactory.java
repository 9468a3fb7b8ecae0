package net.evlaria.core.game;

/** Makes the {@link Game} that runs in a new arena of a type. */
@FunctionalInterface
public interface GameFactory {

    /**
     * Given the newly made arena; DuelsPlugin passes Duels::new.
     */
    Game create(Arena arena);
}
