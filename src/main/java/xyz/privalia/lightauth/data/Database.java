/*
 * SQLite storage for two tables: players, keyed by UUID text, and session_inventories, which holds
 * Base64 inventory copies. Every public query goes through submit, which runs it on one
 * single-thread executor over the one shared Connection and returns a CompletableFuture.
 * Statements therefore run one at a time in call order, and a failure appears in the returned
 * future rather than being thrown to the caller. prepare binds parameters by position, update
 * wraps a write that returns nothing, and close queues the connection close behind pending work.
 */
package xyz.privalia.lightauth.data;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The accounts and the saved inventories in one SQLite file. Every call runs on a single thread, in
 * the order called, so a write is seen by every later read.
 */
public class Database {
    /**
     * This one worker thread sets the order of the calls and also keeps the single Connection from
     * being used by two threads at once.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Connection connection;

    public Database(File file) {
        try {
            // The SQLite driver creates the file if it does not exist. The tables are made on the
            // calling thread, before any queued work can touch them.
            connection = DriverManager.getConnection("jdbc:sqlite:" + file.getPath());
            try (Statement statement = connection.createStatement()) {
                // saveRecord's positional VALUES list depends on this column order.
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS players (uuid TEXT PRIMARY KEY, name TEXT, password_hash TEXT, "
                        + "ip TEXT, registered INTEGER, last_login INTEGER, otp_secret TEXT)");
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS session_inventories (uuid TEXT PRIMARY KEY, contents TEXT, armor TEXT, extra TEXT)");
            }
        } catch (SQLException e) {
            // An SQL failure while opening makes construction fail, and onEnable fails with it.
            throw new IllegalStateException("Cannot open " + file, e);
        }
    }

    private <T> CompletableFuture<T> submit(Callable<T> query) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return query.call();
            } catch (Exception e) {
                // Checked exceptions from the query are wrapped so that the future completes
                // exceptionally; a caller that ignores the future does not see them.
                throw new CompletionException(e);
            }
        }, executor);
    }

    private PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        // JDBC parameters are 1-based, so params[0] fills the first ?.
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }

    private CompletableFuture<Void> update(String sql, Object... params) {
        return submit(() -> {
            // The statement is closed after each write and the row count is discarded, so an
            // UPDATE that matches no uuid still completes normally.
            try (PreparedStatement statement = prepare(sql, params)) {
                statement.executeUpdate();
            }
            return null;
        });
    }

    public CompletableFuture<PlayerRecord> getRecord(UUID uuid) {
        return submit(() -> {
            try (PreparedStatement statement = prepare("SELECT * FROM players WHERE uuid = ?", uuid.toString());
                 ResultSet rs = statement.executeQuery()) {
                // A missing row gives a null record rather than an exception. getLong reads a SQL
                // NULL as 0.
                return rs.next() ? new PlayerRecord(uuid, rs.getString("name"), rs.getString("password_hash"), rs.getString("ip"),
                        rs.getLong("registered"), rs.getLong("last_login"), rs.getString("otp_secret")) : null;
            }
        });
    }

    public CompletableFuture<Void> saveRecord(PlayerRecord record) {
        // INSERT OR REPLACE overwrites the whole row of an existing uuid, otp_secret included, so
        // the record passed in must carry every field.
        return update("INSERT OR REPLACE INTO players VALUES (?, ?, ?, ?, ?, ?, ?)", record.uuid().toString(), record.name(),
                record.passwordHash(), record.ip(), record.registered(), record.lastLogin(), record.otpSecret());
    }

    public CompletableFuture<Void> updateSession(UUID uuid, String ip, long lastLogin) {
        return update("UPDATE players SET ip = ?, last_login = ? WHERE uuid = ?", ip, lastLogin, uuid.toString());
    }

    /** A last login at 0 is always past the timeout, so the next join must log in. */
    public CompletableFuture<Void> revokeSession(UUID uuid) {
        return update("UPDATE players SET last_login = 0 WHERE uuid = ?", uuid.toString());
    }

    public CompletableFuture<Void> updatePassword(UUID uuid, String hash) {
        return update("UPDATE players SET password_hash = ? WHERE uuid = ?", hash, uuid.toString());
    }

    public CompletableFuture<Void> updateOtpSecret(UUID uuid, String secret) {
        return update("UPDATE players SET otp_secret = ? WHERE uuid = ?", secret, uuid.toString());
    }

    /** A copy saved earlier and not given back yet is kept: it holds the items, the inventory is empty. */
    public CompletableFuture<Void> saveSessionInventory(UUID uuid, String contents, String armor, String extra) {
        // OR IGNORE relies on uuid being the primary key: a second save for the same uuid leaves
        // the first row in place until deleteSessionInventory removes it.
        return update("INSERT OR IGNORE INTO session_inventories VALUES (?, ?, ?, ?)", uuid.toString(), contents, armor, extra);
    }

    /** Contents, armor and extra, or null when nothing is saved. */
    public CompletableFuture<String[]> loadSessionInventory(UUID uuid) {
        return submit(() -> {
            try (PreparedStatement statement = prepare("SELECT contents, armor, extra FROM session_inventories WHERE uuid = ?", uuid.toString());
                 ResultSet rs = statement.executeQuery()) {
                return rs.next() ? new String[] {rs.getString(1), rs.getString(2), rs.getString(3)} : null;
            }
        });
    }

    public CompletableFuture<Void> deleteSessionInventory(UUID uuid) {
        return update("DELETE FROM session_inventories WHERE uuid = ?", uuid.toString());
    }

    /** Runs what was already called, then closes the file. */
    public void close() {
        // After shutdown below, the executor refuses new work, so a query called after close fails
        // at once when supplyAsync hands it to the executor.
        submit(() -> {
            connection.close();
            return null;
        });
        executor.shutdown();
        try {
            // Waits at most ten seconds; close returns after that whether or not the queue has
            // drained.
            executor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
