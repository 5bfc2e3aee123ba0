// Stand-in for the Minecraft server: an online player. What the player is sent is printed as
// "[NAME] text" without colour codes, and kept as the player's chat log.
package stub.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

public class StubPlayer implements Player {
    private final Server server;
    private final UUID uuid;
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory();
    private final List<String> chat = new ArrayList<>();

    public StubPlayer(Server server, UUID uuid, String name) {
        this.server = server;
        this.uuid = uuid;
        this.name = name;
    }

    static String plain(String message) {
        // Drops each § and the character after it, whereas Bukkit passes colour codes on for the
        // client to render.
        return message.replaceAll("\u00a7.", "");
    }

    public synchronized void receive(String text) {
        chat.add(text);
        System.out.println("[" + name + "] " + text);
    }

    /** Every line the player has been sent so far, without colour codes. */
    public synchronized List<String> getChat() {
        return new ArrayList<>(chat);
    }

    @Override
    public void sendMessage(String message) {
        receive(plain(message));
    }

    @Override
    public boolean hasPermission(String permission) {
        // Answered from the node alone, the same for every player; Bukkit weighs this player's own
        // attachments and op status.
        return server.hasDefaultPermission(permission);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean isOnline() {
        return server.getPlayer(uuid) == this;
    }

    @Override
    public Player getPlayer() {
        return this;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public World getWorld() {
        return server.getWorld();
    }

    @Override
    public Location getLocation() {
        // Always (0, 64, 0); Bukkit reports where the player actually stands.
        return new Location(server.getWorld(), 0, 64, 0);
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    /** Goes to the proxy over the link when there is one; without a proxy nobody hears it. */
    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!server.getMessenger().isOutgoingChannelRegistered(channel)) {
            throw new IllegalArgumentException("Channel not registered: " + channel);
        }
        ProxyLink link = server.getProxyLink();
        if (link != null) link.send(this, channel, message);
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(BaseComponent... components) {
                StringBuilder text = new StringBuilder();
                for (BaseComponent component : components) append(component, text);
                receive(plain(text.toString()));
            }
        };
    }

    /** A component's text, each click action shown after its text as (action: value). */
    private static void append(BaseComponent component, StringBuilder out) {
        out.append(textOf(component));
        if (component.getClickEvent() != null) {
            // Click actions become plain text here; a Bukkit client gets them as clickable chat.
            out.append(" (").append(component.getClickEvent().getAction().name().toLowerCase())
                    .append(": ").append(component.getClickEvent().getValue()).append(")");
        }
        if (component.getExtra() != null) {
            for (BaseComponent extra : component.getExtra()) append(extra, out);
        }
    }

    private static String textOf(BaseComponent component) {
        return component instanceof TextComponent ? ((TextComponent) component).getText() : "";
    }
}
