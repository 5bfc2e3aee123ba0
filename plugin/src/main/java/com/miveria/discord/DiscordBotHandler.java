/*
 * Turns Discord slash commands and button clicks into account-link, balance and purchase actions
 * for the auction plugin. handleSlashCommand and handleButtonInteraction dispatch to private
 * handlers. Each handler first looks up the linked Minecraft UUID through DiscordManager, then
 * reads Bukkit or the economy and builds an ephemeral JSON reply for sendInteractionResponse.
 * Separately, registerSlashCommands sends the command list to the Discord REST API through
 * sendDiscordApiRequest, authenticated with the bot token. The boolean results mean the input was
 * handled: refusals also return true, while unknown input and caught errors return false.
 */
package com.miveria.discord;

import com.miveria.AuctionHouse;
import com.miveria.libs.json.JSONArray;
import com.miveria.libs.json.JSONObject;
import com.miveria.util.MessageManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.net.ssl.HttpsURLConnection;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/**
 * Handles Discord bot interactions like slash commands and button clicks
 */
public class DiscordBotHandler {
    private final AuctionHouse plugin;
    private final DiscordManager discordManager;
    private final ScheduledExecutorService scheduler;
    private final String botToken;
    private final MessageManager msg;

    public DiscordBotHandler(AuctionHouse plugin, DiscordManager discordManager, String botToken) {
        this.plugin = plugin;
        this.discordManager = discordManager;
        this.botToken = botToken;
        // The executor belongs to this object. shutdown() lets tasks already submitted finish but
        // refuses new ones.
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
        this.msg = plugin.getMessageManager();
    }
    
    public void shutdown() {
        scheduler.shutdown();
    }

    /**
     * Handle Discord slash commands
     */
    public boolean handleSlashCommand(String commandName, String userId, String[] args, String channelId) {
        // Names are lower-cased with the default locale before matching, so "AuctionHouseLink"
        // also matches. Returning false marks the name as not handled here.
        switch (commandName.toLowerCase()) {
            case "auctionhouselink":
                return handleLinkCommand(userId, channelId);
            case "auctionhousebalance":
                return handleBalanceCommand(userId, channelId);
            default:
                return false;
        }
    }
    
    /**
     * Handle Discord button interactions
     */
    public boolean handleButtonInteraction(String customId, String userId) {
        // Custom IDs take the form "buy_<auctionId>", and substring(4) strips the prefix, e.g.
        // "buy_42" gives "42". A bare "buy_" passes an empty ID on, and any other prefix returns
        // false.
        if (customId.startsWith("buy_")) {
            String auctionId = customId.substring(4);
            return handlePurchaseButton(userId, auctionId);
        }
        
        return false;
    }
   
    /**
     * Handle /auctionhouselink command
     */
    private boolean handleLinkCommand(String userId, String channelId) {
        try {
            // Check if already linked
            String existingUuid = discordManager.getLinkedMinecraftUuid(userId);
            // A user who is already linked is shown the linked player's name and gets no new code,
            // so one Discord user never holds a code while linked.
            if (existingUuid != null) {
                OfflinePlayer player = Bukkit.getOfflinePlayer(UUID.fromString(existingUuid));
                sendEphemeralResponse(userId, channelId, 
                    "❌ Your Discord account is already linked to **" + player.getName() + "**!");
                return true;
            }
            
            // Generate link code
            String code = discordManager.generateLinkCode(userId);
            
            // Create embed response
            JSONObject embed = new JSONObject();
            embed.put("title", "🔗 Link Your Minecraft Account");
            embed.put("color", 0x3B82F6); // Blue
            // The code is embedded in the in-game command the user must type. The five-minute
            // expiry is fixed text here and is not read from DiscordManager.
            embed.put("description", "To link your Discord account with your Minecraft account:\n\n" +
                     "**1.** Join the Minecraft server\n" +
                     "**2.** Run this command in-game:\n" +
                     "```/auctionhouselink " + code + "```\n\n" +
                     "⏰ This code expires in **5 minutes**");
            
            JSONObject footer = new JSONObject();
            footer.put("text", "Make sure you're logged into the correct Minecraft account!");
            embed.put("footer", footer);
            
            // Send ephemeral embed response
            sendEphemeralEmbed(userId, channelId, embed);
            return true;
            
        } catch (Exception e) {
            plugin.getLogger().warning("Error handling Discord link command: " + e.getMessage());
            sendEphemeralResponse(userId, channelId, "❌ An error occurred. Please try again later.");
            // False separates a caught error from the handled outcomes above, even though an error
            // reply has been attempted.
            return false;
        }
    }
    
