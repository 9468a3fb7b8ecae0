// Stand-in of the Paper API for the stand-in server in stubs/: only what this project calls, not the real API.
package org.bukkit.command;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/** The console: holds every permission and prints what it is sent. */
public final class ConsoleCommandSender implements CommandSender {

    @Override
    public void sendMessage(Component message) {
        System.out.println("[console] " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public boolean isOp() {
        return true;
    }
}
