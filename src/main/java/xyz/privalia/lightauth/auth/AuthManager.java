/*
 * Tracks each online player's authentication stage in a concurrent map keyed by UUID. handleJoin
 * looks up the stored record asynchronously and seeds a session in one of three states:
 * registering, logging in or authed. The command classes then read the session with getSession,
 * advance it, and call setAuthed, which also writes the current IP and time back to the database.
 * handleQuit drops the entry, so the next join starts over. AuthSession also carries the
 * failed-attempt count, the first registration password and a pending OTP secret. It can save and
 * restore the player's inventory through the database.
 */
package xyz.privalia.lightauth.auth;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import com.warrenstrange.googleauth.GoogleAuthenticator;
import com.warrenstrange.googleauth.GoogleAuthenticatorConfig;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import xyz.privalia.lightauth.LightAuth;
import xyz.privalia.lightauth.data.SerializationUtil;
import xyz.privalia.lightauth.listener.ProtectionListener;
import xyz.privalia.lightauth.ui.SoundFX;

public class AuthManager {
    private final LightAuth plugin;
    /**
     * A concurrent map, because handleJoin's callback may write it on whichever thread completes
     * the lookup while commands read it on the server thread.
     */
    private final Map<UUID, AuthSession> sessions = new ConcurrentHashMap<>();
    private final GoogleAuthenticator gAuth;

    public AuthManager(LightAuth plugin) {
        this.plugin = plugin;
        // A window size of 5 makes authorize also accept codes from time steps next to the current
        // one, which tolerates clock drift between the server and the phone.
        GoogleAuthenticatorConfig config = new GoogleAuthenticatorConfig.GoogleAuthenticatorConfigBuilder()
                .setWindowSize(5)
                .build();
        this.gAuth = new GoogleAuthenticator(config);
    }

    public GoogleAuthenticator getGAuth() {
        return gAuth;
    }

    /**
     * The session is created only when the async lookup completes. Until then getSession returns
     * null for this player. The returned future completes once the session is made.
     */
    public CompletableFuture<Void> handleJoin(Player player) {
        UUID uuid = player.getUniqueId();
        String currentIp = getRealIp(player);

        // The callback stores REGISTERING_STEP_1 when no record exists, AUTHED when the IP session
        // applies, and LOGGING_IN otherwise.
        return plugin.getDatabase().getRecord(uuid).thenAccept(record -> {
            // A player who left during the lookup gets no session; handleQuit has already run, so
            // a put here would leave an entry behind.
            if (!player.isOnline()) return;
            if (record == null) {
                // Not registered
                sessions.put(uuid, new AuthSession(AuthState.REGISTERING_STEP_1));
            } else {
                // Registered, check IP session or otp-disables-ip-session
                if (plugin.getConfig().getBoolean("auth.ip-session", true)) {
                    // Converts configured hours to milliseconds; the default 12 gives 12 ×
                    // 3,600,000 = 43,200,000 ms.
                    long timeoutMillis = plugin.getConfig().getLong("auth.ip-session-timeout", 12) * 3600000;
                    
                    // Skip IP session if OTP enabled and configured to disable IP session
                    boolean skipIpSession = record.otpSecret() != null && plugin.getConfig().getBoolean("auth.otp-disables-ip-session", true);
                    
                    // All three conditions must hold: the IP session is not skipped, the address
                    // equals the stored one, and the last login is younger than the timeout. For
                    // example, a login 10 h ago passes with the default 12 h, while one 13 h ago
                    // falls through to LOGGING_IN.
                    if (!skipIpSession && currentIp.equals(record.ip()) && (System.currentTimeMillis() - record.lastLogin() < timeoutMillis)) {
                        sessions.put(uuid, new AuthSession(AuthState.AUTHED));
                        // Refreshes the stored time, so the timeout window restarts from this
                        // join.
                        plugin.getDatabase().updateSession(uuid, currentIp, System.currentTimeMillis());
                        
                        // Protection, sound and title all touch the player, so they run as a task
                        // on the server thread; the title is stopped 40 ticks later.
                        plugin.getServer().getScheduler().runTask(plugin, () -> {
                            ProtectionListener.removeProtection(plugin, player);
                            SoundFX.playSuccess(player);
                            plugin.getAnimator().startAnimation(player, "§a✔ Session restored");
                            plugin.getServer().getScheduler().runTaskLater(plugin, () -> plugin.getAnimator().stopAnimation(player), 40L);
                        });
                        return;
                    }
                }
                // Reached by a registered player when the IP session is off, is skipped because of
                // OTP, or fails one of its checks.
                sessions.put(uuid, new AuthSession(AuthState.LOGGING_IN));
            }
        });
    }

