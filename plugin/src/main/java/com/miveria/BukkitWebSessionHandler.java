/*
 * Lets a player get a link to a web session by exchanging messages with a proxy over the
 * "auctionhouse:websession" plugin channel. The constructor registers the channel in both
 * directions before any message is sent or received. requestWebSession sends a REQUEST_SESSION
 * frame through the player's connection. The proxy's reply arrives later in
 * onPluginMessageReceived, which reads a SESSION_URL frame. It then passes the URL and expiry to
 * sendClickableSessionMessage, which renders them as chat components. A reply is matched to a
 * player only by the UUID inside it.
 */
package com.miveria;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import java.util.UUID;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * Bukkit-side handler for receiving web session URLs from BungeeCord
 */
public class BukkitWebSessionHandler implements PluginMessageListener {
    
    private final AuctionHouse plugin;
    
    public BukkitWebSessionHandler(AuctionHouse plugin) {
        this.plugin = plugin;
        
        // Register plugin message channels
        plugin.getServer().getMessenger().registerIncomingPluginChannel(plugin, "auctionhouse:websession", this);
        // Bukkit only lets player.sendPluginMessage use this channel once it is registered as
        // outgoing for this plugin.
        plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, "auctionhouse:websession");
    }
    
    /**
     * Request a web session for a player
     */
    public void requestWebSession(Player player) {
        if (player.getServer() == null) {
            player.sendMessage("§cError: Not connected to proxy");
            return;
        }
        
        try {
            // The frame is written as the sub-channel tag, then the UUID string, then the name,
            // and the proxy must read it in that order. writeUTF prefixes each string with a
            // two-byte length, so each string is limited to 65535 encoded bytes.
            ByteArrayDataOutput out = ByteStreams.newDataOutput();
            out.writeUTF("REQUEST_SESSION");
            out.writeUTF(player.getUniqueId().toString());
            out.writeUTF(player.getName());
            
            // Send to BungeeCord
            player.sendPluginMessage(plugin, "auctionhouse:websession", out.toByteArray());
            
            // This only confirms that the request went out; the URL arrives separately through
            // onPluginMessageReceived.
            player.sendMessage("§7Generating web session...");
            
        } catch (Exception e) {
            player.sendMessage("§cFailed to request web session");
            plugin.getLogger().severe("Error requesting web session: " + e.getMessage());
        }
    }
    
    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        // A listener can be registered on several channels, so the name is checked before the
        // payload is parsed.
        if (!channel.equals("auctionhouse:websession")) {
            return;
        }
        
        try {
            ByteArrayDataInput in = ByteStreams.newDataInput(message);
            String subChannel = in.readUTF();
            
            // Any other sub-channel tag on this channel is dropped without a log line.
            if (!subChannel.equals("SESSION_URL")) {
                return;
            }
            
            // The reads must follow the sender's layout: two UTF strings, then a four-byte int. A
            // short or malformed payload throws, and the catch below logs it.
            String playerUuid = in.readUTF();
            String sessionUrl = in.readUTF();
            int expiresMinutes = in.readInt();
            
            // Find the player
            Player targetPlayer = Bukkit.getPlayer(UUID.fromString(playerUuid));
            // The recipient is taken from the UUID in the payload, not from the player whose
            // connection carried the message. A UUID that is not online drops the URL, and a
            // malformed UUID string throws into the catch.
            if (targetPlayer == null || !targetPlayer.isOnline()) {
                return;
            }
            
            // Send clickable message with URL
            sendClickableSessionMessage(targetPlayer, sessionUrl, expiresMinutes);
            
            plugin.getLogger().info("Displayed web session URL for " + targetPlayer.getName());
            
        } catch (Exception e) {
            plugin.getLogger().severe("Error processing web session message: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Send a clickable message with the session URL
     */
    private void sendClickableSessionMessage(Player player, String url, int minutes) {
        // Plain sendMessage lines and Spigot components are interleaved. The same separator opens
        // and closes the block.
        player.sendMessage("\u00a78\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501");
        player.sendMessage("§a✓ Web Session Generated!");
        player.sendMessage("");
        
        // Create clickable URL component
        TextComponent urlComponent = new TextComponent("§b§n§l[CLICK HERE TO OPEN]");
        // OPEN_URL asks the client to open the link. The hover text repeats the raw URL so the
        // target is visible before clicking.
        urlComponent.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, url));
        urlComponent.setHoverEvent(new HoverEvent(
            HoverEvent.Action.SHOW_TEXT,
            new ComponentBuilder("§eClick to open in browser!\n§7" + url).create()
        ));
        
        // Send the clickable message
        TextComponent message = new TextComponent("§7Click to open: ");
        message.addExtra(urlComponent);
        
        player.spigot().sendMessage(message);
        
        // Also send copy-able URL
        player.sendMessage("");
        TextComponent copyComponent = new TextComponent("§3§n[Copy URL]");
        // A second component offers the same URL through COPY_TO_CLIPBOARD.
        copyComponent.setClickEvent(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, url));
        copyComponent.setHoverEvent(new HoverEvent(
            HoverEvent.Action.SHOW_TEXT,
            new ComponentBuilder("§eClick to copy URL to clipboard").create()
        ));
        
        TextComponent copyMessage = new TextComponent("§7Or copy: ");
        copyMessage.addExtra(copyComponent);
        player.spigot().sendMessage(copyMessage);
        
        player.sendMessage("");
        // The URL is also printed as plain text, so it can be read directly in chat.
        player.sendMessage("§7URL: §b" + url);
        player.sendMessage("");
        // minutes is shown exactly as received, with no range check, so 0 or a negative value is
        // printed as is.
        player.sendMessage("§e⏱ Expires in " + minutes + " minutes");
        player.sendMessage("\u00a78\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501");
    }
}
