package xyz.privalia.lightauth.listener;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import xyz.privalia.lightauth.LightAuth;
import xyz.privalia.lightauth.auth.AuthManager;
import xyz.privalia.lightauth.auth.AuthState;
import xyz.privalia.lightauth.ui.SoundFX;

/**
 * Keeps a player locked until authenticated: the inventory is hidden, and moves, chat, commands
 * other than /login and /register, and interaction are cancelled.
 */
public class ProtectionListener implements Listener {

    private final LightAuth plugin;

    public ProtectionListener(LightAuth plugin) {
        this.plugin = plugin;
    }

    /** The session is not made yet at join, so the inventory is saved through a placeholder one. */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        new AuthManager.AuthSession(AuthState.UNAUTHED).saveInventory(plugin, player);
        plugin.getAuthManager().handleJoin(player).thenRun(() -> plugin.getServer().getScheduler().runTask(plugin, () -> {
            AuthManager.AuthSession session = plugin.getAuthManager().getSession(player);
            // A session restored by IP, or a player who already left, gets no prompt.
            if (session == null || session.getState() == AuthState.AUTHED) return;
            plugin.getAnimator().startAnimation(player, session.getState() == AuthState.REGISTERING_STEP_1
                    ? "§d✨ /register <password>" : "§d✨ /login <password>");
        }));
        SoundFX.playJoin(player);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        plugin.getAuthManager().handleQuit(event.getPlayer());
        plugin.getAnimator().stopAnimation(event.getPlayer());
    }

    /** Turning the head stays allowed; only a change of position is cancelled. */
    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        if (event.hasChangedPosition() && !plugin.getAuthManager().isAuthed(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        if (!plugin.getAuthManager().isAuthed(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onCommand(PlayerCommandPreprocessEvent event) {
        String command = event.getMessage().split(" ")[0].toLowerCase();
        if (!command.equals("/login") && !command.equals("/register") && !plugin.getAuthManager().isAuthed(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        if (!plugin.getAuthManager().isAuthed(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    /** Gives back the inventory hidden at join, through a placeholder session as one may be gone. */
    public static void removeProtection(LightAuth plugin, Player player) {
        new AuthManager.AuthSession(AuthState.AUTHED).restoreInventory(plugin, player);
    }
}
