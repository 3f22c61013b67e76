// Stand-in for Paper's org.bukkit.command.CommandSender: only what LightAuth and the stand-in server call.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
    boolean hasPermission(String permission);
    String getName();
}
