/*
 * Tests migration by writing AuthMe and LoginSecurity SQLite files into the temporary server
 * folder, running /lightauth migrate from the console and then logging the migrated players in.
 * The passwords cover both forms that PasswordUtil.verify accepts: a $SHA$ value for carol and
 * BCrypt hashes for dave and erin.
 */
package xyz.privalia.lightauth;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.mindrot.jbcrypt.BCrypt;

class MigrationTest extends JobTest {
    // sha256hex(sha256hex("ampass1") + "a1b2c3d4e5f6a7b8")
    static final String SHA = "$SHA$a1b2c3d4e5f6a7b8$e5d9099ea2183b3945171cc4bf1a8698f7862e9a0429ab54bde959b22614166d";

    /**
     * Creates the parent folders, then runs each statement against the file, which the driver
     * creates if it is absent.
     */
    void sql(String file, String... statements) throws Exception {
        new File(dir, file).getParentFile().mkdirs();
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + new File(dir, file));
             Statement statement = connection.createStatement()) {
            for (String sql : statements) statement.executeUpdate(sql);
        }
    }

    @Test
    void authMeAccountsLogInWithOldPasswords() throws Exception {
        // The path is where MigrationManager looks: the AuthMe folder beside the plugin's data
        // folder. carol gets the SHA password and an IP; dave gets a BCrypt hash and a NULL IP.
        sql("plugins/AuthMe/authme.db", "CREATE TABLE authme (realname TEXT, password TEXT, ip TEXT, lastlogin INTEGER, regdate INTEGER)",
                "INSERT INTO authme VALUES ('carol', '" + SHA + "', '10.0.0.9', 0, 0), ('dave', '" + BCrypt.hashpw("dpass12", BCrypt.gensalt()) + "', NULL, 0, 0)");
        run("console lightauth migrate authme", "wait 10", "join carol", "join dave", "wait 10");
        // carol's wrong password comes first and must be refused; her right password and dave's
        // BCrypt password must then unlock chat.
        String out = run("chat carol /login ampass2", "chat dave /login dpass12", "wait 10", "chat carol /login ampass1", "wait 10", "chat carol hi", "chat dave hi");
        assertTrue(out.contains("[carol] Incorrect password") && out.contains("<carol> hi") && out.contains("<dave> hi"), out);
    }

    @Test
    void loginSecurityAccountsLogInAndMissingFileIsReported() throws Exception {
        // Before the file exists, the command must report it missing instead of migrating zero
        // accounts.
        assertTrue(run("console lightauth migrate loginsecurity", "wait 10").contains("LoginSecurity database not found"));
        // erin's uuid is the offline UUID the server gives her name, so her join finds the
        // migrated row.
        sql("plugins/LoginSecurity/LoginSecurity.db", "CREATE TABLE ls_players (unique_user_id TEXT, last_name TEXT, ip_address TEXT, password TEXT)",
                "INSERT INTO ls_players VALUES ('" + Server.offlineUuid("erin") + "', 'erin', NULL, '" + BCrypt.hashpw("epass12", BCrypt.gensalt()) + "')");
        assertTrue(run("console lightauth migrate loginsecurity", "wait 10").contains("Migrated 1 accounts from LoginSecurity."));
        assertTrue(run("join erin", "wait 10", "chat erin /login epass12", "wait 10", "chat erin hi").contains("<erin> hi"));
    }
}
