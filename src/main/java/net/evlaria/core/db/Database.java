/*
 * Runs blocking JDBC work off the caller's thread, using a HikariCP connection pool and a fixed
 * pool of daemon worker threads of the same size. `open` checks the settings and builds both
 * pools. `migrate` applies schema migrations on a worker thread and stores that future in `ready`.
 * `query` and `execute` chain each job onto `ready`, so jobs submitted after `migrate` wait for
 * it, and jobs submitted without it run at once. `close` stops the workers before closing the
 * connection pool.
 */
package net.evlaria.core.db;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.evlaria.core.config.CoreConfig;

/**
 * Async database access: a HikariCP pool plus a small daemon thread pool, with schema
 * migrations applied before any query runs. All queries run on the worker threads.
 */
public final class Database implements AutoCloseable {
    /**
     * Classpath folder passed to `Migrations.load`.
     */
    private static final String MIGRATIONS_FOLDER = "db";

    private final HikariDataSource dataSource;
    private final ExecutorService executor;
    private final Logger logger;
    private final CoreConfig.DatabaseSettings settings;
    /**
     * This starts completed, so queries are not gated until `migrate` replaces it. It is volatile
     * because `migrate` and `query` can run on different threads.
     */
    private volatile CompletableFuture<?> ready = CompletableFuture.completedFuture(null);

    private Database(HikariDataSource dataSource, ExecutorService executor, Logger logger,
                     CoreConfig.DatabaseSettings settings) {
        this.dataSource = dataSource;
        this.executor = executor;
        this.logger = logger;
        this.settings = settings;
    }

    /** Build the pool. Throws if the database URL is empty. */
    public static Database open(CoreConfig.DatabaseSettings settings, Logger logger) {
        // Callers must check `settings.enabled()` first; a blank URL is an error here rather than
        // a silent no-op.
        if (!settings.enabled()) {
            throw new IllegalArgumentException("database url is empty");
        }
        HikariConfig config = new HikariConfig();
        config.setPoolName("EvlaRia-DB");
        config.setJdbcUrl(settings.url());
        config.setUsername(settings.user());
        config.setPassword(settings.password());
        config.setMaximumPoolSize(settings.poolSize());
        config.setMinimumIdle(1);
        config.setConnectionTimeout(10_000);
        // A negative timeout lets the pool be built without a first connection, so an unreachable
        // database fails later calls instead of failing `open`.
        config.setInitializationFailTimeout(-1); // the pool starts even if the DB is down
        // The PostgreSQL driver class is set only for that URL prefix; for other URLs the driver
        // is left unset in the Hikari config.
        if (settings.url().startsWith("jdbc:postgresql:")) {
            config.setDriverClassName("org.postgresql.Driver");
        }

        AtomicInteger counter = new AtomicInteger();
        // The thread count equals the maximum pool size, so no more jobs hold connections at once
        // than the pool can supply.
        ExecutorService executor = Executors.newFixedThreadPool(settings.poolSize(), r -> {
            Thread t = new Thread(r, "EvlaRia-DB-" + counter.incrementAndGet());
            // Daemon threads do not keep the JVM alive if `close` is never called.
            t.setDaemon(true);
            return t;
        });
        return new Database(new HikariDataSource(config), executor, logger, settings);
    }

    public CoreConfig.DatabaseSettings settings() {
        return settings;
    }

    /** Apply pending migrations on a worker thread; {@link #query} waits for this to finish. */
    public CompletableFuture<Integer> migrate() {
        // Migrations are loaded on the calling thread; only applying them runs on a worker.
        List<Migrations.Migration> migrations =
                Migrations.load(Database.class.getClassLoader(), MIGRATIONS_FOLDER);
        CompletableFuture<Integer> future = CompletableFuture.supplyAsync(() -> {
            try (Connection c = dataSource.getConnection()) {
                int applied = Migrations.apply(c, migrations);
                logger.info("Database ready, schema v" + Migrations.currentVersion(c)
                        + " (" + applied + " migration(s) applied)");
                return applied;
            } catch (SQLException e) {
                // The SQL error is wrapped so it fails the future instead of being thrown from the
                // lambda.
                throw new CompletionException(e);
            }
        }, executor);
        // This only logs the failure; the future returned to the caller still completes
        // exceptionally.
        future.exceptionally(e -> {
            logger.log(Level.SEVERE, "Database migration failed, database features stay unavailable", e);
            return null;
        });
        // Every later `query` chains onto this future, so a failed migration makes each later
        // query fail too.
        ready = future;
        return future;
    }

    /** Run a query on the worker pool (after migrations) and return its result. */
    public <T> CompletableFuture<T> query(SqlFunction<T> work) {
        // The stage runs on `executor`, not on the thread that completed `ready`, and each job
        // gets its own connection, which is returned when the job ends.
        return ready.thenApplyAsync(ignored -> {
            try (Connection c = dataSource.getConnection()) {
                return work.apply(c);
            } catch (SQLException e) {
                throw new CompletionException(e);
            }
        }, executor);
    }

    /** Run work on the worker pool and ignore its result. */
    public CompletableFuture<Void> execute(SqlFunction<?> work) {
        // This shares `query`'s ordering and failure handling, replacing the result with null.
        return query(work).thenApply(ignored -> null);
    }

    @Override
    public void close() {
        executor.shutdown();
        try {
            // Running jobs get up to 5 seconds to finish; after that they are interrupted.
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            // The interrupt flag is restored so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        }
        // The connection pool is closed last, after the workers have stopped.
        dataSource.close();
    }
}
