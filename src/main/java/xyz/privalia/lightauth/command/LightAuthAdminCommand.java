/*
 * Handles the admin command for senders with lightauth.admin: reloading config, revoking a stored
 * session, resetting a player's password and/or OTP secret, or starting a migration from another
 * auth plugin. It also tab-completes those arguments. Subcommands that touch player data resolve
 * the name to an OfflinePlayer and call the asynchronous database methods. They then report to the
 * sender from the future's callback. Every path of onCommand returns true, so the server never
 * prints its own usage text.
 */
package xyz.privalia.lightauth.command;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import xyz.privalia.lightauth.LightAuth;
import xyz.privalia.lightauth.auth.PasswordUtil;

public class LightAuthAdminCommand implements CommandExecutor, TabCompleter {

    private final LightAuth plugin;

    public LightAuthAdminCommand(LightAuth plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Checked before any argument parsing, so senders without permission do not see the help
        // listing either.
        if (!sender.hasPermission("lightauth.admin")) {
            sender.sendMessage("§cInsufficient permissions.");
            return true;
        }

        if (args.length == 0) {
            sender.sendMessage("§8§m----------------------------------------");
            sender.sendMessage("§b§lLightAuth Admin");
            sender.sendMessage("§f/lightauth reload §7- Reload config");
            sender.sendMessage("§f/lightauth session revoke <player> §7- End session");
            sender.sendMessage("§f/lightauth migrate <authme|loginsecurity> §7- Migrate data");
            sender.sendMessage("§f/lightauth reset <player> [password|otp|all] §7- Reset credentials");
            sender.sendMessage("§8§m----------------------------------------");
            return true;
        }

        // Lowercasing makes subcommands case-insensitive; for example, RELOAD matches reload.
        switch (args[0].toLowerCase()) {
            case "reload":
                plugin.reloadConfig();
                sender.sendMessage("§a✔ Configuration reloaded.");
                break;

            case "session":
                // Requires the word revoke second and a name third; any further arguments are
                // ignored.
                if (args.length < 3 || !args[1].equalsIgnoreCase("revoke")) {
                    sender.sendMessage("§cUsage: /lightauth session revoke <player>");
                    return true;
                }
                String targetName = args[2];
                // The lookup is by name and works for players who are not online; the database
                // call uses whatever UUID comes back.
                OfflinePlayer target = plugin.getServer().getOfflinePlayer(targetName);
                // The confirmation is sent only once the revoke future completes, from its
                // callback.
                plugin.getDatabase().revokeSession(target.getUniqueId()).thenRun(() -> {
                    sender.sendMessage("§a✔ Session revoked for §f" + targetName);
                });
                break;

            case "reset":
                if (args.length < 2) {
                    sender.sendMessage("§cUsage: /lightauth reset <player> [password|otp|all]");
                    return true;
                }
                String targetNameReset = args[1];
                OfflinePlayer targetReset = plugin.getServer().getOfflinePlayer(targetNameReset);
                // When no mode is given it defaults to all; for example, /lightauth reset Steve
                // resets both the password and the OTP secret.
                String mode = args.length > 2 ? args[2].toLowerCase() : "all";
                
                if (!mode.equals("password") && !mode.equals("otp") && !mode.equals("all")) {
                    sender.sendMessage("§cInvalid mode. Use: password, otp, or all");
                    return true;
                }

                // An unknown UUID yields a null record, which produces only a message; nothing is
                // written.
                plugin.getDatabase().getRecord(targetReset.getUniqueId()).thenAccept(record -> {
                    if (record == null) {
                        sender.sendMessage("§cPlayer not found.");
                        return;
                    }

                    // Stays null in otp mode, and that decides which message is sent below.
                    String tempPassword = null;
                    if (mode.equals("password") || mode.equals("all")) {
                        // Takes the first eight characters of a random UUID string, uppercased. For
                        // example, "3f9a1c2b-..." gives "3F9A1C2B".
                        tempPassword = UUID.randomUUID().toString().substring(0, 8).toUpperCase();
                        String hash = PasswordUtil.hash(tempPassword);
                        plugin.getDatabase().updatePassword(targetReset.getUniqueId(), hash);
                    }
                    
                    if (mode.equals("otp") || mode.equals("all")) {
                        // Writing null removes the secret, so LoginCommand no longer asks this
                        // player for a code after the password.
                        plugin.getDatabase().updateOtpSecret(targetReset.getUniqueId(), null);
                    }

                    // Runs in every mode, including otp alone.
                    plugin.getDatabase().revokeSession(targetReset.getUniqueId());

                    if (tempPassword != null) {
                        sender.sendMessage("§a✔ Reset " + mode + " for §f" + targetNameReset + "§a. Temp password: §f" + tempPassword);
                    } else {
                        sender.sendMessage("§a✔ Reset " + mode + " for §f" + targetNameReset);
                    }
                });
                break;

            case "migrate":
                if (args.length < 2) {
                    sender.sendMessage("§cUsage: /lightauth migrate <plugin>");
                    return true;
                }
                // Only authme and loginsecurity are recognised; any other name gets an error
                // message.
                String source = args[1].toLowerCase();
                if (source.equals("authme")) {
                    sender.sendMessage("§eMigrating from AuthMe...");
                    plugin.getMigrationManager().migrateFromAuthMe();
                } else if (source.equals("loginsecurity")) {
                    sender.sendMessage("§eMigrating from LoginSecurity...");
                    // Looks for the LoginSecurity database in a LoginSecurity folder beside this
                    // plugin's data folder, under their common parent.
                    File dbFile = new File(plugin.getDataFolder().getParentFile(), "LoginSecurity/LoginSecurity.db");
                    // Unlike the AuthMe call, this one is passed the sender and the database file.
                    plugin.getMigrationManager().migrateFromLoginSecurity(sender, dbFile);
                } else {
                    sender.sendMessage("§cUnknown migration source: " + source);
                }
                break;

            default:
                sender.sendMessage("§cUnknown command.");
                break;
        }

        return true;
    }

    @Nullable
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        // Suggests nothing without permission, matching the check in onCommand.
        if (!sender.hasPermission("lightauth.admin")) {
            return Collections.emptyList();
        }

        // Filters by the prefix typed so far; for example, re suggests reload and reset.
        if (args.length == 1) {
            return Stream.of("reload", "session", "migrate", "reset")
                    .filter(s -> s.startsWith(args[0].toLowerCase()))
                    .toList();
        }

        // After session, the second word is always suggested as revoke, whatever has been typed.
        if (args.length == 2 && args[0].equalsIgnoreCase("session")) {
            return List.of("revoke");
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("migrate")) {
            return Stream.of("authme", "loginsecurity")
                    .filter(s -> s.startsWith(args[1].toLowerCase()))
                    .toList();
        }

        if (args.length == 3 && args[0].equalsIgnoreCase("session") && args[1].equalsIgnoreCase("revoke")) {
            return null; // Return null to suggest online players
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("reset")) {
            return null; // Suggest players
        }

        if (args.length == 3 && args[0].equalsIgnoreCase("reset")) {
            return Stream.of("password", "otp", "all")
                    .filter(s -> s.startsWith(args[2].toLowerCase()))
                    .toList();
        }

        // Any other argument position gets no suggestions.
        return Collections.emptyList();
    }
}
