// Stand-in of the Paper API for the stand-in server in stubs/: only what this project calls, not the real API.
package io.papermc.paper.command.brigadier;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;

/** Who runs a command (the sender) and as whom (the executor, null for the console). */
public interface CommandSourceStack {

    /**
     * Paper's also offers getLocation.
     */
    CommandSender getSender();

    Entity getExecutor();
}
