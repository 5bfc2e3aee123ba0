/*
 * Moves auction sale proceeds between servers behind a proxy by sending plugin messages on a
 * request channel and a response channel. The buyer's server calls requestCrossServerPayment,
 * which records a pending entry and sends a request frame. A server whose configured server-name
 * matches the frame's target credits the seller on the main thread and sends back a success or
 * failure frame. The buyer's server matches that frame against its pending map by buyer, seller
 * and amount, removes the entry, and then notifies or refunds the buyer. register must run first,
 * because both channels are registered as incoming and outgoing there.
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
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * Handles cross-server payment delivery via plugin messages
 */
public class CrossServerPaymentHandler implements PluginMessageListener {

    /**
     * Read once at construction and used only in the refund notice. The seller notice re-reads the
     * config key each time, so a config reload changes that notice but not this one.
     */
    private final String currencySymbol;
    private final AuctionHouse plugin;

    /**
     * Keys are random UUID strings made per request and never sent over the wire. A response is
     * matched by scanning the values, and its entry is then removed by key.
     */
    private final Map<String, PendingPayment> pendingPayments = new ConcurrentHashMap<>();

    private final MessageManager msg;
    
    /**
     * Both frames start with an action string: PAYMENT_REQUEST on this channel and
     * PAYMENT_RESPONSE on the other. Every server exchanging payments must use the same channel
     * names.
     */
    public static final String CHANNEL_PAYMENT_REQUEST = "auctionhouse:payment";
    public static final String CHANNEL_PAYMENT_RESPONSE = "auctionhouse:payresponse";
    
    /**
     * The message manager is fetched here, so the plugin must have created it before this
     * constructor runs.
     */
    public CrossServerPaymentHandler(AuctionHouse plugin) {
        this.plugin = plugin;
        this.msg = plugin.getMessageManager();
        this.currencySymbol = plugin.getConfig().getString("currency-symbol", "$");
    }
    
    /**
     * Register plugin messaging channels
     */
    public void register() {
        // Both channels are registered for outgoing use as well as incoming, because Bukkit
        // rejects sendPluginMessage on an outgoing channel that has not been registered.
        Bukkit.getMessenger().registerIncomingPluginChannel(plugin, CHANNEL_PAYMENT_REQUEST, this);
        Bukkit.getMessenger().registerIncomingPluginChannel(plugin, CHANNEL_PAYMENT_RESPONSE, this);
        Bukkit.getMessenger().registerOutgoingPluginChannel(plugin, CHANNEL_PAYMENT_REQUEST);
        Bukkit.getMessenger().registerOutgoingPluginChannel(plugin, CHANNEL_PAYMENT_RESPONSE);
        
        plugin.getLogger().info("Cross-server payment messaging registered");
    }
    
    /**
     * Unregister plugin messaging channels
     */
    public void unregister() {
        // Mirrors register so that no listener or outgoing channel stays bound to the plugin after
        // it is disabled.
        Bukkit.getMessenger().unregisterIncomingPluginChannel(plugin, CHANNEL_PAYMENT_REQUEST);
        Bukkit.getMessenger().unregisterIncomingPluginChannel(plugin, CHANNEL_PAYMENT_RESPONSE);
        Bukkit.getMessenger().unregisterOutgoingPluginChannel(plugin, CHANNEL_PAYMENT_REQUEST);
        Bukkit.getMessenger().unregisterOutgoingPluginChannel(plugin, CHANNEL_PAYMENT_RESPONSE);
    }
    
    /**
     * Request cross-server payment transfer
     */
    public void requestCrossServerPayment(UUID buyerUuid, UUID sellerUuid, double amount, 
                                          String sellerServerName, String itemName, 
                                          String buyerServerName) {
        // Plugin messages travel over a player's connection, so any one online player serves as
        // the carrier. With nobody online the method returns before adding a pending entry, so no
        // later response can match this sale.
        Player anyPlayer = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        if (anyPlayer == null) {
            plugin.getLogger().warning("Cannot send cross-server payment - no players online to send message");
            return;
        }

        ByteArrayDataOutput out = ByteStreams.newDataOutput();
        // Field order is action, buyer, seller, amount, item, buyer server, seller server.
        // handlePaymentRequest reads them in exactly this order, so any change must be made on
        // both sides.
        out.writeUTF("PAYMENT_REQUEST");
        out.writeUTF(buyerUuid.toString());
        out.writeUTF(sellerUuid.toString());
        out.writeDouble(amount);
        out.writeUTF(itemName);
        out.writeUTF(buyerServerName);
        out.writeUTF(sellerServerName);
        
        // Kept until the seller's server answers, so only an answer to this request can refund it
        pendingPayments.put(UUID.randomUUID().toString(), new PendingPayment(buyerUuid, sellerUuid, amount));
        anyPlayer.sendPluginMessage(plugin, CHANNEL_PAYMENT_REQUEST, out.toByteArray());
        plugin.getLogger().info(String.format("Sent payment request: %s -> %s (%.2f) for %s from %s to %s",
            buyerUuid, sellerUuid, amount, itemName, buyerServerName, sellerServerName));
    }
    
