// Stand-in for the Minecraft server: starts one server with Vault's in-memory economy and the
// plugin jar, then reads console lines until "stop".
//   java -jar stub-bukkit.jar [--name NAME] [--dir DIR] [--proxy HOST:PORT] plugin.jar
package stub.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class Launcher {
    private final Server server;
    private final MemoryEconomy economy;
    private final JavaPlugin plugin;

    public Launcher(Server server, MemoryEconomy economy, JavaPlugin plugin) {
        this.server = server;
        this.economy = economy;
        this.plugin = plugin;
    }

    /** A server with the economy service, linked to a proxy when proxy is HOST:PORT. */
    public static Launcher start(String name, File dir, String proxy, ClassLoader pluginLoader) throws Exception {
        dir.mkdirs();
        Server server = new Server(name, dir);
        Bukkit.setServer(server);
        MemoryEconomy economy = new MemoryEconomy();
        server.getServicesManager().register(Economy.class, economy);
        if (proxy != null) {
            String[] hostPort = proxy.split(":");
            server.setProxyLink(new ProxyLink(server, hostPort[0], Integer.parseInt(hostPort[1])));
        }
        JavaPlugin[] plugin = new JavaPlugin[1];
        server.getScheduler().runAndWait(() -> {
            try {
                plugin[0] = server.loadPlugin(pluginLoader);
            } catch (Exception e) {
                throw new IllegalStateException("Could not load plugin", e);
            }
        });
        server.getScheduler().waitIdle();
        return new Launcher(server, economy, plugin[0]);
    }

    public Server getServer() {
        return server;
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    public MemoryEconomy getEconomy() {
        return economy;
    }

    /** Disables the plugin and stops the server's threads. */
    public void stop() throws Exception {
        server.getScheduler().runAndWait(server::shutdown);
    }

    /** Runs one console line on the main thread and waits until the tasks it started are done. */
    public void run(String line) throws Exception {
        server.getScheduler().runAndWait(() -> execute(line.trim()));
        server.getScheduler().waitIdle();
    }

    private void execute(String line) {
        String[] words = line.split("\\s+");
        if (line.isEmpty()) return;
        StubPlayer player = words.length > 1 ? server.getPlayer(words[1]) : null;
        boolean needsPlayer = Arrays.asList("quit", "as", "give", "inv", "money", "form").contains(words[0]);
        if (needsPlayer && player == null) {
            System.out.println("No player online named " + (words.length > 1 ? words[1] : ""));
            return;
        }
        switch (words[0]) {
            case "join" -> server.join(words[1], words.length > 2 && words[2].equals("bedrock"));
            case "quit" -> server.quit(words[1]);
            case "as" -> player.performCommand(String.join(" ", Arrays.copyOfRange(words, 2, words.length)).replaceFirst("^/", ""));
            case "give" -> {
                // Replaces the item in the main hand, unlike the server's give command, which adds
                // the items to the inventory.
                player.getInventory().setItemInMainHand(new ItemStack(Material.valueOf(words[2].toUpperCase()),
                        words.length > 3 ? Integer.parseInt(words[3]) : 1));
                System.out.println("Gave " + player.getInventory().getItemInMainHand() + " to " + player.getName());
            }
            case "inv" -> {
                ItemStack[] contents = player.getInventory().getContents();
                for (int slot = 0; slot < contents.length; slot++) {
                    if (contents[slot] != null) System.out.println("  slot " + slot + ": " + contents[slot]);
                }
                System.out.println("Dropped near players: " + server.getWorld().getDrops());
            }
            case "money" -> {
                if (words.length > 2) economy.setBalance(player.getUniqueId(), Double.parseDouble(words[2]));
                System.out.println(player.getName() + " has " + economy.getBalance(player));
            }
            case "form" -> server.answerForm(words[1], Arrays.copyOfRange(words, 2, words.length));
            default -> server.dispatchCommand(server.getConsoleSender(), line);
        }
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%6$s%n");
        String name = "server";
        String dir = ".";
        String proxy = null;
        String jar = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--name" -> name = args[++i];
                case "--dir" -> dir = args[++i];
                case "--proxy" -> proxy = args[++i];
                default -> jar = args[i];
            }
        }
        if (jar == null) {
            System.err.println("Usage: java -jar stub-bukkit.jar [--name NAME] [--dir DIR] [--proxy HOST:PORT] plugin.jar");
            System.exit(2);
        }
        URLClassLoader loader = new URLClassLoader(new URL[]{new File(jar).toURI().toURL()}, Launcher.class.getClassLoader());
        Launcher launcher = start(name, new File(dir), proxy, loader);
        System.out.println("Server " + name + " ready. Lines: join NAME [bedrock] | quit NAME | as NAME COMMAND... | "
                + "give NAME MATERIAL [AMOUNT] | inv NAME | money NAME [AMOUNT] | form NAME ANSWER... | stop");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = console.readLine()) != null && !line.trim().equals("stop")) {
            try {
                launcher.run(line);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        launcher.stop();
        System.out.println("Server stopped");
        System.exit(0);
    }
}
