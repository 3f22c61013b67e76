// Stand-in for the Paper server: loads the plugin that plugin.yml names, ticks 20 times a second, and plays
// players and the console from the lines typed at it. What reaches players and the console is printed.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final File root;
    private final PrintStream out;
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    /** Every player that has joined, online or not, so the inventory stays across a rejoin. */
    private final Map<String, Player> players = new HashMap<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) { print("[console] " + message); }
        @Override
        public boolean hasPermission(String permission) { return true; }
        @Override
        public String getName() { return "console"; }
    };
    private JavaPlugin plugin;
    private boolean running = true;

    public Server(File root, PrintStream out) {
        this.root = root;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %5$s%n");
        Server server = new Server(new File("run"), System.out);
        server.load();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)).lines().forEach(lines::add);
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (server.running) {
            String line = lines.poll();
            if (line != null) server.line(line); else server.tick();
        }
    }

    /** Loads and enables the plugin through plugin.yml's main class. */
    @SuppressWarnings("unchecked")
    public void load() throws Exception {
        Map<String, Object> description = new Yaml().load(getClass().getResourceAsStream("/plugin.yml"));
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(root, "plugins/" + description.get("name")),
                ((Map<String, Object>) description.get("commands")).keySet());
        plugin.onEnable();
        print("Enabled " + description.get("name"));
    }

    public BukkitScheduler getScheduler() { return scheduler; }
    public PluginManager getPluginManager() { return pluginManager; }

    public OfflinePlayer getOfflinePlayer(String name) {
        UUID uuid = offlineUuid(name);
        // Always gives the offline-mode UUID built from the name, whereas Paper in online mode may
        // look the name up and return the account's real UUID.
        return () -> uuid;
    }

    /** The UUID that an offline-mode server gives a player of that name. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Colour codes removed. */
    public void print(String message) {
        out.println(message.replaceAll("§.", ""));
    }

    public void tick() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        scheduler.tick();
    }

    /** Runs one console line (see the README). */
    public void line(String line) {
        String[] words = line.trim().split(" +");
        try {
            switch (words[0]) {
                case "join" -> join(words[1], words.length > 2 ? words[2] : "127.0.0.1");
                case "quit" -> quit(online(words[1]));
                case "chat" -> chat(online(words[1]), rest(line, 2));
                case "move" -> move(online(words[1]),
                        new Location(Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4])));
                case "give" -> online(words[1]).getInventory().addItem(new ItemStack(words[2], Integer.parseInt(words[3])));
                case "look" -> look(online(words[1]));
                case "op" -> online(words[1]).setOp(true);
                case "tab" -> tab(words[1].equals("console") ? console : online(words[1]), rest(line, 2));
                case "console" -> dispatch(console, rest(line, 1));
                case "wait" -> {
                    for (int i = Integer.parseInt(words[1]); i > 0; i--) tick();
                }
                case "stop" -> {
                    plugin.onDisable();
                    running = false;
                }
                default -> print("Unknown console line: " + line);
            }
        } catch (RuntimeException e) {
            print("Error: " + e);
        }
    }

    private Player online(String name) {
        Player player = players.get(name);
        if (player == null || !player.isOnline()) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    /** The words after the first skip ones; a trailing space stays. */
    private static String rest(String line, int skip) {
        String[] parts = line.stripLeading().split(" +", skip + 1);
        return parts.length > skip ? parts[skip] : "";
    }

    private void join(String name, String ip) {
        Player player = players.computeIfAbsent(name, n -> new Player(this, n));
        player.setAddress(new InetSocketAddress(ip, 25565));
        print(name + " joined from " + ip);
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    private void look(Player player) {
        print("[" + player.getName() + " look] " + player.getLocation() + " | action bar: " + player.getActionBar()
                + " | inventory: " + player.getInventory());
    }

    public void quit(Player player) {
        player.setAddress(null);
        print(player.getName() + " left");
        pluginManager.callEvent(new PlayerQuitEvent(player));
    }

    /**
     * Both command and chat events are fired here on the calling thread; Paper fires
     * AsyncPlayerChatEvent from outside the server thread.
     */
    private void chat(Player player, String text) {
        if (text.startsWith("/")) {
            if (pluginManager.callEvent(new PlayerCommandPreprocessEvent(player, text)).isCancelled()) {
                print("(cancelled)");
            } else {
                dispatch(player, text.substring(1));
            }
        } else if (pluginManager.callEvent(new AsyncPlayerChatEvent(player, text)).isCancelled()) {
            print("(cancelled)");
        } else {
            print("<" + player.getName() + "> " + text);
        }
    }

    private void move(Player player, Location to) {
        if (pluginManager.callEvent(new PlayerMoveEvent(player, player.getLocation(), to)).isCancelled()) {
            print("(cancelled)");
        } else {
            player.teleport(to);
        }
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" +");
        PluginCommand command = plugin.getCommand(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command.");
        } else {
            // The executor's return value is ignored; Bukkit prints the command's usage message
            // when onCommand returns false.
            command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    /** Prints the completions of the last word; a trailing space starts a new, empty one. */
    private void tab(CommandSender sender, String text) {
        String[] words = text.split(" ", -1);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        PluginCommand command = plugin.getCommand(words[0]);
        List<String> completions = command.getTabCompleter().onTabComplete(sender, command, words[0], args);
        if (completions == null) {
            String last = args.length > 0 ? args[args.length - 1] : "";
            completions = players.values().stream().filter(Player::isOnline).map(Player::getName)
                    .filter(name -> name.startsWith(last)).sorted().toList();
        }
        print("[" + sender.getName() + " tab] " + String.join(", ", completions));
    }
}