    /**
     * Send payment response (success or failure)
     */
    private void sendPaymentResponse(String targetServer, UUID buyerUuid, UUID sellerUuid,
                                     double amount, boolean success, String message) {
        // The same carrier rule applies on the seller's server. If nobody is online there, no
        // response is sent and the buyer's pending entry stays in the map.
        Player anyPlayer = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        if (anyPlayer == null) {
            plugin.getLogger().warning("Cannot send payment response - no players online");
            return;
        }

        ByteArrayDataOutput out = ByteStreams.newDataOutput();
        // Field order is action, buyer, seller, amount, success, message, target server. It must
        // match the reads in handlePaymentResponse.
        out.writeUTF("PAYMENT_RESPONSE");
        out.writeUTF(buyerUuid.toString());
        out.writeUTF(sellerUuid.toString());
        out.writeDouble(amount);
        out.writeBoolean(success);
        out.writeUTF(message);
        out.writeUTF(targetServer); // Include target server in response
        
        anyPlayer.sendPluginMessage(plugin, CHANNEL_PAYMENT_RESPONSE, out.toByteArray());
        plugin.getLogger().info(String.format("Sent payment response to %s: %s (%.2f) - Success: %s",
            targetServer, buyerUuid, amount, success));
    }
    
    /**
     * Handle incoming plugin messages
     */
    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        if (!channel.equals(CHANNEL_PAYMENT_REQUEST) && !channel.equals(CHANNEL_PAYMENT_RESPONSE)) {
            return;
        }
        
        ByteArrayDataInput in = ByteStreams.newDataInput(message);
        // The action is read before the try block so the catch below can include it in its log
        // line.
        String action = in.readUTF();
        
