/*
 * Bukkit plugin entry point that wires the parts together at enable time: it writes the default
 * config, opens the SQLite file in the plugin folder, builds the auth manager, action-bar animator
 * and migration manager, then binds four commands and the protection listener. Other classes reach
 * these shared objects through the getters, so the getters return null until onEnable has run.
 * onDisable closes the database, which is the only teardown done here.
 */
package xyz.privalia.lightauth;

import java.io.File;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.java.JavaPlugin;

import xyz.privalia.lightauth.auth.AuthManager;
import xyz.privalia.lightauth.command.LightAuthAdminCommand;
import xyz.privalia.lightauth.command.LoginCommand;
import xyz.privalia.lightauth.command.OtpCommand;
import xyz.privalia.lightauth.command.RegisterCommand;
import xyz.privalia.lightauth.data.Database;
import xyz.privalia.lightauth.data.MigrationManager;
import xyz.privalia.lightauth.listener.ProtectionListener;
import xyz.privalia.lightauth.ui.ActionBarAnimator;

public class LightAuth extends JavaPlugin {
    private Database database;
    private AuthManager authManager;
    private ActionBarAnimator animator;
    private MigrationManager migrationManager;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        database = new Database(new File(getDataFolder(), "lightauth.db"));
        authManager = new AuthManager(this);
        animator = new ActionBarAnimator(this);
        migrationManager = new MigrationManager(this);

        register("login", new LoginCommand(this));
        register("register", new RegisterCommand(this));
        register("otp", new OtpCommand(this));
        register("lightauth", new LightAuthAdminCommand(this));
        getServer().getPluginManager().registerEvents(new ProtectionListener(this), this);
    }

    @Override
    public void onDisable() {
        database.close();
    }

    /**
     * The bound on T makes one object serve as both executor and tab completer. getCommand gives
     * null for a name that plugin.yml does not declare, so an undeclared name would throw here
     * during onEnable.
     */
    private <T extends CommandExecutor & TabCompleter> void register(String name, T handler) {
        PluginCommand command = getCommand(name);
        command.setExecutor(handler);
        command.setTabCompleter(handler);
    }

    public Database getDatabase() { return database; }
    public AuthManager getAuthManager() { return authManager; }
    public ActionBarAnimator getAnimator() { return animator; }
    public MigrationManager getMigrationManager() { return migrationManager; }
}
