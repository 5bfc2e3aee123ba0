/*
 * Runs on a Bukkit server and exchanges web-session plugin messages with the proxy over the
 * auctionhouse:websession channel. register must be called first so the outgoing channel exists
 * for requestSessionUrl and incoming messages reach onPluginMessageReceived; unregister removes
 * both. A request writes a REQUEST_SESSION payload and records a pending entry keyed by the
 * player's UUID. A SESSION_RESPONSE message consumes that entry and, on the main thread, shows the
 * URL as clickable chat. cleanupExpiredRequests drops entries older than 30 seconds from the
 * shared concurrent map.
 */
package com.miveria.velocity;

import com.miveria.AuctionHouse;
import com.miveria.util.MessageManager;
import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * Handles web session requests forwarded from Velocity proxy
 * This runs on Bukkit servers and listens for session URL responses
 */
public class VelocityWebSessionHandler implements PluginMessageListener {

    private final AuctionHouse plugin;
    /**
     * One entry per player UUID; a second request from the same player replaces the first and
     * resets its timestamp.
     */
    private final Map<UUID, PendingSessionRequest> pendingRequests = new ConcurrentHashMap<>();
    private final MessageManager msg;

    /**
     * Namespaced channel id; the proxy side must use the same string for messages to match.
     */
    public static final String CHANNEL_WEB_SESSION = "auctionhouse:websession";

    public VelocityWebSessionHandler(AuctionHouse plugin) {
        this.plugin = plugin;
        this.msg = plugin.getMessageManager();
    }

    /**
     * Register the plugin message channel
     */
    public void register() {
        Bukkit.getMessenger().registerIncomingPluginChannel(plugin, CHANNEL_WEB_SESSION, this);
        Bukkit.getMessenger().registerOutgoingPluginChannel(plugin, CHANNEL_WEB_SESSION);
        plugin.getLogger().info("Web session messaging registered");
    }

    /**
     * Unregister the plugin message channel
     */
    public void unregister() {
        Bukkit.getMessenger().unregisterIncomingPluginChannel(plugin, CHANNEL_WEB_SESSION);
        Bukkit.getMessenger().unregisterOutgoingPluginChannel(plugin, CHANNEL_WEB_SESSION);
    }

