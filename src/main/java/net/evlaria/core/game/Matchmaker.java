package net.evlaria.core.game;

import java.util.Collection;
import java.util.Comparator;
import java.util.Optional;

/** Arena selection policy: prefer joinable arenas and fill the busiest one first. */
public final class Matchmaker {

    /** The slice of an arena the matchmaker looks at. */
    public interface Slot {

        int playerCount();

        int maxPlayers();

        /** Whether new players may still join. */
        boolean joinable();

        /** Creation time; older slots win ties. */
        long createdAt();
    }

    private Matchmaker() {}

    /**
     * Picks the joinable arena with room and the most players; ties go to the oldest. Empty
     * when no arena qualifies.
     */
    public static <T extends Slot> Optional<T> pick(Collection<T> arenas) {
        // Arenas that are full or no longer joinable are skipped; among the rest, the highest
        // player count wins.
        return arenas.stream()
                .filter(a -> a.joinable() && a.playerCount() < a.maxPlayers())
                .max(Comparator.comparingInt(Slot::playerCount)
                        .thenComparing(Comparator.comparingLong(Slot::createdAt).reversed()));
    }
}
