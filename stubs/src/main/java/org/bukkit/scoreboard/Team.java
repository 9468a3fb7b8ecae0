// Stand-in of the Paper API for the stand-in server in stubs/: only what this project calls, not the real API.
package org.bukkit.scoreboard;

import java.util.LinkedHashSet;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

public final class Team {

    private final String name;
    private final Set<String> entries = new LinkedHashSet<>();
    private Component displayName;
    private NamedTextColor color;
    private boolean friendlyFire = true;
    private boolean seeFriendlyInvisibles;

    Team(String name) {
        this.name = name;
        this.displayName = Component.text(name);
    }

    public String getName() {
        return name;
    }

    public Component displayName() {
        return displayName;
    }

    public void displayName(Component displayName) {
        this.displayName = displayName;
    }

    public NamedTextColor color() {
        return color;
    }

    public void color(NamedTextColor color) {
        this.color = color;
    }

    public void setAllowFriendlyFire(boolean enabled) {
        this.friendlyFire = enabled;
    }

    public void setCanSeeFriendlyInvisibles(boolean enabled) {
        this.seeFriendlyInvisibles = enabled;
    }

    /**
     * Adds the entry only to this team, unlike Paper, where adding also removes the entry from any
     * other team on the scoreboard.
     */
    public void addEntry(String entry) {
        entries.add(entry);
    }

    public boolean removeEntry(String entry) {
        return entries.remove(entry);
    }
}
