// Stand-in of the Paper API for the stand-in server in stubs/: only what this project calls, not the real API.
package org.bukkit.scoreboard;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

public final class Objective {

    private final Scoreboard scoreboard;
    private final String name;
    private final Component displayName;
    private final Map<String, Score> scores = new LinkedHashMap<>();
    private DisplaySlot slot;

    Objective(Scoreboard scoreboard, String name, Component displayName) {
        this.scoreboard = scoreboard;
        this.name = name;
        this.displayName = displayName;
    }

    public String getName() {
        return name;
    }

    public Component displayName() {
        return displayName;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public void setDisplaySlot(DisplaySlot slot) {
        // Unlike Paper, another objective keeps this slot too; getObjective returns the earliest.
        this.slot = slot;
    }

    public DisplaySlot getDisplaySlot() {
        return slot;
    }

    public Score getScore(String entry) {
        return scores.computeIfAbsent(entry, Score::new);
    }

    void reset(String entry) {
        scores.remove(entry);
    }

    /** The scores as a sidebar shows them, highest first. */
    public List<Score> sorted() {
        return scores.values().stream().sorted(Comparator.comparingInt(Score::getScore).reversed()).toList();
    }
}