    /**
     * Request a web session URL from Velocity proxy
     */
    public void requestSessionUrl(Player player) {
        // Falls back to "unknown" when server-name is absent from the config.
        String serverName = plugin.getConfig().getString("server-name", "unknown");

        ByteArrayDataOutput out = ByteStreams.newDataOutput();
        // Payload layout is four UTF strings in this order: action tag, player UUID, player name,
        // server name.
        out.writeUTF("REQUEST_SESSION");
        out.writeUTF(player.getUniqueId().toString());
        out.writeUTF(player.getName());
        out.writeUTF(serverName);

        // Sending needs the outgoing channel registered by register(); the bytes travel over this
        // player's connection.
        player.sendPluginMessage(plugin, CHANNEL_WEB_SESSION, out.toByteArray());

        // The entry is recorded after sending, and a response without a matching entry is
        // discarded in handleSessionResponse.
        pendingRequests.put(player.getUniqueId(), new PendingSessionRequest(
            player.getUniqueId(),
            player.getName(),
            System.currentTimeMillis()
        ));

        plugin.getLogger().info("Sent web session request for " + player.getName() + " to Velocity");

        msg.send(player, msg.getMessage("web.session-generating"));
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        // Other channels are ignored; messages on this channel with an action tag other than
        // SESSION_RESPONSE are dropped silently.
        if (!channel.equals(CHANNEL_WEB_SESSION)) {
            return;
        }

        ByteArrayDataInput in = ByteStreams.newDataInput(message);
        String action = in.readUTF();

        try {
            if (action.equals("SESSION_RESPONSE")) {
                handleSessionResponse(in);
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Error handling web session response", e);
        }
    }

    /**
     * Handle session URL response from Velocity
     */
    private void handleSessionResponse(ByteArrayDataInput in) {
        try {
            // Fields must be read in the sender's order; a truncated payload makes readUTF throw,
            // which the outer catch logs.
            String playerUuidStr = in.readUTF();
            String sessionUrl = in.readUTF();
            // Expiry field is read but not used
            in.readUTF();

            // A malformed UUID string throws here and is logged below; remove both fetches and
            // consumes the entry, so a duplicate response for the same player finds nothing and
            // only logs a warning.
            UUID playerUuid = UUID.fromString(playerUuidStr);
            PendingSessionRequest request = pendingRequests.remove(playerUuid);

            if (request == null) {
                plugin.getLogger().warning("Received session response for " + playerUuidStr + " but no pending request found");
                return;
            }

            plugin.getLogger().info("Received session URL for " + request.playerName + ": " + sessionUrl);

            // Send to player
            Bukkit.getScheduler().runTask(plugin, () -> {
                Player player = Bukkit.getPlayer(playerUuid);
                if (player != null && player.isOnline()) {
                    Map<String, String> placeholders = new HashMap<>();
                    placeholders.put("url", sessionUrl);
                    // The minutes placeholder comes from sessions.duration in the config (default
                    // 20), not from the response payload.
                    int sessionDuration = plugin.getConfig().getInt("sessions.duration", 20);
                    placeholders.put("minutes", String.valueOf(sessionDuration));

                    msg.send(player, msg.getMessage("web.session-generated-success", placeholders));
                    msg.send(player, msg.getMessage("web.session-expires", placeholders));

                    // Make it clickable
                    String clickableMessage = "§7Click here: §b§n" + sessionUrl;

                    // Builds a BungeeCord chat component whose link opens the URL on click and
                    // shows hover text; if this throws, the plain legacy string without a click
                    // action is sent instead.
                    try {
                        // Try to send as clickable JSON text
                        net.md_5.bungee.api.chat.TextComponent component =
                            new net.md_5.bungee.api.chat.TextComponent("§7Click here: ");
                        net.md_5.bungee.api.chat.TextComponent linkComponent =
                            new net.md_5.bungee.api.chat.TextComponent("§b§n" + sessionUrl);
                        linkComponent.setClickEvent(
                            new net.md_5.bungee.api.chat.ClickEvent(
                                net.md_5.bungee.api.chat.ClickEvent.Action.OPEN_URL,
                                sessionUrl
                            )
                        );
                        linkComponent.setHoverEvent(
                            new net.md_5.bungee.api.chat.HoverEvent(
                                net.md_5.bungee.api.chat.HoverEvent.Action.SHOW_TEXT,
                                new net.md_5.bungee.api.chat.ComponentBuilder("§aClick to open in browser").create()
                            )
                        );
                        component.addExtra(linkComponent);
                        player.spigot().sendMessage(component);
                    } catch (Exception e) {
                        // Fallback to simple message
                        player.sendMessage(clickableMessage);
                    }
                } else {
                    plugin.getLogger().warning("Player " + request.playerName + " is no longer online to receive session URL");
                }
            });

        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Error handling session response", e);
        }
    }

    /**
     * Clean up expired requests
     */
    public void cleanupExpiredRequests() {
        // Nothing in this class schedules this method, so a caller must invoke it periodically.
        // The age test is strictly greater than 30000 ms, so a request made at t=0 survives a
        // cleanup at t=30000 and is removed at t=30001.
        long currentTime = System.currentTimeMillis();
        long timeout = 30000; // 30 seconds

        pendingRequests.entrySet().removeIf(entry ->
            (currentTime - entry.getValue().timestamp) > timeout
        );
    }

    /**
     * Holds the requester's name for log lines and the creation time checked by
     * cleanupExpiredRequests; the fields are final and set once in the constructor.
     */
    private static class PendingSessionRequest {
        final UUID playerUuid;
        final String playerName;
        final long timestamp;

        PendingSessionRequest(UUID playerUuid, String playerName, long timestamp) {
            this.playerUuid = playerUuid;
            this.playerName = playerName;
            this.timestamp = timestamp;
        }
    }
}
