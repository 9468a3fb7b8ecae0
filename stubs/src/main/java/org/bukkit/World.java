// Stand-in of the Paper API for the stand-in server in stubs/: only what this project calls, not the real API.
package org.bukkit;

import java.io.File;
import java.util.List;

import org.bukkit.entity.Player;

/** A loaded world: a name, a folder in the world container and a spawn point; it has no blocks. */
public final class World {

    private final Server server;
    private final String name;
    private final File folder;

    World(Server server, String name, File folder) {
        this.server = server;
        this.name = name;
        this.folder = folder;
    }

    public String getName() {
        return name;
    }

    public File getWorldFolder() {
        return folder;
    }

    public int getMinHeight() {
        return -64;
    }

    public Location getSpawnLocation() {
        // The same fixed spawn for every world, while Paper returns each world's own spawn point.
        return new Location(this, 0.5, 64, 0.5);
    }

    public List<Player> getPlayers() {
        return server.getOnlinePlayers().stream().filter(p -> p.getWorld() == this).map(p -> (Player) p).toList();
    }
}
