// Stand-in of the Paper API for the stand-in server in stubs/: only what this project calls, not the real API.
package org.bukkit.scoreboard;

public record Criteria(String name) {
    /** Scores that only plugins change. */
    public static final Criteria DUMMY = new Criteria("dummy");
}
