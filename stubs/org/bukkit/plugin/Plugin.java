// Stand-in for Paper's org.bukkit.plugin.Plugin: only what the stand-in scheduler calls.
package org.bukkit.plugin;

import org.bukkit.Server;

public interface Plugin {
    Server getServer();
}