    public void handleQuit(Player player) {
        sessions.remove(player.getUniqueId());
    }

    public boolean isAuthed(Player player) {
        AuthSession session = sessions.get(player.getUniqueId());
        // A missing session, either before the join lookup finishes or after quit, counts as not
        // authed.
        return session != null && session.getState() == AuthState.AUTHED;
    }

    public AuthSession getSession(Player player) {
        return sessions.get(player.getUniqueId());
    }

    public void setAuthed(Player player) {
        // Without a session nothing happens: neither the state nor the stored IP and time change.
        AuthSession session = sessions.get(player.getUniqueId());
        if (session != null) {
            session.setState(AuthState.AUTHED);
            String ip = getRealIp(player);
            plugin.getDatabase().updateSession(player.getUniqueId(), ip, System.currentTimeMillis());
        }
    }

    private String getRealIp(Player player) {
        // Returns the textual host address of the player's connection, which is the form stored in
        // the record and compared in handleJoin.
        return player.getAddress().getAddress().getHostAddress();
    }

    /**
     * Mutable per-player state; the commands change it either directly in onCommand or from tasks
     * scheduled on the server thread.
     */
    public static class AuthSession {
        private AuthState state;
        /**
         * Counts failed passwords and failed OTP codes together; LoginCommand kicks the player at
         * 5.
         */
        private int attempts;
        /**
         * Holds the first /register password so that the repeat in step two can be compared with
         * it.
         */
        private String tempPassword;
        private String pendingOtpSecret;

        public AuthSession(AuthState state) {
            this.state = state;
        }

        public AuthState getState() { return state; }
        public void setState(AuthState state) { this.state = state; }
        public int getAttempts() { return attempts; }
        public void incrementAttempts() { this.attempts++; }
        public String getTempPassword() { return tempPassword; }
        public void setTempPassword(String tempPassword) { this.tempPassword = tempPassword; }
        public String getPendingOtpSecret() { return pendingOtpSecret; }
        public void setPendingOtpSecret(String pendingOtpSecret) { this.pendingOtpSecret = pendingOtpSecret; }

        /**
         * Encodes the contents, armor and extra arrays separately. The inventory is cleared only
         * after the database save completes normally, and the clear runs on the server thread.
         */
        public void saveInventory(LightAuth plugin, Player player) {
            String contentsStr = SerializationUtil.toBase64(player.getInventory().getContents());
            String armorStr = SerializationUtil.toBase64(player.getInventory().getArmorContents());
            String extraStr = SerializationUtil.toBase64(player.getInventory().getExtraContents());
            
            plugin.getDatabase().saveSessionInventory(player.getUniqueId(), contentsStr, armorStr, extraStr)
                .thenRun(() -> plugin.getServer().getScheduler().runTask(plugin, () -> {
                    player.getInventory().clear();
                }));
        }

        public void restoreInventory(LightAuth plugin, Player player) {
            // The array order is contents, armor, extra, matching saveInventory. Decoding runs in
            // the callback; the apply step, then the delete, run on the server thread.
            plugin.getDatabase().loadSessionInventory(player.getUniqueId()).thenAccept(data -> {
                if (data != null) {
                    ItemStack[] contents = SerializationUtil.fromBase64(data[0]);
                    ItemStack[] armor = SerializationUtil.fromBase64(data[1]);
                    ItemStack[] extra = SerializationUtil.fromBase64(data[2]);
                    
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        // A player who left first keeps the items stored for the next login.
                        if (!player.isOnline()) return;
                        player.getInventory().setContents(contents);
                        player.getInventory().setArmorContents(armor);
                        player.getInventory().setExtraContents(extra);
                        plugin.getDatabase().deleteSessionInventory(player.getUniqueId());
                    });
                }
            });
        }
    }
}
