// Stand-in for the Minecraft server: its players, plugins, commands, permissions, channels,
// scheduler and services. The stand-in's launcher (stub.bukkit.Launcher) drives it from the console.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.geysermc.cumulus.form.Form;
import org.yaml.snakeyaml.Yaml;

import stub.bukkit.ConsoleSender;
import stub.bukkit.ProxyLink;
import stub.bukkit.StubOfflinePlayer;
import stub.bukkit.StubPlayer;

/**
 * A class here, while Bukkit's Server is an interface that the server software implements.
 */
public class Server {
    private static final Logger LOG = Logger.getLogger("Server");

    private final String name;
    private final File dir;
    private final World world = new World("world");
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Messenger messenger = new Messenger();
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final ConsoleSender console = new ConsoleSender();
    private final Map<UUID, StubPlayer> online = new ConcurrentHashMap<>();
    private final YamlConfiguration known;
    private final Set<UUID> bedrock = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Form> openForms = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private volatile ProxyLink proxyLink;

    public Server(String name, File dir) {
        this.name = name;
        this.dir = dir;
        this.known = YamlConfiguration.loadConfiguration(new File(dir, "players.yml"));
    }

    public String getName() {
        return name;
    }

    public World getWorld() {
        return world;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Messenger getMessenger() {
        return messenger;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public Collection<? extends Player> getOnlinePlayers() {
        // Returns a copy taken now; Bukkit servers return a read-only view of the live online
        // players.
        return new ArrayList<>(online.values());
    }

    public Player getPlayer(UUID uuid) {
        return online.get(uuid);
    }

    /**
     * Matches only a whole name, ignoring case; Bukkit's getPlayer(String) also falls back to an
     * online player whose name starts with the given text.
     */
    public StubPlayer getPlayer(String playerName) {
        for (StubPlayer player : online.values()) {
            if (player.getName().equalsIgnoreCase(playerName)) return player;
        }
        return null;
    }

    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        StubPlayer player = online.get(uuid);
        return player != null ? player : new StubOfflinePlayer(uuid, known.getString(uuid.toString()));
    }

    /** A player's UUID as an offline-mode server gives it. */
    public static UUID uuidOf(String playerName) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + playerName).getBytes(StandardCharsets.UTF_8));
    }

    public void setProxyLink(ProxyLink link) {
        this.proxyLink = link;
    }

    public ProxyLink getProxyLink() {
        return proxyLink;
    }

    // ---- players ----

    public StubPlayer join(String playerName, boolean isBedrock) {
        StubPlayer player = new StubPlayer(this, uuidOf(playerName), playerName);
        online.put(player.getUniqueId(), player);
        if (isBedrock) bedrock.add(player.getUniqueId()); else bedrock.remove(player.getUniqueId());
        known.set(player.getUniqueId().toString(), playerName);
        saveKnownPlayers();
        System.out.println(playerName + " joined the game" + (isBedrock ? " (Bedrock)" : ""));
        if (proxyLink != null) proxyLink.join(player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(String playerName) {
        StubPlayer player = getPlayer(playerName);
        if (player == null) return;
        online.remove(player.getUniqueId());
        openForms.remove(player.getUniqueId());
        if (proxyLink != null) proxyLink.quit(player);
        System.out.println(playerName + " left the game");
    }

    private void saveKnownPlayers() {
        try {
            known.save(new File(dir, "players.yml"));
        } catch (java.io.IOException e) {
            LOG.warning("Could not save players.yml: " + e.getMessage());
        }
    }

    public boolean isBedrock(UUID uuid) {
        return bedrock.contains(uuid);
    }

    // ---- forms (Floodgate) ----

    public boolean showForm(UUID uuid, Form form) {
        StubPlayer player = online.get(uuid);
        if (player == null) return false;
        openForms.put(uuid, form);
        for (String line : form.describe()) {
            player.receive("[form] " + line);
        }
        return true;
    }

    /** The console's answer to the form that the player has open. */
    public void answerForm(String playerName, String... answers) {
        StubPlayer player = getPlayer(playerName);
        Form form = player == null ? null : openForms.remove(player.getUniqueId());
        if (form == null) {
            System.out.println(playerName + " has no open form");
            return;
        }
        form.answer(answers);
    }

    // ---- commands and permissions ----

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split("\\s+");
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        try {
            // Bukkit's PluginCommand would first test the sender's permission and, when the
            // executor returns false, send the command's usage message; this call does neither.
            return command.getExecutor().onCommand(sender, command, parts[0], args);
        } catch (RuntimeException e) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            e.printStackTrace();
            return false;
        }
    }

    /** A player has a permission when plugin.yml gives it to everyone by default. */
    public boolean hasDefaultPermission(String permission) {
        return "true".equals(permissionDefaults.get(permission));
    }

    // ---- plugins ----

    /** Loads a plugin as a server does: plugin.yml, its main class, data folder and commands. */
    public JavaPlugin loadPlugin(ClassLoader loader) throws Exception {
        InputStream in = loader.getResourceAsStream("plugin.yml");
        if (in == null) throw new IllegalArgumentException("No plugin.yml");
        // Read as plain maps, as permission nodes hold dots.
        Map<String, Object> description = new Yaml().load(new InputStreamReader(in, StandardCharsets.UTF_8));
        String pluginName = String.valueOf(description.get("name"));
        JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(description.get("main")), true, loader)
                .getDeclaredConstructor().newInstance();
        Map<String, PluginCommand> own = new HashMap<>();
        for (Map.Entry<String, Map<String, Object>> entry : section(description, "commands").entrySet()) {
            Object aliasList = entry.getValue() == null ? null : entry.getValue().get("aliases");
            List<String> aliases = new ArrayList<>();
            if (aliasList instanceof List) for (Object alias : (List<?>) aliasList) aliases.add(String.valueOf(alias));
            PluginCommand command = new PluginCommand(entry.getKey(), aliases, plugin);
            own.put(entry.getKey(), command);
            commands.put(entry.getKey().toLowerCase(), command);
            for (String alias : aliases) commands.put(alias.toLowerCase(), command);
        }
        for (Map.Entry<String, Map<String, Object>> entry : section(description, "permissions").entrySet()) {
            Object def = entry.getValue() == null ? null : entry.getValue().get("default");
            permissionDefaults.put(entry.getKey(), String.valueOf(def == null ? "op" : def));
        }
        plugin.init(this, pluginName, new File(new File(dir, "plugins"), pluginName), loader, own);
        plugins.add(plugin);
        System.out.println("[" + pluginName + "] Enabling " + pluginName);
        plugin.setEnabled(true);
        return plugin;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> section(Map<String, Object> description, String key) {
        Object value = description.get(key);
        return value instanceof Map ? (Map<String, Map<String, Object>>) value : Map.of();
    }

    public void shutdown() {
        for (JavaPlugin plugin : plugins) {
            System.out.println("[" + plugin.getName() + "] Disabling " + plugin.getName());
            plugin.setEnabled(false);
        }
        plugins.clear();
        if (proxyLink != null) proxyLink.close();
        scheduler.shutdown();
    }
}
