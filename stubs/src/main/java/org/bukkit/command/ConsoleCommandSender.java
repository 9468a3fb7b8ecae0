// Stand-in of the Paper API for the stand-in server in stubs/: only what this project calls, not the real API.
package org.bukkit.command;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/** The console: holds every permission, and prints and keeps what it is sent. */
public final class ConsoleCommandSender implements CommandSender {

    private final List<String> received = new CopyOnWriteArrayList<>();

    @Override
    public void sendMessage(Component message) {
        String text = PlainTextComponentSerializer.plainText().serialize(message);
        received.add(text);
        System.out.println("[console] " + text);
    }

    /** Every line the console was sent, as plain text. */
    public List<String> received() {
        return List.copyOf(received);
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String permission) {
        // Grants every node here, even those that Bukkit makes false for ops by default.
        return true;
    }

    @Override
    public boolean isOp() {
        return true;
    }
}
