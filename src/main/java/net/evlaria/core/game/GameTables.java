package net.evlaria.core.game;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * The cross-server tables of minigames: the network queue ({@code nc_queue}) and each
 * server's advertised game types ({@code nc_game_status}).
 */
public final class GameTables {

    /** What {@link #readStatus} reports per game type, summed over fresh status rows. */
    public record TypeStatus(String gameType, String displayName, String icon,
                             int players, int arenas) {
    }

    /**
     * A queue entry as recorded; {@code serverId} null = addressed to no server in particular.
     */
    public record QueueEntry(UUID player, String gameType, String serverId, Instant createdAt) {
    }

    private GameTables() {
    }

    /**
     * Replaces whatever is queued for the player: there is at most one entry per player.
     */
    public static void enqueue(Connection c, UUID player, String gameType, String serverId,
                               Instant now) throws SQLException {
        // Delete then insert keeps at most one row per player; without a transaction the two
        // statements are not atomic.
        try (PreparedStatement del = c.prepareStatement("DELETE FROM nc_queue WHERE uuid = ?")) {
            del.setObject(1, player);
            del.executeUpdate();
        }
        try (PreparedStatement in = c.prepareStatement(
                "INSERT INTO nc_queue (uuid, game_type, server_id, created_at) VALUES (?, ?, ?, ?)")) {
            in.setObject(1, player);
            in.setString(2, gameType);
            // A null server id addresses the entry to whichever server the player reaches first.
            in.setString(3, serverId);
            in.setTimestamp(4, Timestamp.from(now));
            in.executeUpdate();
        }
    }

    /**
     * Reads and deletes the player's entry — the row goes whether or not it is still
     * wanted. The entry is returned only when it is addressed to this server or to none
     * ({@code NULL}) and was created no earlier than {@code notBefore}.
     */
    public static Optional<QueueEntry> take(Connection c, UUID player, String serverId,
                                            Instant notBefore) throws SQLException {
        QueueEntry entry = null;
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT game_type, server_id, created_at FROM nc_queue WHERE uuid = ?")) {
            ps.setObject(1, player);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    entry = new QueueEntry(player, rs.getString(1), rs.getString(2),
                            rs.getTimestamp(3).toInstant());
                }
            }
        }
        if (entry == null) {
            return Optional.empty();
        }
        // The row is deleted even when it is stale or meant for another server, so it is never
        // read twice.
        try (PreparedStatement del = c.prepareStatement("DELETE FROM nc_queue WHERE uuid = ?")) {
            del.setObject(1, player);
            del.executeUpdate();
        }
        boolean forUs = entry.serverId() == null || entry.serverId().equals(serverId);
        // Inclusive: an entry created exactly at notBefore still counts as fresh.
        boolean fresh = !entry.createdAt().isBefore(notBefore);
        return forUs && fresh ? Optional.of(entry) : Optional.empty();
    }

    /**
     * Drops every entry older than the cutoff — the expiry the insert itself cannot do
     * when the player never returns to be picked up. Returns the amount removed.
     */
    public static int purgeQueue(Connection c, Instant before) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "DELETE FROM nc_queue WHERE created_at < ?")) {
            ps.setTimestamp(1, Timestamp.from(before));
            return ps.executeUpdate();
        }
    }

    /** The kinds of servers that play minigames. */
    public static final List<String> GAME_SERVER_KINDS = List.of("game", "games");

    /**
     * The online game server with the fewest players, other than {@code excludeId}, that has
     * room and advertises the type — both its heartbeat and its status row must be fresh.
     */
    public static Optional<String> pickServer(Connection c, String gameType, Instant freshAfter,
                                              String excludeId) throws SQLException {
        // Both the heartbeat and the status row have to be fresh, so a crashed server's old rows
        // are never chosen.
        String sql = "SELECT s.id FROM nc_servers s JOIN nc_game_status g ON g.server_id = s.id "
                + "WHERE s.kind IN (?, ?) AND s.state = 'ONLINE' AND s.updated_at >= ? "
                + "AND s.players < s.max_players AND g.game_type = ? AND g.updated_at >= ? "
                + "AND s.id <> ? ORDER BY s.players ASC, s.id ASC LIMIT 1";
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            Timestamp fresh = Timestamp.from(freshAfter);
            ps.setString(1, GAME_SERVER_KINDS.get(0));
            ps.setString(2, GAME_SERVER_KINDS.get(1));
            ps.setTimestamp(3, fresh);
            ps.setString(4, gameType);
            ps.setTimestamp(5, fresh);
            ps.setString(6, excludeId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? Optional.of(rs.getString(1)) : Optional.empty();
            }
        }
    }

    /**
     * Replaces one server's advertised types wholesale. An empty list simply clears ours.
     */
    public static void writeStatus(Connection c, String serverId, List<TypeStatus> types,
                                   Instant now) throws SQLException {
        // Deleting all of this server's rows first drops types it no longer advertises.
        try (PreparedStatement del = c.prepareStatement(
                "DELETE FROM nc_game_status WHERE server_id = ?")) {
            del.setString(1, serverId);
            del.executeUpdate();
        }
        if (types.isEmpty()) {
            return;
        }
        try (PreparedStatement in = c.prepareStatement(
                "INSERT INTO nc_game_status (server_id, game_type, display_name, icon, "
                        + "players, arenas, updated_at) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
            Timestamp ts = Timestamp.from(now);
            for (TypeStatus t : types) {
                in.setString(1, serverId);
                in.setString(2, t.gameType());
                // Display names are cut to 64 chars before storage; longer ones are truncated.
                in.setString(3, truncate(t.displayName(), 64));
                in.setString(4, t.icon());
                in.setInt(5, t.players());
                in.setInt(6, t.arenas());
                in.setTimestamp(7, ts);
                in.addBatch();
            }
            // One batch for all types, sharing a single timestamp so they age out together.
            in.executeBatch();
        }
    }

    /**
     * One row per type over all fresh status rows, players and arenas summed; the display
     * name and icon are the per-type maximum, so a menu entry has exactly one of each.
     */
    public static List<TypeStatus> readStatus(Connection c, Instant freshAfter) throws SQLException {
        List<TypeStatus> out = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT game_type, MAX(display_name), MAX(icon), "
                        + "SUM(players), SUM(arenas) FROM nc_game_status "
                        + "WHERE updated_at >= ? GROUP BY game_type ORDER BY game_type")) {
            ps.setTimestamp(1, Timestamp.from(freshAfter));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // getInt turns a NULL sum into 0.
                    out.add(new TypeStatus(rs.getString(1), rs.getString(2), rs.getString(3),
                            rs.getInt(4), rs.getInt(5)));
                }
            }
        }
        return out;
    }

    private static String truncate(String s, int max) {
        // Cut by UTF-16 char, which can split a surrogate pair at the boundary.
        return s.length() <= max ? s : s.substring(0, max);
    }
}
