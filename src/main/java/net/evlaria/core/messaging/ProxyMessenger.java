/*
 * Sends proxy plugin messages through a player's connection, mainly the Connect and ConnectOther
 * requests on the BungeeCord channel. Outgoing channels are registered lazily on first use and
 * remembered in a set, and disable unregisters exactly those channels. The encoding helpers are
 * static, so payloads can be built without an instance.
 */
package net.evlaria.core.messaging;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.Messenger;

public final class ProxyMessenger {

    public static final String BUNGEE_CHANNEL = "BungeeCord";

    private final Plugin plugin;
    /**
     * The channels this messenger has claimed, including ones another registration already held.
     * It is a concurrent set, so sends from several threads register each channel once.
     */
    private final Set<String> registered = ConcurrentHashMap.newKeySet();

    public ProxyMessenger(Plugin plugin) {
        this.plugin = Objects.requireNonNull(plugin);
    }

    public void enable() {
        ensureOutgoing(BUNGEE_CHANNEL);
    }

    public void disable() {
        final Messenger messenger = plugin.getServer().getMessenger();
        for (String channel : registered) messenger.unregisterOutgoingPluginChannel(plugin, channel);
        registered.clear();
    }

    public void connect(Player player, String server) {
        send(player, BUNGEE_CHANNEL, encodeConnect(server));
    }

    public void connectOther(Player carrier, String playerName, String server) {
        send(carrier, BUNGEE_CHANNEL, encodeBungee("ConnectOther", playerName, server));
    }

    /**
     * A carrier player is required because the message rides on that player's connection. A null
     * carrier is rejected before any channel registration.
     */
    public void send(Player carrier, String channel, byte[] data) {
        Objects.requireNonNull(carrier, "carrier");
        ensureOutgoing(channel);
        carrier.sendPluginMessage(plugin, channel, data);
    }

    private void ensureOutgoing(String channel) {
        // add returns true only the first time, so the server Messenger is checked once per
        // channel and later sends skip this.
        if (registered.add(channel)) {
            final Messenger messenger = plugin.getServer().getMessenger();
            if (!messenger.isOutgoingChannelRegistered(plugin, channel)) {
                messenger.registerOutgoingPluginChannel(plugin, channel);
            }
        }
    }

    public static byte[] encodeConnect(String server) {
        return encodeBungee("Connect", server);
    }

    /**
     * Each string is written with writeUTF as a two-byte length and then modified UTF-8.
     * encodeConnect("lobby") therefore writes "Connect" and then "lobby". A string longer than
     * 65535 encoded bytes makes writeUTF throw, and that error is rethrown unchecked.
     */
    public static byte[] encodeBungee(String subchannel, String... args) {
        Objects.requireNonNull(subchannel, "subchannel");
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeUTF(subchannel);
            for (String arg : args) out.writeUTF(Objects.requireNonNull(arg, "argument"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

}
