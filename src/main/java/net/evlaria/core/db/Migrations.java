package net.evlaria.core.db;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Versioned schema scripts shipped as {@code <folder>/V1.sql}, {@code V2.sql}, ... and the
 * {@code nc_schema_version} table that records which of them a database has run.
 */
public final class Migrations {

    /** The key of the PostgreSQL advisory lock held while migrating. */
    private static final long LOCK = 0x6e635f736368656dL;

    /** One script and the version it brings the schema to. */
    public record Migration(int version, String sql) {
    }

    private Migrations() {
    }

    /** The scripts in version order, from V1 up to the first version that is missing. */
    public static List<Migration> load(ClassLoader loader, String folder) {
        // Stops at the first gap: with V1, V2 and V4 present only V1 and V2 load, and with no V1
        // the list is empty.
        List<Migration> out = new ArrayList<>();
        for (int version = 1; ; version++) {
            try (InputStream in = loader.getResourceAsStream(folder + "/V" + version + ".sql")) {
                if (in == null) {
                    return out;
                }
                out.add(new Migration(version, new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            } catch (IOException e) {
                // A script that exists but cannot be read fails the whole load.
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * Runs each script newer than the recorded version, each in its own transaction together with
     * its record, so a failing one leaves its version unrecorded. Returns how many ran.
     */
    public static int apply(Connection c, List<Migration> migrations) throws SQLException {
        // The servers of a network share one database and may start at once: one migrates at a time.
        try (Statement st = c.createStatement()) {
            // The advisory lock is a session lock held by this connection across all the commits
            // below, and it blocks until another server releases it.
            st.execute("SELECT pg_advisory_lock(" + LOCK + ")");
            st.execute("CREATE TABLE IF NOT EXISTS nc_schema_version (version INT PRIMARY KEY, "
                    + "applied_at TIMESTAMPTZ NOT NULL DEFAULT now())");
        }
        // Read only once the lock is held, so versions another server just applied are skipped.
        int current = currentVersion(c);
        int applied = 0;
        boolean autoCommit = c.getAutoCommit();
        // Turned off so each script commits only together with its record; the finally block
        // restores the caller's setting.
        c.setAutoCommit(false);
        try {
            for (Migration m : migrations) {
                if (m.version() <= current) {
                    continue;
                }
                try (Statement st = c.createStatement();
                     PreparedStatement record = c.prepareStatement("INSERT INTO nc_schema_version (version) VALUES (?)")) {
                    st.execute(m.sql());
                    record.setInt(1, m.version());
                    record.executeUpdate();
                }
                // Committed one by one: if a later script fails, the earlier ones stay applied and
                // recorded.
                c.commit();
                applied++;
            }
        } catch (SQLException e) {
            // Undoes only the failing script and its record.
            c.rollback();
            throw e;
        } finally {
            c.setAutoCommit(autoCommit);
            try (Statement st = c.createStatement()) {
                // Runs on failure too, otherwise the lock would stay held for as long as this
                // connection lives.
                st.execute("SELECT pg_advisory_unlock(" + LOCK + ")");
            }
        }
        return applied;
    }

    /** The highest recorded version, 0 before any script ran. */
    public static int currentVersion(Connection c) throws SQLException {
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT COALESCE(MAX(version), 0) FROM nc_schema_version")) {
            // An aggregate always yields one row, and COALESCE turns an empty table into 0.
            rs.next();
            return rs.getInt(1);
        }
    }
}
