/*
 * Static helpers, one per event (join, success, failure, kick, click), that each play a fixed
 * sound at the player's location with a fixed volume and pitch. Because the constructor is
 * private, callers use the class only through these methods.
 */
package xyz.privalia.lightauth.ui;

import org.bukkit.Sound;
import org.bukkit.entity.Player;

public final class SoundFX {
    private SoundFX() {}

    public static void playJoin(Player player) {
        player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 0.5f, 0.8f);
    }

    public static void playSuccess(Player player) {
        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.7f, 1.0f);
    }

    public static void playFailure(Player player) {
        player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.5f, 1.0f);
    }

    public static void playKick(Player player) {
        player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.7f, 0.5f);
    }

    public static void playClick(Player player) {
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.3f, 1.2f);
    }
}
