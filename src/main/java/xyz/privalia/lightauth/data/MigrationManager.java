/*
 * Imports accounts from the SQLite files of AuthMe and LoginSecurity. Each public method starts a
 * task on the common fork-join pool. That task opens the source file, runs a fixed SELECT, maps
 * every row to a PlayerRecord through a RowReader and passes each record to Database.saveRecord.
 * The saves are not awaited, so the count reported is the number of rows queued. AuthMe results go
 * to the plugin log, and LoginSecurity results go to the sender who asked.
 */
package xyz.privalia.lightauth.data;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.command.CommandSender;

import xyz.privalia.lightauth.LightAuth;

/**
 * Copies accounts from another auth plugin's SQLite file, off the server thread. Passwords keep
 * their hashes; PasswordUtil.verify accepts them.
 */
public class MigrationManager {
    private final LightAuth plugin;

    public MigrationManager(LightAuth plugin) {
        this.plugin = plugin;
    }

    /**
     * A row-mapping function that may throw SQLException, which the java.util.function types
     * cannot declare.
     */
    private interface RowReader {
        PlayerRecord read(ResultSet rs) throws SQLException;
    }

    /** Saves every row as a record; returns how many, or -1 when the file is missing. */
    private int migrate(File dbFile, String query, RowReader reader) throws SQLException {
        // The -1 lets callers tell a missing file apart from an empty table, which gives 0.
        if (!dbFile.exists()) return -1;
        int count = 0;
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getPath());
             ResultSet rs = connection.createStatement().executeQuery(query)) {
            while (rs.next()) {
                // Each save is an INSERT OR REPLACE, so running a migration twice rewrites the
                // same uuids instead of duplicating them, and it replaces any existing LightAuth
                // account that has the same uuid.
                plugin.getDatabase().saveRecord(reader.read(rs));
                count++;
            }
        }
        return count;
    }

    /** The AuthMe folder beside this plugin's; the outcome goes to the plugin's log. */
    public void migrateFromAuthMe() {
        // The parent of the data folder is the plugins folder, so this resolves to
        // plugins/AuthMe/authme.db.
        File dbFile = new File(plugin.getDataFolder().getParentFile(), "AuthMe/authme.db");
        CompletableFuture.runAsync(() -> {
            try {
                int count = migrate(dbFile, "SELECT realname, password, ip, lastlogin, regdate FROM authme", rs -> {
                    String name = rs.getString("realname");
                    // This query reads no UUID column, so the uuid is looked up through the server
                    // by the account's name.
                    UUID uuid = plugin.getServer().getOfflinePlayer(name).getUniqueId();
                    return new PlayerRecord(uuid, name, rs.getString("password"), rs.getString("ip"),
                            rs.getLong("regdate"), rs.getLong("lastlogin"), null);
                });
                plugin.getLogger().info(count < 0 ? "AuthMe database not found: " + dbFile : "Migrated " + count + " accounts from AuthMe.");
            } catch (SQLException e) {
                plugin.getLogger().severe("AuthMe migration failed: " + e.getMessage());
            }
        });
    }

    public void migrateFromLoginSecurity(CommandSender sender, File dbFile) {
        CompletableFuture.runAsync(() -> {
            try {
                // Registration and last-login times are set to 0, and a last login of 0 is past
                // the session timeout, so these accounts must log in at their next join.
                int count = migrate(dbFile, "SELECT unique_user_id, last_name, ip_address, password FROM ls_players", rs ->
                        new PlayerRecord(UUID.fromString(rs.getString("unique_user_id")), rs.getString("last_name"),
                                rs.getString("password"), rs.getString("ip_address"), 0, 0, null));
                sender.sendMessage(count < 0 ? "§cLoginSecurity database not found: " + dbFile : "§a✔ Migrated " + count + " accounts from LoginSecurity.");
            } catch (SQLException e) {
                sender.sendMessage("§cLoginSecurity migration failed: " + e.getMessage());
            }
        });
    }
}