    /**
     * Handle /auctionhousebalance command
     */
    private boolean handleBalanceCommand(String userId, String channelId) {
        try {
            String minecraftUuid = discordManager.getLinkedMinecraftUuid(userId);
            // An unlinked user still counts as handled and gets a refusal, so this returns true.
            if (minecraftUuid == null) {
                sendEphemeralResponse(userId, channelId, 
                    "❌ Your Discord account is not linked! Use `!auctionhouselink` first.");
                return true;
            }
            
            OfflinePlayer player = Bukkit.getOfflinePlayer(UUID.fromString(minecraftUuid));
            // The balance comes from the plugin's economy for the offline player, and the symbol
            // from the "currency-symbol" config key, defaulting to "$". With "$" and 1234.5, %.2f
            // prints "$1234.50", with no grouping separator.
            double balance = plugin.getEconomy().getBalance(player);
            String currencySymbol = plugin.getConfig().getString("currency-symbol", "$");

            JSONObject embed = new JSONObject();
            embed.put("title", "💰 Your Balance");
            embed.put("color", 0x10B981); // Green
            embed.put("description", String.format(
                "**Player:** %s\n**Balance:** %s%.2f",
                player.getName(), currencySymbol, balance));
            
            JSONObject footer = new JSONObject();
            footer.put("text", "Balance synced with in-game economy");
            embed.put("footer", footer);
            
            sendEphemeralEmbed(userId, channelId, embed);
            return true;
            
        } catch (Exception e) {
            plugin.getLogger().warning("Error handling Discord balance command: " + e.getMessage());
            sendEphemeralResponse(userId, channelId, "❌ An error occurred. Please try again later.");
            return false;
        }
    }
    
    /**
     * Handle purchase button click
     */
    private boolean handlePurchaseButton(String userId, String auctionId) {
        try {
            // The link is checked before purchasing, so an unlinked user gets a specific message
            // instead of a generic failure.
            String minecraftUuid = discordManager.getLinkedMinecraftUuid(userId);
            if (minecraftUuid == null) {
                sendButtonResponse(userId, "❌ You need to link your account first! Use `!auctionhouselink`");
                return true;
            }
            
            // Process the purchase
            boolean success = discordManager.processDiscordPurchase(userId, auctionId);
            
            if (success) {
                sendButtonResponse(userId, "✅ Purchase successful! Check in-game for your item.");
                
                scheduler.execute(() -> {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                });
                
            } else {
                sendButtonResponse(userId, "❌ Purchase failed. Item may no longer be available or you don't have enough money.");
            }
            
            // Both purchase outcomes count as handled; only a caught exception returns false.
            return true;
            
        } catch (Exception e) {
            plugin.getLogger().warning("Error handling Discord purchase button: " + e.getMessage());
            sendButtonResponse(userId, "❌ An error occurred. Please try again later.");
            return false;
        }
    }
    
    /**
     * Send ephemeral response (only visible to the user)
     */
    private void sendEphemeralResponse(String userId, String channelId, String message) {
        try {
            // All three senders build the same envelope: type 4, plus data with flag 64. They
            // differ only in whether data carries a content string or an embeds array.
            JSONObject response = new JSONObject();
            response.put("type", 4); // CHANNEL_MESSAGE_WITH_SOURCE
            
            JSONObject data = new JSONObject();
            data.put("content", message);
            data.put("flags", 64); // EPHEMERAL flag
            
            response.put("data", data);
            
            sendInteractionResponse(response);
            
        } catch (Exception e) {
            plugin.getLogger().warning("Error sending ephemeral response: " + e.getMessage());
        }
    }
    
