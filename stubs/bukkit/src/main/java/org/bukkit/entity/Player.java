// Stand-in for the Minecraft server's Bukkit API: an online player.
package org.bukkit.entity;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

public interface Player extends OfflinePlayer, CommandSender {
    PlayerInventory getInventory();

    World getWorld();

    Location getLocation();

    Server getServer();

    boolean performCommand(String command);

    void sendPluginMessage(Plugin source, String channel, byte[] message);

    Spigot spigot();

    /** Chat components with click and hover events. */
    abstract class Spigot {
        public abstract void sendMessage(BaseComponent... components);
    }
}
