// Stand-in of the Paper API for the stand-in server in stubs/: only what this project calls, not the real API.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {

    UUID getUniqueId();

    String getName();
}
