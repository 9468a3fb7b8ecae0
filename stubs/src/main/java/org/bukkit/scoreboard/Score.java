// Stand-in of the Paper API for the stand-in server in stubs/: only what this project calls, not the real API.
package org.bukkit.scoreboard;

import net.kyori.adventure.text.Component;

/** An entry's score; a custom name replaces the entry where the score is shown. */
public final class Score {

    private final String entry;
    private int score;
    private Component customName;

    Score(String entry) {
        this.entry = entry;
    }

    public String getEntry() {
        return entry;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public Component customName() {
        return customName;
    }

    public void customName(Component name) {
        this.customName = name;
    }
}
