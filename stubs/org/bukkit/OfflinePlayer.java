// Stand-in for Paper's org.bukkit.OfflinePlayer: only what LightAuth calls.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();
}
