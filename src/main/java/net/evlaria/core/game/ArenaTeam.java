package net.evlaria.core.game;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Team;

/**
 * One team inside an {@link Arena}, mirrored onto a vanilla {@link Team} scoreboard entry.
 */
public final class ArenaTeam {

    private final TeamSpec spec;
    private final Team scoreboardTeam;
    private final Set<UUID> members = new LinkedHashSet<>();

    ArenaTeam(TeamSpec spec, Team scoreboardTeam, boolean friendlyFire) {
        this.spec = Objects.requireNonNull(spec);
        this.scoreboardTeam = scoreboardTeam;
        if (scoreboardTeam != null) {
            scoreboardTeam.displayName(spec.name());
            scoreboardTeam.color(spec.color());
            scoreboardTeam.setAllowFriendlyFire(friendlyFire);
            scoreboardTeam.setCanSeeFriendlyInvisibles(true);
        }
    }

    public String id() { return spec.id(); }

    public Component name() { return spec.name(); }

    public NamedTextColor color() { return spec.color(); }

    public TeamSpec spec() { return spec; }

    /** Unmodifiable view of the member set. Manipulate membership only through {@link Arena}. */
    public Set<UUID> members() { return Collections.unmodifiableSet(members); }

    public int size() { return members.size(); }

    public boolean contains(UUID player) { return members.contains(player); }

    void add(Player player) {
        members.add(player.getUniqueId());
        if (scoreboardTeam != null) scoreboardTeam.addEntry(player.getName());
    }

    void remove(Player player) {
        members.remove(player.getUniqueId());
        if (scoreboardTeam != null) scoreboardTeam.removeEntry(player.getName());
    }

    /** The team with the fewest members, ties going to the first registered. */
    static ArenaTeam smallest(List<ArenaTeam> teams) {
        // Stream min returns the first of equal sizes, so ties go to the earliest team in the
        // list; an empty list throws.
        return teams.stream().min(Comparator.comparingInt(ArenaTeam::size)).orElseThrow();
    }

    /** One player moved by {@link #balance(List, Function)}. */
    record Move(UUID player, ArenaTeam from, ArenaTeam to) {}

    /**
     * Levels team sizes by moving players from the largest team to the smallest until the gap
     * is at most one.
     *
     * @param online maps a member id to an online player, or {@code null} if they logged off;
     *               offline members are struck from their team
     * @return the assignments that changed
     */
    static List<Move> balance(List<ArenaTeam> teams,
                              Function<UUID, Player> online) {
        List<Move> moves = new ArrayList<>();
        // With fewer than two teams there is nothing to balance.
        if (teams.size() < 2) return moves;

        while (true) {
            ArenaTeam big = teams.stream()
                    .max(Comparator.comparingInt(ArenaTeam::size)).orElseThrow();
            ArenaTeam small = smallest(teams);
            // Ending when the gap is at most one guarantees progress, since every step makes the
            // largest team smaller; for example sizes 5 and 2 become 4 and 3 after one move.
            if (big.size() - small.size() <= 1) return moves;

            UUID last = null;
            // Member sets keep insertion order, so the last element is the most recent joiner
            // still on the team.
            for (UUID id : big.members) last = id; // the most recent joiner is moved
            Player p = online.apply(last);
            // An offline member is removed from the set directly, since there is no Player to
            // remove from the scoreboard team; the loop then checks the sizes again.
            if (p == null) {
                big.members.remove(last);
                continue;
            }
            big.remove(p);
            small.add(p);
            moves.add(new Move(last, big, small));
        }
    }
}
