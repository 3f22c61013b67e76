// Stand-in for Paper's org.bukkit.Sound: the sounds LightAuth plays.
package org.bukkit;

public enum Sound {
    BLOCK_NOTE_BLOCK_PLING, ENTITY_PLAYER_LEVELUP, ENTITY_VILLAGER_NO, BLOCK_NOTE_BLOCK_BASS, UI_BUTTON_CLICK
}