    /**
     * Send ephemeral embed response
     */
    private void sendEphemeralEmbed(String userId, String channelId, JSONObject embed) {
        try {
            JSONObject response = new JSONObject();
            response.put("type", 4); // CHANNEL_MESSAGE_WITH_SOURCE
            
            JSONObject data = new JSONObject();
            JSONArray embeds = new JSONArray();
            // Discord expects embeds as an array, so the single embed is wrapped in a one-element
            // array.
            embeds.add(embed);
            data.put("embeds", embeds);
            data.put("flags", 64); // EPHEMERAL flag
            
            response.put("data", data);
            
            sendInteractionResponse(response);
            
        } catch (Exception e) {
            plugin.getLogger().warning("Error sending ephemeral embed: " + e.getMessage());
        }
    }
    
    /**
     * Send button interaction response
     */
    private void sendButtonResponse(String userId, String message) {
        // Button replies use the same ephemeral content envelope as sendEphemeralResponse, without
        // a channel ID.
        try {
            JSONObject response = new JSONObject();
            response.put("type", 4); // CHANNEL_MESSAGE_WITH_SOURCE
            
            JSONObject data = new JSONObject();
            data.put("content", message);
            data.put("flags", 64); // EPHEMERAL flag
            
            response.put("data", data);
            
            sendInteractionResponse(response);
            
        } catch (Exception e) {
            plugin.getLogger().warning("Error sending button response: " + e.getMessage());
        }
    }
    
    /**
     * Placeholder for sending an interaction response to Discord; currently does nothing
     */
    private void sendInteractionResponse(JSONObject response) {
    }
    
    /**
     * Register slash commands with Discord
     */
    public void registerSlashCommands(String guildId) {
        try {
            JSONArray commands = new JSONArray();
            
            // /auctionhouselink command
            JSONObject linkCommand = new JSONObject();
            // These names must match the lower-case cases in handleSlashCommand, or the registered
            // command is never dispatched.
            linkCommand.put("name", "auctionhouselink");
            linkCommand.put("description", "Link your Discord account with your Minecraft account");
            commands.add(linkCommand);
            
            // /auctionhousebalance command
            JSONObject balanceCommand = new JSONObject();
            balanceCommand.put("name", "auctionhousebalance");
            balanceCommand.put("description", "Check your in-game balance");
            commands.add(balanceCommand);
            
            // Guild commands if a guild is given, otherwise global commands
            String url = guildId != null ? 
                "https://discord.com/api/v10/applications/" + getBotApplicationId() + "/guilds/" + guildId + "/commands" :
                "https://discord.com/api/v10/applications/" + getBotApplicationId() + "/commands";
            
            // PUT on this endpoint overwrites every command at that scope with this list, so
            // commands left out are removed. The returned body is ignored, and failures show only
            // as log warnings.
            sendDiscordApiRequest("PUT", url, commands.toJSONString());
            
        } catch (Exception e) {
            plugin.getLogger().warning("Error registering slash commands: " + e.getMessage());
        }
    }
    
    /**
     * Get bot application ID (placeholder value)
     */
    private String getBotApplicationId() {
        return "YOUR_BOT_APPLICATION_ID";
    }
    
    /**
     * Send Discord API request
     */
    private String sendDiscordApiRequest(String method, String url, String jsonPayload) {
        try {
            URL apiUrl = new URL(url);
            HttpsURLConnection connection = (HttpsURLConnection) apiUrl.openConnection();
            
            connection.setRequestMethod(method);
            // Discord bot tokens are sent with the "Bot " prefix in the Authorization header.
            connection.setRequestProperty("Authorization", "Bot " + botToken);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            
            // With a null payload, no body is written and the request goes out with headers only.
            if (jsonPayload != null) {
                try (OutputStream os = connection.getOutputStream()) {
                    byte[] input = jsonPayload.getBytes(StandardCharsets.UTF_8);
                    os.write(input, 0, input.length);
                }
            }
            
            // getResponseCode sends the request if it has not been sent yet and waits for the
            // status line.
            int responseCode = connection.getResponseCode();
            
            // A 2xx body is read line by line and joined without newlines, so a 204 reply yields
            // an empty string. Any other status, or any exception, is logged and leads to null, so
            // null always means failure.
            if (responseCode >= 200 && responseCode < 300) {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        response.append(line);
                    }
                    return response.toString();
                }
            } else {
                plugin.getLogger().warning("Discord API request failed with code: " + responseCode);
            }
            
        } catch (Exception e) {
            plugin.getLogger().warning("Discord API request failed: " + e.getMessage());
        }
        
        return null;
    }
}
