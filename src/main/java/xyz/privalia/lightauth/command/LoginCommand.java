/*
 * Runs /login for a player whose session is LOGGING_IN or WAITING_FOR_OTP. A password is checked
 * against the stored hash. On success, the session moves to WAITING_FOR_OTP when the record has an
 * OTP secret; otherwise the player is marked authed and freed from protection. In the OTP state,
 * the argument is parsed as a number and checked with the shared GoogleAuthenticator. The lookups
 * are asynchronous, so session and player changes are scheduled back on the server thread.
 */
package xyz.privalia.lightauth.command;

import java.util.Collections;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import xyz.privalia.lightauth.LightAuth;
import xyz.privalia.lightauth.auth.AuthManager;
import xyz.privalia.lightauth.auth.AuthState;
import xyz.privalia.lightauth.auth.PasswordUtil;
import xyz.privalia.lightauth.listener.ProtectionListener;
import xyz.privalia.lightauth.ui.SoundFX;

public class LoginCommand implements CommandExecutor, TabCompleter {

    private final LightAuth plugin;

    public LoginCommand(LightAuth plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Senders that are not players are ignored without a message.
        if (!(sender instanceof Player player)) return true;

        AuthManager.AuthSession session = plugin.getAuthManager().getSession(player);
        // A null session, as while the join lookup is still pending, also gets this reply.
        if (session == null || session.getState() == AuthState.AUTHED) {
            player.sendMessage("§cAlready authenticated.");
            return true;
        }

        // The OTP state is checked first because a player in it answers /login with a code, not a
        // password.
        if (session.getState() == AuthState.WAITING_FOR_OTP) {
            if (args.length < 1) {
                player.sendMessage("§cUsage: /login <code>");
                return true;
            }
            try {
                // Parsed before the lookup, so a non-numeric code never reaches the database;
                // leading zeros are dropped, so 012345 becomes 12345.
                int code = Integer.parseInt(args[0]);
                plugin.getDatabase().getRecord(player.getUniqueId()).thenAccept(record -> {
                    // If the record or its secret is missing, nothing happens and no message is
                    // sent.
                    if (record != null && record.otpSecret() != null) {
                        if (plugin.getAuthManager().getGAuth().authorize(record.otpSecret(), code)) {
                            plugin.getServer().getScheduler().runTask(plugin, () -> {
                                plugin.getAuthManager().setAuthed(player);
                                plugin.getAnimator().stopAnimation(player);
                                plugin.getAnimator().startAnimation(player, "§a✔ Verified.");
                                plugin.getServer().getScheduler().runTaskLater(plugin, () -> plugin.getAnimator().stopAnimation(player), 40L);
                                ProtectionListener.removeProtection(plugin, player);
                                SoundFX.playSuccess(player);
                            });
                        } else {
                            plugin.getServer().getScheduler().runTask(plugin, () -> {
                                // Shares the counter with password failures. For example, 3 wrong
                                // passwords, then the right one, then 2 wrong codes reach 5 and
                                // kick the player.
                                session.incrementAttempts();
                                if (session.getAttempts() >= 5) {
                                    player.kick(Component.text("§cAuthentication failed too many times."));
                                } else {
                                    player.sendMessage("§cInvalid OTP code.");
                                    SoundFX.playFailure(player);
                                }
                            });
                        }
                    }
                });
            } catch (NumberFormatException e) {
                player.sendMessage("§cCode must be numeric.");
            }
            return true;
        }

        // Any state other than LOGGING_IN that reaches here, such as a registration step, is sent
        // to /register.
        if (session.getState() != AuthState.LOGGING_IN) {
            player.sendMessage("§cAccount not registered. Use /register.");
            return true;
        }

        if (args.length < 1) {
            player.sendMessage("§cUsage: /login <password>");
            return true;
        }

        // Only the first argument is used, so anything after a space is ignored.
        String password = args[0];

        plugin.getDatabase().getRecord(player.getUniqueId()).thenAccept(record -> {
            if (record != null && PasswordUtil.verify(password, record.passwordHash())) {
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    // With an OTP secret, the password alone is not enough: the state changes and
                    // the player stays protected until the code is verified.
                    if (record.otpSecret() != null) {
                        session.setState(AuthState.WAITING_FOR_OTP);
                        player.sendMessage("§6Please enter your 2FA code: /login <code>");
                        SoundFX.playSuccess(player);
                    } else {
                        // setAuthed runs before protection is removed, so the session already
                        // reads AUTHED at that point.
                        plugin.getAuthManager().setAuthed(player);
                        plugin.getAnimator().stopAnimation(player);
                        plugin.getAnimator().startAnimation(player, "§a✔ Authenticated.");
                        plugin.getServer().getScheduler().runTaskLater(plugin, () -> plugin.getAnimator().stopAnimation(player), 40L);
                        ProtectionListener.removeProtection(plugin, player);
                        SoundFX.playSuccess(player);
                    }
                });
            } else {
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    session.incrementAttempts();
                    if (session.getAttempts() >= 5) {
                        player.kick(Component.text("§cAuthentication failed too many times."));
                    } else {
                        // Shows 5 minus the attempts so far; for example, the second failure shows
                        // 3 left.
                        player.sendMessage("§cIncorrect password (" + (5 - session.getAttempts()) + " left).");
                        SoundFX.playFailure(player);
                    }
                });
            }
        });

        return true;
    }

    @Nullable
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        return Collections.emptyList();
    }
}
