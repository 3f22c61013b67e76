/*
 * Handles /otp for a logged-in player in two steps. With no argument, it asks the authenticator
 * from getGAuth for a new key and keeps it only as the session's pending secret. With a code, it
 * checks that number against the pending key; on a match it writes the key to the player's account
 * row and clears the pending key. Consoles and unauthenticated players are refused before either
 * step.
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
import xyz.privalia.lightauth.ui.SoundFX;

/** Turns on two-factor login: /otp makes a pending secret, and /otp <code> confirms it. */
public class OtpCommand implements CommandExecutor, TabCompleter {

    private final LightAuth plugin;

    public OtpCommand(LightAuth plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Consoles and players who are not yet authenticated get the same refusal; the pattern
        // variable player is bound only past this check.
        if (!(sender instanceof Player player) || !plugin.getAuthManager().isAuthed(player)) {
            sender.sendMessage("§cPlease log in first.");
            return true;
        }
        AuthManager.AuthSession session = plugin.getAuthManager().getSession(player);

        if (args.length < 1) {
            // The secret stays pending, and off for login, until a code made from it is confirmed.
            String secret = plugin.getAuthManager().getGAuth().createCredentials().getKey();
            // Running /otp again replaces any earlier pending key, so only a code made from the
            // last key shown can confirm.
            session.setPendingOtpSecret(secret);
            player.sendMessage("§6Add this key to your authenticator app: §f" + secret);
            player.sendMessage("§6Then confirm with: /otp <code>");
            return true;
        }

        String secret = session.getPendingOtpSecret();
        if (secret == null) {
            player.sendMessage("§cRun /otp first.");
            return true;
        }
        try {
            // An argument such as abc throws here and gets the numeric message. Leading zeros are
            // dropped, so 012345 is checked as 12345.
            int code = Integer.parseInt(args[0]);
            if (plugin.getAuthManager().getGAuth().authorize(secret, code)) {
                // The write is queued and not awaited, so the success message and sound come
                // before the database has stored the key.
                plugin.getDatabase().updateOtpSecret(player.getUniqueId(), secret);
                // With the pending key cleared, a second /otp <code> answers Run /otp first.
                session.setPendingOtpSecret(null);
                player.sendMessage("§a✔ 2FA enabled.");
                SoundFX.playSuccess(player);
            } else {
                player.sendMessage("§cInvalid OTP code.");
                SoundFX.playFailure(player);
            }
        } catch (NumberFormatException e) {
            player.sendMessage("§cCode must be numeric.");
        }
        return true;
    }

    @Nullable
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        // Neither form of the command offers suggestions; returning an empty list rather than null
        // keeps player names from being offered.
        return Collections.emptyList();
    }
}