        try {
            if (channel.equals(CHANNEL_PAYMENT_REQUEST)) {
                handlePaymentRequest(in, action);
            } else if (channel.equals(CHANNEL_PAYMENT_RESPONSE)) {
                handlePaymentResponse(in, action);
            }
        } catch (Exception e) {
            // This also catches malformed frames, for example a buyer field that UUID.fromString
            // cannot parse.
            plugin.getLogger().log(Level.SEVERE, "Error handling plugin message: " + action, e);
        }
    }
    
    /**
     * Handle payment request from another server
     */
    private void handlePaymentRequest(ByteArrayDataInput in, String action) {
        // A frame on the request channel with any other action string is dropped without logging.
        if (!action.equals("PAYMENT_REQUEST")) return;
        
        UUID buyerUuid = UUID.fromString(in.readUTF());
        UUID sellerUuid = UUID.fromString(in.readUTF());
        double amount = in.readDouble();
        String itemName = in.readUTF();
        String buyerServerName = in.readUTF();
        String targetServerName = in.readUTF();
        
        // server-name must equal the name the sender wrote, ignoring case. Servers left on the
        // default "unknown" would accept each other's frames.
        String currentServer = plugin.getConfig().getString("server-name", "unknown");
        
        // Verify this message is for this server
        if (!currentServer.equalsIgnoreCase(targetServerName)) {
            return;
        }
        
        plugin.getLogger().info(String.format("Received payment request on %s: Buyer %s -> Seller %s (%.2f) for %s",
            currentServer, buyerUuid, sellerUuid, amount, itemName));
        
        // Pay the seller
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                OfflinePlayer seller = Bukkit.getOfflinePlayer(sellerUuid);
                // A success response is sent whenever this call returns without throwing. Only an
                // exception here leads to a failure response and a refund.
                plugin.getEconomy().depositPlayer(seller, amount);
                
                plugin.getLogger().info(String.format("Credited %.2f to %s (from cross-server purchase)",
                    amount, seller.getName()));
                
                // Notify seller if online
                Player onlineSeller = Bukkit.getPlayer(sellerUuid);
                if (onlineSeller != null && onlineSeller.isOnline()) {
                    String currencySymbol = plugin.getConfig().getString("currency-symbol", "$");
                    Map<String, String> p = new HashMap<>();
                    p.put("server", buyerServerName);
                    p.put("item", itemName);
                    // The amount is formatted to two decimals, so 12.5 becomes "12.50" in the
                    // velocity.item-purchased-from message.
                    p.put("price", String.format("%.2f", amount));
                    p.put("currency", currencySymbol);
                    msg.send(onlineSeller, msg.getMessage("velocity.item-purchased-from", p));
                }
                
                // Send success response back to buyer's server
                sendPaymentResponse(buyerServerName, buyerUuid, sellerUuid, amount, true,
                    "Payment delivered to seller on " + currentServer);
                
            } catch (Exception e) {
                // The failure response carries the exception text. On the buyer's server a false
                // success flag triggers the refund.
                plugin.getLogger().log(Level.SEVERE, "Error processing cross-server payment", e);
                
                // Send failure response
                sendPaymentResponse(buyerServerName, buyerUuid, sellerUuid, amount, false,
                    "Failed to deliver payment: " + e.getMessage());
            }
        });
    }
    
    /**
     * Handle payment response from seller's server
     */
    private void handlePaymentResponse(ByteArrayDataInput in, String action) {
        // A frame on the response channel with any other action string is dropped without logging.
        if (!action.equals("PAYMENT_RESPONSE")) return;
        
        UUID buyerUuid = UUID.fromString(in.readUTF());
        UUID sellerUuid = UUID.fromString(in.readUTF());
        double amount = in.readDouble();
        boolean success = in.readBoolean();
        String message = in.readUTF();
        String targetServerName = in.readUTF();
        
        // Uses the same server-name comparison as handlePaymentRequest, here checked against the
        // buyer's server written by the responder.
        String currentServer = plugin.getConfig().getString("server-name", "unknown");
        
        // Verify this message is for this server
        if (!currentServer.equalsIgnoreCase(targetServerName)) {
            return;
        }

        // Only the answer to a request this server sent, and still waits on, is acted on
        String requestKey = pendingPayments.entrySet().stream()
            .filter(e -> e.getValue().buyerUuid.equals(buyerUuid) && e.getValue().sellerUuid.equals(sellerUuid)
                && e.getValue().amount == amount)
            .map(Map.Entry::getKey).findFirst().orElse(null);
        // Amounts are compared with ==, which holds because writeDouble and readDouble keep the
        // exact bits: 12.5 sent comes back as 12.5. If several pending entries share buyer, seller
        // and amount, each response consumes one of them. Only the caller whose remove returns
        // non-null goes on, so one entry never produces two refunds.
        if (requestKey == null || pendingPayments.remove(requestKey) == null) {
            return;
        }
        
        plugin.getLogger().info(String.format("Received payment response on %s: %s -> %s (%.2f) - Success: %s - %s",
            currentServer, buyerUuid, sellerUuid, amount, success, message));
        
        // Notify buyer if online
        Bukkit.getScheduler().runTask(plugin, () -> {
            // The buyer is looked up inside the task, so their online state is judged at run time
            // rather than when the frame arrived.
            Player buyer = Bukkit.getPlayer(buyerUuid);
            if (buyer != null && buyer.isOnline()) {
                if (success) {
                    msg.send(buyer, msg.getCrossServerSuccess());
                } else {
                    // The failure text comes from the seller's server, then the amount is
                    // deposited back and a notices with currency and amount placeholders follows.
                    msg.send(buyer, msg.getCrossServerFailed(message));
                    // Refund the buyer
                    plugin.getEconomy().depositPlayer(buyer, amount);
                    Map<String, String> p = new HashMap<>();
                    p.put("currency", currencySymbol);
                    p.put("amount", String.format("%.2f", amount));
                    msg.send(buyer, msg.getMessage("notifications.refund-issued", p));
                }
            } else if (!success) {
                // Refund the buyer even when offline
                plugin.getEconomy().depositPlayer(Bukkit.getOfflinePlayer(buyerUuid), amount);
            }
        });
    }
    
    /**
     * Helper class for tracking pending payments
     */
    private static class PendingPayment {
        /**
         * Matching a response uses buyerUuid, sellerUuid and amount. timestamp records when the
         * request was sent.
         */
        final UUID buyerUuid;
        final UUID sellerUuid;
        final double amount;
        final long timestamp;
        
        PendingPayment(UUID buyerUuid, UUID sellerUuid, double amount) {
            this.buyerUuid = buyerUuid;
            this.sellerUuid = sellerUuid;
            this.amount = amount;
            this.timestamp = System.currentTimeMillis();
        }
    }
}
