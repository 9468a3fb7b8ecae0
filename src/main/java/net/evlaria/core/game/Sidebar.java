package net.evlaria.core.game;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;

/**
 * The sidebar of an arena's scoreboard. Each line is a score whose custom name is the line's text,
 * scored so that the lines show top to bottom in the order given.
 */
public final class Sidebar {

    private final Objective objective;
    private int shown;

    public Sidebar(Scoreboard scoreboard, Component title) {
        // The objective name is fixed, and Bukkit rejects registering a name twice, so there is at
        // most one Sidebar per scoreboard.
        this.objective = scoreboard.registerNewObjective("nc_sidebar", Criteria.DUMMY, title);
        objective.setDisplaySlot(DisplaySlot.SIDEBAR);
    }

    /** Replaces the lines; lines left over from a longer list are removed. */
    public void lines(List<Component> lines) {
        for (int i = 0; i < lines.size(); i++) {
            Score score = objective.getScore(entry(i));
            // A higher score shows higher up: three lines get 3, 2 and 1.
            score.setScore(lines.size() - i);
            score.customName(lines.get(i));
        }
        // With five lines shown and three given, line-3 and line-4 are reset.
        for (int i = lines.size(); i < shown; i++) {
            objective.getScoreboard().resetScores(entry(i));
        }
        shown = lines.size();
    }

    /**
     * The entries are fixed keys and the text comes from the custom name, so two lines with the
     * same text do not collide.
     */
    private static String entry(int line) {
        return "line-" + line;
    }
}
