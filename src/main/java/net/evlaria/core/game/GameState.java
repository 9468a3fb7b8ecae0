package net.evlaria.core.game;

/** Where an arena stands in its cycle. */
public enum GameState {
    /** Open and waiting for players. */
    WAITING,
    /** Enough players for a round start, ticking down. */
    COUNTDOWN,
    /** The round is in progress. */
    RUNNING,
    /** The round is over. */
    ENDING,
    /** Preparing for the next round. */
    RESET;

    /** Can a player be routed directly into this arena? Only before a round is underway. */
    public boolean joinable() {
        // RUNNING, ENDING and RESET leave players in the queue until the arena returns to WAITING.
        return this == WAITING || this == COUNTDOWN;
    }
}
