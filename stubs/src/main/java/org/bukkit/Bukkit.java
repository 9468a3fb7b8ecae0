// Stand-in of the Paper API for the stand-in server in stubs/: only what this project calls, not the real API.
package org.bukkit;

import org.bukkit.plugin.ServicesManager;

/** Static access to the one running server. */
public final class Bukkit {

    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /** Set by the stand-in server when it starts. */
    public static void setServer(Server running) {
        // Replaces any earlier server silently, unlike Bukkit, which throws when set twice.
        server = running;
    }

    public static ServicesManager getServicesManager() {
        return server.getServicesManager();
    }
}
