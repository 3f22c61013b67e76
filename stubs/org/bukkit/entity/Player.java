// Stand-in for Paper's Player.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public class Player implements CommandSender, OfflinePlayer {
    private final Server server;
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory();
    private Location location = new Location(0, 64, 0);
    private InetSocketAddress address;
    private boolean op;
    private String actionBar = "";
    private long actionBarTime;

    public Player(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override
    public String getName() { return name; }
    @Override
    public UUID getUniqueId() { return Server.offlineUuid(name); }
    public InetSocketAddress getAddress() { return address; }
    /** Null while offline. */
    public void setAddress(InetSocketAddress address) { this.address = address; }
    public boolean isOnline() { return address != null; }
    public void setOp(boolean op) { this.op = op; }
    /**
     * Every permission is granted exactly when the player is op, unlike Paper, which checks
     * attachments and permission defaults.
     */
    @Override
    public boolean hasPermission(String permission) { return op; }
    public PlayerInventory getInventory() { return inventory; }
    public Location getLocation() { return location; }
    public void teleport(Location location) { this.location = location; }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + message);
    }

    /**
     * Only the sound is printed; location, volume and pitch are ignored.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        server.print("[" + name + " sound] " + sound);
    }

    public void sendActionBar(Component message) {
        actionBar = LegacyComponentSerializer.legacySection().serialize(message);
        actionBarTime = System.currentTimeMillis();
    }

    /** The action bar fades two seconds after it was last sent. */
    public String getActionBar() {
        return System.currentTimeMillis() - actionBarTime < 2000 ? actionBar : "";
    }

    public void kick(Component reason) {
        server.print("[" + name + " kicked] " + LegacyComponentSerializer.legacySection().serialize(reason));
        server.quit(this);
    }
}
