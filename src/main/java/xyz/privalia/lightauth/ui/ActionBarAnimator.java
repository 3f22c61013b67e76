/*
 * Shows a player a message in the action bar that types itself out and then keeps a blinking block
 * cursor after it. Each player has one repeating task, kept in a map keyed by UUID. Starting an
 * animation first stops that player's current one. The task cancels itself when the player goes
 * offline, but its map entry is removed only by stopAnimation.
 */
package xyz.privalia.lightauth.ui;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

import xyz.privalia.lightauth.LightAuth;

public class ActionBarAnimator {
    private final LightAuth plugin;
    private final Map<UUID, BukkitRunnable> tasks = new HashMap<>();

    public ActionBarAnimator(LightAuth plugin) {
        this.plugin = plugin;
    }

    public void startAnimation(Player player, String message) {
        startAnimation(player, message, 1);
    }

    public void startAnimation(Player player, String message, int step) {
        // Cancels any earlier task so that two animations never write to the same action bar.
        stopAnimation(player);

        BukkitRunnable task = new BukkitRunnable() {
            int frame = 0;
            // Turns ampersand colour codes into section signs, which the legacySection
            // deserializer reads.
            final String cleanMessage = message.replace("&", "§");
            final int length = cleanMessage.length();

            @Override
            public void run() {
                if (!player.isOnline()) {
                    this.cancel();
                    return;
                }

                // Each tick reveals step more characters, capped at length. For example, length 10
                // with step 3 shows 3, 6, 9 and then 10 characters before the cursor phase starts.
                if (frame < length) {
                    // Typing effect
                    frame = Math.min(length, frame + step);
                    String current = cleanMessage.substring(0, frame);
                    player.sendActionBar(LegacyComponentSerializer.legacySection().deserialize(current));
                } else {
                    // Blinking cursor after text is finished, toggling every 500ms
                    String cursor = (System.currentTimeMillis() / 500) % 2 == 0 ? "█" : " ";
                    // The cursor is timed by the wall clock rather than by frame, so it switches
                    // every 500 ms even though the task runs each tick.
                    player.sendActionBar(LegacyComponentSerializer.legacySection().deserialize(cleanMessage + "  " + cursor));
                }
            }
        };

        // Starts with no delay and repeats every tick.
        task.runTaskTimer(plugin, 0L, 1L); // Runs every tick
        tasks.put(player.getUniqueId(), task);
    }

    public void stopAnimation(Player player) {
        BukkitRunnable task = tasks.remove(player.getUniqueId());
        if (task != null) {
            task.cancel();
        }
    }
}
