package net.evlaria.core.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.UUID;

/**
 * Small write helpers for the `nc_players` / `nc_servers` tables. Each uses an
 * UPDATE-then-INSERT upsert. Meant to run as database work (see {@link Database#execute}).
 */
public final class CoreTables {
    private CoreTables() {
    }

    /**
     * Record that a player joined, updating their name, locale and last-seen timestamp
     * (and creating the row on first join).
     */
    public static void touchPlayer(Connection connection, UUID uuid, String name, String locale, Instant now)
            throws SQLException {
        Timestamp ts = Timestamp.from(now);

        try (PreparedStatement up = connection.prepareStatement(
                "UPDATE nc_players SET name = ?, last_seen = ?, locale = ? WHERE uuid = ?")) {
            up.setString(1, name);
            up.setTimestamp(2, ts);
            up.setString(3, locale);
            // setObject passes the UUID as is, which relies on the driver mapping UUID to the
            // column type.
            up.setObject(4, uuid);
            // first_seen is not touched on update, so it keeps the first join time.
            if (up.executeUpdate() > 0) {
                return;
            }
        }
        try (PreparedStatement in = connection.prepareStatement(
                "INSERT INTO nc_players (uuid, name, first_seen, last_seen, locale) VALUES (?, ?, ?, ?, ?)")) {
            in.setObject(1, uuid);
            in.setString(2, name);
            in.setTimestamp(3, ts);
            in.setTimestamp(4, ts);
            in.setString(5, locale);
            in.executeUpdate();
        }
    }

    /** Insert or update a row in the network server heartbeat table. */
    public static void upsertServer(Connection connection, String id, String kind,
                                    int players, int maxPlayers, String state, Instant now) throws SQLException {
        Timestamp ts = Timestamp.from(now);
        try (PreparedStatement up = connection.prepareStatement(
                "UPDATE nc_servers SET kind = ?, players = ?, max_players = ?, state = ?, updated_at = ? WHERE id = ?")) {
            up.setString(1, kind);
            up.setInt(2, players);
            up.setInt(3, maxPlayers);
            up.setString(4, state);
            up.setTimestamp(5, ts);
            up.setString(6, id);
            // A matched row ends the call; otherwise the insert below creates it with the same
            // values.
            if (up.executeUpdate() > 0) {
                return;
            }
        }
        try (PreparedStatement in = connection.prepareStatement(
                "INSERT INTO nc_servers (id, kind, players, max_players, state, updated_at) VALUES (?, ?, ?, ?, ?, ?)")) {
            in.setString(1, id);
            in.setString(2, kind);
            in.setInt(3, players);
            in.setInt(4, maxPlayers);
            in.setString(5, state);
            in.setTimestamp(6, ts);
            in.executeUpdate();
        }
    }
}
