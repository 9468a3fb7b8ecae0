package net.evlaria.core.db;

import java.sql.Connection;
import java.sql.SQLException;

/** A unit of blocking database work, run off the main thread. */
@FunctionalInterface
public interface SqlFunction<T> {
    /**
     * Runs on a database worker thread with a connection closed afterwards.
     */
    T apply(Connection connection) throws SQLException;
}
