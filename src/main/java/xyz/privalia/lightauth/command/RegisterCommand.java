/*
 * Runs the two-step /register flow for a player whose session is in a registering state. The first
 * password is kept in the session and the state moves to REGISTERING_STEP_2; a matching second
 * password completes registration. On a match, the password is hashed and a new record is saved.
 * Only after the save completes is the player marked authed and freed from protection, on the
 * server thread. A mismatch resets the session to step one.
 */
package xyz.privalia.lightauth.command;

import java.util.Collections;
import java.util.List;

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
import xyz.privalia.lightauth.data.PlayerRecord;
import xyz.privalia.lightauth.listener.ProtectionListener;
import xyz.privalia.lightauth.ui.SoundFX;

public class RegisterCommand implements CommandExecutor, TabCompleter {

    private final LightAuth plugin;

    public RegisterCommand(LightAuth plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!(sender instanceof Player player)) return true;

        AuthManager.AuthSession session = plugin.getAuthManager().getSession(player);
        // A null session, as while the join lookup is pending, gets the same reply.
        if (session == null || session.getState() == AuthState.AUTHED) {
            player.sendMessage("§cAlready authenticated.");
            return true;
        }

        // A registered player is turned away here, before any password checks.
        if (session.getState() == AuthState.LOGGING_IN) {
            player.sendMessage("§cAccount already registered. Use /login.");
            return true;
        }

        if (args.length < 1) {
            player.sendMessage("§cUsage: /register <password>");
            return true;
        }

        String password = args[0];
        // The length check applies in both steps, so a short repeat is rejected without resetting
        // step one.
        if (password.length() < 6) {
            player.sendMessage("§cPassword too short (min 6 chars).");
            return true;
        }

        if (session.getState() == AuthState.REGISTERING_STEP_1) {
            // Kept in plain form in the session for the comparison in step two.
            session.setTempPassword(password);
            session.setState(AuthState.REGISTERING_STEP_2);
            plugin.getAnimator().startAnimation(player, "§6🔄 Repeat Password", 3);
            SoundFX.playClick(player);
        } else if (session.getState() == AuthState.REGISTERING_STEP_2) {
            // Compares exactly, so case and every character must match the first entry.
            if (password.equals(session.getTempPassword())) {
                // Completed registration
                String hash = PasswordUtil.hash(password);
                PlayerRecord record = new PlayerRecord(
                        player.getUniqueId(),
                        player.getName(),
                        hash,
                        player.getAddress() != null ? player.getAddress().getAddress().getHostAddress() : null,
                        System.currentTimeMillis(),
                        System.currentTimeMillis(),
                        null
                );

                // Authing and unlocking wait for the save to complete and then run on the server
                // thread.
                plugin.getDatabase().saveRecord(record).thenRun(() -> {
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        plugin.getAuthManager().setAuthed(player);
                        plugin.getAnimator().stopAnimation(player);
                        plugin.getAnimator().startAnimation(player, "§a✔ Account Created.");
                        plugin.getServer().getScheduler().runTaskLater(plugin, () -> plugin.getAnimator().stopAnimation(player), 40L);
                        ProtectionListener.removeProtection(plugin, player);
                        SoundFX.playSuccess(player);
                    });
                });
            } else {
                // Both the state and the stored password are reset, so the next /register is
                // treated as a fresh first entry.
                session.setState(AuthState.REGISTERING_STEP_1);
                session.setTempPassword(null);
                player.sendMessage("§cPasswords mismatch. Start over.");
                plugin.getAnimator().startAnimation(player, "§d✨ /register <password>");
                SoundFX.playFailure(player);
            }
        }

        return true;
    }

    @Nullable
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        return Collections.emptyList();
    }
}
