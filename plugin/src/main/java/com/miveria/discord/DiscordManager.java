/*
 * Connects the auction plugin to a Discord bot. It links Discord users to Minecraft accounts
 * through short-lived codes, keeps one paged embed of active listings with buy buttons in a
 * channel, lets linked users buy from that embed, and posts transaction logs. The constructor and
 * reloadConfig read the config, then open the SQLite file, start the bot and start a two-thread
 * scheduler, in that order. JDA callbacks, scheduled tasks and server-thread tasks then share the
 * page index, the pending-code maps and the embed message ID. A Discord purchase either puts the
 * item in the online buyer's inventory or stores it serialized until claimPendingItems delivers
 * it.
 */
package com.miveria.discord;

import com.miveria.AuctionHouse;
import com.miveria.libs.jda.api.EmbedBuilder;
import com.miveria.libs.jda.api.JDA;
import com.miveria.libs.jda.api.JDABuilder;
import com.miveria.libs.jda.api.entities.channel.concrete.TextChannel;
import com.miveria.libs.jda.api.entities.emoji.Emoji;
import com.miveria.libs.jda.api.events.interaction.component.ButtonInteractionEvent;
import com.miveria.libs.jda.api.events.message.MessageReceivedEvent;
import com.miveria.libs.jda.api.hooks.ListenerAdapter;
import com.miveria.libs.jda.api.interactions.components.buttons.Button;
import com.miveria.libs.jda.api.requests.GatewayIntent;
import com.miveria.libs.jda.api.utils.messages.MessageCreateBuilder;
import com.miveria.libs.jda.api.utils.messages.MessageEditBuilder;
import com.miveria.util.MessageManager;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * Registers itself as the JDA event listener in startBot, so onMessageReceived and
 * onButtonInteraction run on JDA threads rather than the server thread.
 */
public class DiscordManager extends ListenerAdapter {

    private final AuctionHouse plugin;
    private JDA jda;
    /**
     * Maps a Discord user ID to that user's current link code. A new code for the same user
     * replaces the old one. The map is concurrent because JDA threads, the cleanup task on the
     * scheduler and callers of linkAccount all touch it.
     */
    private final Map<String, String> pendingLinks = new ConcurrentHashMap<>();
    /**
     * Holds the epoch-millisecond deadline for the code stored under the same key in pendingLinks.
     * generateLinkCode, linkAccount and cleanupExpiredLinks keep the two maps in step.
     */
    private final Map<String, Long> linkExpiry = new ConcurrentHashMap<>();
    /**
     * Zero-based page of the one shared auction embed, so every viewer sees the same page. Prev
     * and Next change it, and updateAuctionEmbed clamps it into range before use.
     */
    private int auctionPage = 0;
    /**
     * The single SQLite connection for both tables. It stays null unless Discord is enabled with a
     * non-empty token, because only then does initializeDatabase run.
     */
    private Connection database;
    private ScheduledExecutorService scheduler;
    /**
     * Prepended with an underscore to every table name, so "ah" gives ah_discord_links and
     * ah_discord_pending_purchases.
     */
    private String tablePrefix;
    private final MessageManager msg;

    // Configuration
    private boolean discordEnabled;
    private String transactionWebhookUrl;
    private String linkingChannelId;
    /**
     * Read once in the constructor and never reloaded, so reloadConfig does not change the symbol
     * in purchase messages. The balance, log and listing texts re-read the config each time
     * instead.
     */
    private final String currencySymbol;
    private String auctionChannelId;
    /**
     * Holds the channel for transaction logs. It falls back to the auction channel's ID when left
     * empty.
     */
    private String transactionLogChannelId;
    private String botToken;
    /**
     * The scheduler multiplies this by 60 to get its period in seconds, and the embed footer shows
     * it.
     */
    private int auctionUpdateInterval; // minutes
    /**
     * Page size of the auction embed. It is also the number of buy buttons per page, so 10 gives
     * two button rows of five.
     */
    private int maxItemsPerEmbed;

    /**
     * A null value means the next update sends a new message instead of editing one. The value is
     * mirrored in the state file through savePersistedState.
     */
    private String auctionMessageId = null; // Store the message ID to edit instead of create new
    /**
     * Points to discord_state.yml in the plugin data folder. stateConfig is its in-memory copy and
     * is written back whole on each save.
     */
    private File stateFile;
    private YamlConfiguration stateConfig;
    
    /**
     * Config is read before the persisted state, and services start only when Discord is enabled
     * with a token. Otherwise the manager exists with no bot, connection or scheduler, and
     * isDiscordEnabled reports false.
     */
    public DiscordManager(AuctionHouse plugin) {
        this.plugin = plugin;
        currencySymbol = plugin.getConfig().getString("currency-symbol", "$");
        this.tablePrefix = plugin.getConfig().getString("table-prefix", "ah");
        loadDiscordConfig();
        loadPersistedState();
        msg = plugin.getMessageManager();
        
        if (discordEnabled && !botToken.isEmpty()) {
            initializeDatabase();
            startBot();
            startScheduler();
        }
    }
    

    /**
     * Re-reads every Discord key. Missing keys become empty strings or the given defaults. An
     * empty auction channel turns off the listing embed, and an empty linking channel never equals
     * a real channel ID, so commands are then ignored.
     */
    private void loadDiscordConfig() {
        FileConfiguration config = plugin.getConfig();

        this.discordEnabled = config.getBoolean("discord.enabled", false);
        this.transactionWebhookUrl = config.getString("discord.transaction-webhook-url", "");
        this.linkingChannelId = config.getString("discord.linking-channel-id", "");
        this.auctionChannelId = config.getString("discord.auction-channel-id", "");
        this.transactionLogChannelId = config.getString("discord.transaction-log-channel-id", "");
        
        // If transaction log channel not specified, use auction channel
        if (transactionLogChannelId.isEmpty()) {
            transactionLogChannelId = auctionChannelId;
        }
        
        this.botToken = config.getString("discord.bot-token", "");
        this.auctionUpdateInterval = config.getInt("discord.auction-update-interval", 1); // Default 1 minute
        this.maxItemsPerEmbed = config.getInt("discord.max-items-per-embed", 10); // Default 10 items per embed
    }

    /**
     * loadConfiguration gives an empty configuration when the file does not exist, so the first
     * run starts with a null message ID. A stored empty string is treated the same as null.
     */
    private void loadPersistedState() {
        this.stateFile = new File(plugin.getDataFolder(), "discord_state.yml");
        this.stateConfig = YamlConfiguration.loadConfiguration(stateFile);
        this.auctionMessageId = stateConfig.getString("auction-message-id", null);
        
        if (auctionMessageId != null && auctionMessageId.isEmpty()) {
            auctionMessageId = null;
        }
    }

    /**
     * Called each time auctionMessageId changes. A failed write is only logged, so after a restart
     * the previous embed may not be found and deleted.
     */
    private void savePersistedState() {
        try {
            stateConfig.set("auction-message-id", auctionMessageId);
            stateConfig.save(stateFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save Discord state: " + e.getMessage());
        }
    }

    /**
     * Starts the services only when Discord is now enabled with a token and no bot runs. It stops
     * the bot and scheduler when Discord was disabled while running. New channel IDs and intervals
     * are stored either way, but a running scheduler keeps its old period and a running bot keeps
     * its session.
     */
    public void reloadConfig() {
        loadDiscordConfig();
        // Restart services if settings changed
        if (discordEnabled && jda == null && !botToken.isEmpty()) {
            initializeDatabase();
            startBot();
            startScheduler();
        } else if (!discordEnabled && jda != null) {
            stopBot();
            stopScheduler();
        }
    }

    /**
     * Also requires a live JDA instance, so logging and embed updates return early after a failed
     * start or after stopBot.
     */
    public boolean isDiscordEnabled() {
        return discordEnabled && jda != null;
    }
    
    private void startBot() {
        try {
            // MESSAGE_CONTENT is a privileged gateway intent. Without it getContentRaw returns no
            // text for these commands, so onMessageReceived would never match them.
            jda = JDABuilder.createDefault(botToken)
                    .addEventListeners(this)
                    .enableIntents(GatewayIntent.MESSAGE_CONTENT)
                    .build();
            
            // Blocks the calling thread until the gateway is ready, so the channel cache used
            // right after is filled. Any failure here only logs and sets discordEnabled to false.
            jda.awaitReady();
            plugin.getLogger().info("Discord bot connected successfully!");

            // Handle old message from previous session
            deleteOldAuctionMessage();
            
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to start Discord bot: " + e.getMessage());
            discordEnabled = false;
        }
    }

    /**
     * The delete request runs asynchronously, but the ID is cleared at once without waiting for
     * it. The first scheduled update therefore always sends a fresh message, whether or not the
     * old one was removed.
     */
    private void deleteOldAuctionMessage() {
        if (auctionMessageId == null || auctionChannelId.isEmpty()) return;
        
        TextChannel channel = jda.getTextChannelById(auctionChannelId);
        if (channel == null) return;

        // Try to delete the old message
        String oldMessageId = auctionMessageId;
        channel.deleteMessageById(oldMessageId).queue(
            success -> plugin.getLogger().info("Deleted old auction embed message from previous session."),
            error -> plugin.getLogger().info("Could not delete old auction embed (likely already removed): " + error.getMessage())
        );

        // Clear the ID - we'll start fresh with a new message
        auctionMessageId = null;
        savePersistedState();
    }
    
    private void stopBot() {
        if (jda != null) {
            // Nulling the field makes isDiscordEnabled false and lets reloadConfig start a new bot
            // later.
            jda.shutdown();
            jda = null;
        }
    }

    
    private void initializeDatabase() {
        try {
            // A reload that turns Discord on again opens a new connection, so the old one is closed.
            if (database != null) database.close();
            File dbFile = new File(plugin.getDataFolder(), "discord_links.db");
            // The SQLite file discord_links.db in the data folder holds both tables.
            database = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());

            Statement stmt = database.createStatement();

            // UNIQUE on both columns allows each Minecraft account and each Discord user in at
            // most one link. linkAccount also checks this before inserting.
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS " + tablePrefix + "_discord_links (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "minecraft_uuid TEXT UNIQUE NOT NULL," +
                    "discord_user_id TEXT UNIQUE NOT NULL," +
                    "minecraft_username TEXT NOT NULL," +
                    "linked_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");

            // Holds one row per item bought from Discord while the buyer was offline, with the
            // serialized stack and the price. The AUTOINCREMENT id gives the delivery order used
            // by claimPendingItems.
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS " + tablePrefix + "_discord_pending_purchases (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "player_uuid TEXT NOT NULL," +
                    "item_data BLOB NOT NULL," +
                    "price REAL NOT NULL," +
                    "purchased_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");

            stmt.close();

        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to initialize Discord database: " + e.getMessage());
            discordEnabled = false;
        }
    }
    
    /**
     * Shuts down any earlier executor first, so a reload does not leave two sets of periodic tasks
     * running. shutdown lets a running task finish and cancels future periodic runs.
     */
    private void startScheduler() {
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdown();
        }
        
        scheduler = Executors.newScheduledThreadPool(2);
        
        // Schedule auction embed updates
        if (!auctionChannelId.isEmpty()) {
            // The first run comes 30 seconds after the call, then every interval times 60 seconds,
            // so the default of 1 minute gives a 60-second period. No embed task is scheduled
            // without an auction channel.
            scheduler.scheduleAtFixedRate(this::updateAuctionEmbed,
                30, // Start after 30 seconds
                auctionUpdateInterval * 60, // Convert minutes to seconds
                TimeUnit.SECONDS);
        }
        
        // Clean up expired link codes
        scheduler.scheduleAtFixedRate(this::cleanupExpiredLinks, 5, 5, TimeUnit.MINUTES);

    }
    
    private void stopScheduler() {
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdown();
        }
    }
    
    /**
     * Stops the scheduler before the bot so no update runs against a shut-down JDA, then closes
     * the connection last.
     */
    public void shutdown() {
        stopScheduler();
        stopBot();
        
        try {
            if (database != null && !database.isClosed()) {
                database.close();
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Error closing Discord database: " + e.getMessage());
        }
    }
    
    // Event handlers for Discord interactions
    @Override
    public void onMessageReceived(MessageReceivedEvent event) {
        // Skips every bot author, including this bot's own messages.
        if (event.getAuthor().isBot()) return;
        
        String message = event.getMessage().getContentRaw();
        String channelId = event.getChannel().getId();
        
        // Only respond in linking channel
        if (!linkingChannelId.equals(channelId)) return;
        
        // Matches by prefix only, so any text after the command word still triggers it. The two
        // prefixes differ, so their order does not matter.
        if (message.startsWith("!auctionhouselink")) {
            handleLinkCommand(event);
        } else if (message.startsWith("!auctionhousebalance")) {
            handleBalanceCommand(event);
        }
    }
    
    /**
     * Buy buttons carry the listing ID after the four-character "buy_" prefix, so "buy_abc" yields
     * "abc". Prev and Next first acknowledge with deferEdit, then rebuild the embed. Prev stops at
     * page 0 here, while Next past the last page is clamped back by updateAuctionEmbed. Other
     * component IDs get no reply.
     */
    @Override
    public void onButtonInteraction(ButtonInteractionEvent event) {
        if (event.getComponentId().startsWith("buy_")) {
            String auctionId = event.getComponentId().substring(4);
            handlePurchaseButton(event, auctionId);
        } else if (event.getComponentId().equals("auction_prev")) {
            auctionPage = Math.max(0, auctionPage - 1);
            event.deferEdit().queue();
            updateAuctionEmbed();
        } else if (event.getComponentId().equals("auction_next")) {
            auctionPage++;
            event.deferEdit().queue();
            updateAuctionEmbed();
        }
    }
    
    /**
     * Deletes the command message, then DMs either the player the account is already linked to or
     * a new code. A configured message that is blank is not sent.
     */
    private void handleLinkCommand(MessageReceivedEvent event) {
        String userId = event.getAuthor().getId();

        // Delete the original command immediately
        event.getMessage().delete().queue();

        // Check if already linked
        String existingUuid = getLinkedMinecraftUuid(userId);
        if (existingUuid != null) {
            OfflinePlayer player = Bukkit.getOfflinePlayer(UUID.fromString(existingUuid));

            event.getAuthor().openPrivateChannel().queue(privateChannel -> {
                Map<String, String> p = new HashMap<>();
                p.put("player", player.getName());
                String dm = msg.getMessage("discord.already-linked-to", p);
                if (!MessageManager.isBlank(dm)) {
                    privateChannel.sendMessage(dm).queue();
                }
            });
            return;
        }

        // Generate new link code
        String code = generateLinkCode(userId);

        // Send DM with the code
        event.getAuthor().openPrivateChannel().queue(privateChannel -> {
            EmbedBuilder embed = new EmbedBuilder();
            embed.setTitle("\ud83d\udd17 Link Your Minecraft Account");
            embed.setColor(Color.BLUE);
            // The 5 minutes shown here match the 300000 ms deadline set in generateLinkCode.
            embed.setDescription("To link your Discord account with your Minecraft account:\n\n" +
                    "**1.** Join the Minecraft server\n" +
                    "**2.** Run this command in-game:\n" +
                    "```/auctionhouselink " + code + "```\n\n" +
                    "\u23f0 This code expires in **5 minutes**");
            embed.setFooter("Make sure you're logged into the correct Minecraft account!");

            // When the DM fails, for example because the user does not accept DMs, the same embed
            // goes to the linking channel and deletes itself after 30 seconds.
            privateChannel.sendMessageEmbeds(embed.build()).queue(
                success -> {
                    // DM sent successfully
                },
                error -> {
                    // DM could not be sent - send message in the channel instead (as temporary message)
                    event.getChannel().sendMessageEmbeds(embed.build()).queue(msg -> {
                        // Auto-delete after 30 seconds
                        msg.delete().queueAfter(30, TimeUnit.SECONDS);
                    });
                }
            );
        });
    }
    
    /**
     * Looks up the link, then DMs either the configured not-linked text, unless it is blank, or
     * the economy balance. The balance is formatted to two decimals, so 1234.5 shows as $1234.50.
     */
    private void handleBalanceCommand(MessageReceivedEvent event) {
        String userId = event.getAuthor().getId();

        // Delete the original command immediately
        event.getMessage().delete().queue();

        // This lookup and the economy call below run on the JDA thread that delivered the message.
        String minecraftUuid = getLinkedMinecraftUuid(userId);

        if (minecraftUuid == null) {
            // Tell the user via DM that the account is not linked
            event.getAuthor().openPrivateChannel().queue(privateChannel -> {
                String dm = msg.getMessage("discord.not-linked");
                if (!MessageManager.isBlank(dm)) {
                    privateChannel.sendMessage(dm).queue();
                }
            });
            return;
        }

        OfflinePlayer player = Bukkit.getOfflinePlayer(UUID.fromString(minecraftUuid));
        double balance = plugin.getEconomy().getBalance(player);
        String currencySymbol = plugin.getConfig().getString("currency-symbol", "$");

        // Send balance info via DM
        event.getAuthor().openPrivateChannel().queue(privateChannel -> {
            EmbedBuilder embed = new EmbedBuilder();
            embed.setTitle("\ud83d\udcb0 Your Balance");
            embed.setColor(Color.GREEN);
            embed.setDescription(String.format("**Player:** %s\n**Balance:** %s%.2f",
                    player.getName(), currencySymbol, balance));
            embed.setFooter("Balance synced with in-game economy");

            privateChannel.sendMessageEmbeds(embed.build()).queue();
        });
    }
    
    /**
     * The link check replies at once on the JDA thread. The purchase and its reply happen later
     * inside the server-thread task.
     */
    private void handlePurchaseButton(ButtonInteractionEvent event, String auctionId) {
        String userId = event.getUser().getId();
        String minecraftUuid = getLinkedMinecraftUuid(userId);

        if (minecraftUuid == null) {
            event.reply("\u274c You need to link your account first! Use `!auctionhouselink`")
                    .setEphemeral(true).queue();
            return;
        }

        // The purchase runs on the server thread, as in-game purchases do, so the listing check,
        // its removal and the buyer's inventory are never raced from the Discord thread.
        Bukkit.getScheduler().runTask(plugin, () -> {
            boolean success = processDiscordPurchase(userId, auctionId);

            if (success) {
                event.reply("\u2705 Purchase successful! Check in-game for your item.")
                        .setEphemeral(true).queue();

                // Refresh auction listings after a short delay
                scheduler.schedule(this::updateAuctionEmbed, 2, TimeUnit.SECONDS);
            } else {
                event.reply("\u274c Purchase failed. Item may no longer be available or you don't have enough money.")
                        .setEphemeral(true).queue();
            }
        });
    }
    
    /**
     * Builds an 8-character code and replaces any earlier code for the same user. 300000 ms is the
     * 5-minute validity.
     */
    public String generateLinkCode(String discordUserId) {
        String code = generateRandomString(8);
        pendingLinks.put(discordUserId, code);
        linkExpiry.put(discordUserId, System.currentTimeMillis() + 300000); // 5 minutes
        return code;
    }
    
    /**
     * Scans all pending codes for one equal to the given code. Expired matches are skipped, not
     * removed. On success it inserts the link and drops the code. It returns false for an unknown
     * or expired code, for an account already linked on either side, and after an SQL error, which
     * is logged before the scan continues.
     */
    public boolean linkAccount(Player player, String code) {
        for (Map.Entry<String, String> entry : pendingLinks.entrySet()) {
            if (entry.getValue().equals(code)) {
                String discordUserId = entry.getKey();
                Long expiry = linkExpiry.get(discordUserId);
                
                // A code is rejected from the exact millisecond of its deadline.
                // cleanupExpiredLinks removes it only once the time is strictly past, so such an
                // entry may linger but is never accepted.
                if (expiry == null || System.currentTimeMillis() >= expiry) {
                    continue; // Expired
                }
                
                try {
                    // Check if already linked
                    String checkExisting = "SELECT discord_user_id FROM " + tablePrefix + "_discord_links WHERE minecraft_uuid = ? OR discord_user_id = ?";
                    PreparedStatement checkStmt = database.prepareStatement(checkExisting);
                    checkStmt.setString(1, player.getUniqueId().toString());
                    checkStmt.setString(2, discordUserId);
                    ResultSet rs = checkStmt.executeQuery();

                    if (rs.next()) {
                        rs.close();
                        checkStmt.close();
                        return false; // Already linked
                    }
                    rs.close();
                    checkStmt.close();

                    // Create link
                    String insertLink = "INSERT INTO " + tablePrefix + "_discord_links (minecraft_uuid, discord_user_id, minecraft_username) VALUES (?, ?, ?)";
                    PreparedStatement stmt = database.prepareStatement(insertLink);
                    stmt.setString(1, player.getUniqueId().toString());
                    stmt.setString(2, discordUserId);
                    stmt.setString(3, player.getName());
                    stmt.executeUpdate();
                    stmt.close();
                    
                    // Both maps are updated only after the insert succeeds. The method returns
                    // right away, so the loop never continues over the changed map.
                    pendingLinks.remove(discordUserId);
                    linkExpiry.remove(discordUserId);
                    
                    return true;

                } catch (SQLException e) {
                    plugin.getLogger().severe("Error linking Discord account: " + e.getMessage());
                }
            }
        }
        
        return false;
    }
    
    /**
     * Returns null both when no link exists and after a logged SQL error, so callers cannot tell
     * the two apart.
     */
    public String getLinkedDiscordId(String minecraftUuid) {
        try {
            String query = "SELECT discord_user_id FROM " + tablePrefix + "_discord_links WHERE minecraft_uuid = ?";
            PreparedStatement stmt = database.prepareStatement(query);
            stmt.setString(1, minecraftUuid);
            ResultSet rs = stmt.executeQuery();

            if (rs.next()) {
                String discordId = rs.getString("discord_user_id");
                rs.close();
                stmt.close();
                return discordId;
            }

            rs.close();
            stmt.close();
        } catch (SQLException e) {
            plugin.getLogger().severe("Error getting linked Discord ID: " + e.getMessage());
        }

        return null;
    }
    
    /**
     * Every Discord command and purchase goes through this lookup. As with getLinkedDiscordId,
     * null stands for both "not linked" and a logged SQL failure.
     */
    public String getLinkedMinecraftUuid(String discordUserId) {
        try {
            String query = "SELECT minecraft_uuid FROM " + tablePrefix + "_discord_links WHERE discord_user_id = ?";
            PreparedStatement stmt = database.prepareStatement(query);
            stmt.setString(1, discordUserId);
            ResultSet rs = stmt.executeQuery();

            if (rs.next()) {
                String uuid = rs.getString("minecraft_uuid");
                rs.close();
                stmt.close();
                return uuid;
            }

            rs.close();
            stmt.close();
        } catch (SQLException e) {
            plugin.getLogger().severe("Error getting linked Minecraft UUID: " + e.getMessage());
        }

        return null;
    }
    
        /**
         * Re-reads the link, checks that the listing exists and belongs to someone else, and
         * checks the buyer's funds, all before anything changes. It then moves the full price from
         * buyer to seller, delivers or stores the item, removes and saves the listing, notifies
         * the seller and logs with source "Discord". It returns true only after all of these.
         */
        @SuppressWarnings("deprecation")
	public boolean processDiscordPurchase(String discordUserId, String auctionId) {
        String minecraftUuid = getLinkedMinecraftUuid(discordUserId);
        if (minecraftUuid == null) return false;
        
        ConfigurationSection auctionsSection = plugin.getAuctionData().getConfigurationSection("auctions");
        if (auctionsSection == null || !auctionsSection.contains(auctionId)) {
            return false;
        }
        
        String sellerUUID = auctionsSection.getString(auctionId + ".seller");
        // Compares the buyer's linked UUID with the seller's, so a player cannot buy their own
        // listing through Discord.
        if (sellerUUID.equals(minecraftUuid)) {
            return false; // Can't buy own item
        }
        
        double price = auctionsSection.getDouble(auctionId + ".price");
        String sellerName = auctionsSection.getString(auctionId + ".sellerName");
        ItemStack item = auctionsSection.getItemStack(auctionId + ".item");
        
        OfflinePlayer buyer = Bukkit.getOfflinePlayer(UUID.fromString(minecraftUuid));
        // Funds are checked before the withdrawal, so a false return here leaves balances and the
        // listing untouched.
        if (plugin.getEconomy().getBalance(buyer) < price) {
            return false; // Insufficient funds
        }
        
        // Process purchase
        plugin.getEconomy().withdrawPlayer(buyer, price);
        plugin.getEconomy().depositPlayer(
                Bukkit.getOfflinePlayer(UUID.fromString(sellerUUID)), price
        );

        Player onlinePlayer = Bukkit.getPlayer(UUID.fromString(minecraftUuid));
        if (onlinePlayer != null) {
            // addItem returns the parts that did not fit, keyed by argument index. Those parts are
            // dropped at the buyer's feet, so nothing is lost when the inventory is full.
            HashMap<Integer, ItemStack> leftover = onlinePlayer.getInventory().addItem(item);
            if (!leftover.isEmpty()) {
                for (ItemStack leftoverItem : leftover.values()) {
                    onlinePlayer.getWorld().dropItemNaturally(onlinePlayer.getLocation(), leftoverItem);
                }
            }
            Map<String, String> p = new HashMap<>();
            p.put("price", String.format("%.2f", price));
            p.put("currency", currencySymbol);
            msg.send(onlinePlayer, msg.getMessage("discord.item-purchased", p));
        } else {
            // An offline buyer gets the item as a pending row instead. storePendingPurchase logs
            // and stores nothing if serialization fails.
            storePendingPurchase(minecraftUuid, item, price);
        }
        
        // Remove from auction
        auctionsSection.set(auctionId, null);

        plugin.saveAuctionData();
        
        // Notify seller
        Player sellerPlayer = Bukkit.getPlayer(UUID.fromString(sellerUUID));
        if (sellerPlayer != null && sellerPlayer.isOnline()) {
            Map<String, String> p = new HashMap<>();
            p.put("price", String.format("%.2f", price));
            p.put("currency", currencySymbol);
            msg.send(sellerPlayer, msg.getMessage("discord.item-sold", p));
        }
        
        // Log transaction
        logTransaction(buyer.getName(), sellerName, item, price, "Discord");
        
        return true;
    }
    
    /**
     * Serializes the stack and inserts one pending row. A serialization failure is only logged and
     * returns before the insert, and SQL errors are logged, not thrown.
     */
    private void storePendingPurchase(String playerUuid, ItemStack item, double price) {
        try {
            byte[] itemData = serializeItemStack(item);
            if (itemData == null) {
                plugin.getLogger().warning("Failed to serialize item for pending Discord purchase: " + playerUuid);
                return;
            }
            PreparedStatement stmt = database.prepareStatement("INSERT INTO " + tablePrefix + "_discord_pending_purchases (player_uuid, item_data, price) VALUES (?, ?, ?)");
            stmt.setString(1, playerUuid);
            stmt.setBytes(2, itemData);
            stmt.setDouble(3, price);
            stmt.executeUpdate();
            stmt.close();
            plugin.getLogger().info("Stored pending Discord purchase for offline player: " + playerUuid);
        } catch (SQLException e) {
            plugin.getLogger().severe("Error storing Discord pending purchase: " + e.getMessage());
        }
    }

    /**
     * Returns 0 both when the player has no rows and after a logged SQL error.
     */
    public int getPendingItemCount(Player player) {
        try {
            PreparedStatement stmt = database.prepareStatement("SELECT COUNT(*) FROM " + tablePrefix + "_discord_pending_purchases WHERE player_uuid = ?");
            stmt.setString(1, player.getUniqueId().toString());
            ResultSet rs = stmt.executeQuery();
            int count = rs.next() ? rs.getInt(1) : 0;
            rs.close();
            stmt.close();
            return count;
        } catch (SQLException e) {
            plugin.getLogger().severe("Error getting Discord pending item count: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Delivers rows in id order. Overflow is dropped at the player's location, and only rows whose
     * item deserialized are recorded. Rows that could not be read stay in the table for a later
     * claim. All recorded rows are deleted in one statement, so three claimed ids build "IN
     * (3,7,9)". No message is sent when nothing was claimed.
     */
    public void claimPendingItems(Player player) {
        try {
            PreparedStatement stmt = database.prepareStatement("SELECT id, item_data, price FROM " + tablePrefix + "_discord_pending_purchases WHERE player_uuid = ? ORDER BY id");
            stmt.setString(1, player.getUniqueId().toString());
            ResultSet rs = stmt.executeQuery();
            List<Integer> claimedIds = new ArrayList<>();
            int dropped = 0;

            while (rs.next()) {
                int id = rs.getInt("id");
                byte[] itemData = rs.getBytes("item_data");
                try {
                    // deserializeItemStack catches its own errors and returns null, so a null here
                    // leaves the row unclaimed. The catch below only sees failures from adding or
                    // dropping the item.
                    ItemStack item = deserializeItemStack(itemData);
                    if (item != null) {
                        HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(item);
                        if (!leftover.isEmpty()) {
                            leftover.values().forEach(i ->
                                    player.getWorld().dropItemNaturally(player.getLocation(), i));
                            // Counts leftover stacks, not items. Any value above zero only
                            // triggers the separate dropped-items message.
                            dropped += leftover.size();
                        }
                        claimedIds.add(id);
                    }
                } catch (Exception e) {
                    plugin.getLogger().warning("Failed to deliver Discord pending item id=" + id + ": " + e.getMessage());
                }
            }
            rs.close();
            stmt.close();

            if (!claimedIds.isEmpty()) {
                String ids = claimedIds.stream().map(String::valueOf).collect(Collectors.joining(","));
                try (Statement delete = database.createStatement()) {
                    delete.executeUpdate("DELETE FROM " + tablePrefix + "_discord_pending_purchases WHERE id IN (" + ids + ")");
                }
                Map<String, String> p = new HashMap<>();
                p.put("count", String.valueOf(claimedIds.size()));
                msg.send(player, msg.getMessage("claim.claimed-items", p));
                if (dropped > 0) {
                    msg.send(player, msg.getMessage("claim.items-dropped"));
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Error claiming Discord pending items: " + e.getMessage());
        }
    }
    
    /**
     * Stores the Bukkit serialize() map through Bukkit's object stream, which also writes the
     * item's meta as its serialized map, and deserializeItemStack reverses it. Rows already in the
     * table, written with a plain object stream, still read back. Returns null on IOException, and
     * the caller then skips storing the purchase.
     */
    private byte[] serializeItemStack(ItemStack item) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new BukkitObjectOutputStream(baos);
            oos.writeObject(item.serialize());
            // Closing the stream flushes buffered object data into the byte array. Reading the
            // bytes before close could give an incomplete record.
            oos.close();
            return baos.toByteArray();
        } catch (IOException e) {
            plugin.getLogger().severe("Error serializing item: " + e.getMessage());
            return null;
        }
    }
    
    @SuppressWarnings("unchecked")
	private ItemStack deserializeItemStack(byte[] data) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            ObjectInputStream ois = new BukkitObjectInputStream(bais);
            Map<String, Object> serialized = (Map<String, Object>) ois.readObject();
            ois.close();
            return ItemStack.deserialize(serialized);
        } catch (Exception e) {
            plugin.getLogger().severe("Error deserializing item: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Uses the source label "In-Game" for callers that do not give a source.
     */
    public void logTransaction(String buyerName, String sellerName, ItemStack item, double price) {
        logTransaction(buyerName, sellerName, item, price, "In-Game");
    }
    
    /**
     * Returns without sending when the bot is not running or no log channel is set. The channel is
     * looked up on the calling thread, and the embed is built on a Bukkit async thread. The source
     * picks the colour and emoji. Lore is added only when the item has 5 lines or fewer, so a
     * 4-line lore adds a header and four lines.
     */
    public void logTransaction(String buyerName, String sellerName, ItemStack item, double price, String source) {
        if (!isDiscordEnabled() || transactionLogChannelId.isEmpty()) return;

        TextChannel channel = jda.getTextChannelById(transactionLogChannelId);
        if (channel == null) {
            plugin.getLogger().warning("Transaction log channel not found: " + transactionLogChannelId);
            return;
        }

        // Build and send the log embed asynchronously
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // Create transaction embed
                EmbedBuilder embed = new EmbedBuilder();
                embed.setTitle("\ud83d\udcb0 Transaction Completed");
                embed.setColor(getSourceColorInt(source));
                embed.setTimestamp(Instant.now());

                // Transaction details
                String itemName = getItemDisplayName(item);
                String currencySymbol = plugin.getConfig().getString("currency-symbol", "$");

                StringBuilder description = new StringBuilder();
                description.append(String.format("**%s** purchased **%s** x%d from **%s**\n\n",
                        buyerName, itemName, item.getAmount(), sellerName));
                description.append(String.format("\ud83d\udcb0 **Price:** %s%.2f\n", currencySymbol, price));
                description.append(String.format("\ud83d\udcf1 **Source:** %s %s", getSourceEmoji(source), source));

                // Add lore if available and not too long
                ItemMeta meta = item.getItemMeta();
                if (meta != null && meta.hasLore()) {
                    if (meta.getLore().size() <= 5) { // Only add if not too many lore lines
                        description.append("\n\n**Item Details:**\n");
                        for (String loreLine : meta.getLore()) {
                            // The length is checked before each line is added, so the last
                            // appended line can take the description past 1800 characters.
                            if (description.length() > 1800) break; // Prevent embed overflow
                            description.append(loreLine).append("\n");
                        }
                    }
                }

                embed.setDescription(description.toString());
                embed.setFooter("AuctionHouse Plus \u2022 Transaction Log", null);

                // Send the embed message asynchronously
                channel.sendMessageEmbeds(embed.build()).queue(
                        success -> plugin.getLogger().info("Transaction logged to Discord: " + buyerName + " -> " + sellerName),
                        error -> plugin.getLogger().warning("Failed to log transaction to Discord: " + error.getMessage())
                );

            } catch (Exception e) {
                plugin.getLogger().warning("Failed to send Discord transaction log: " + e.getMessage());
            }
        });
    }
    
    private int getSourceColorInt(String source) {
        // Lower-cases the source first, so "In-Game" from the four-argument overload and "Discord"
        // from purchases both match.
        switch (source.toLowerCase()) {
            case "in-game": return 0x10B981; // Green
            case "web": return 0x3B82F6;     // Blue
            case "discord": return 0x7C3AED; // Purple
            default: return 0x6B7280;        // Gray
        }
    }
    
    private int getSourceColor(String source) {
        return getSourceColorInt(source);
    }
    
    private String getSourceEmoji(String source) {
        // Matches the same lower-cased labels as getSourceColorInt. Any other source falls back to
        // the last case.
        switch (source.toLowerCase()) {
            case "in-game": return "\ud83c\udfae";
            case "web": return "\ud83c\udf10";
            case "discord": return "\ud83d\udcac";
            default: return "\u2753";
        }
    }
    
    /**
     * Called by the scheduler, by the Prev and Next buttons on JDA threads, after Discord
     * purchases, and again when a stored message can no longer be found. For example, with 23
     * listings and 10 per page there are 3 pages, and the last page shows indexes 20 to 22,
     * numbered 21 to 23.
     */
    private void updateAuctionEmbed() {
        if (!isDiscordEnabled() || auctionChannelId.isEmpty()) return;

        TextChannel channel = jda.getTextChannelById(auctionChannelId);
        if (channel == null) {
            plugin.getLogger().warning("Auction channel not found: " + auctionChannelId);
            return;
        }
        
        try {
            ConfigurationSection auctionsSection = plugin.getAuctionData().getConfigurationSection("auctions");

            EmbedBuilder embed = new EmbedBuilder();
            embed.setTitle("\ud83c\udfdb\ufe0f Live Auction House");
            embed.setColor(Color.BLUE);
            embed.setTimestamp(Instant.now());

            StringBuilder description = new StringBuilder();
            List<Button> buttons = new ArrayList<>();

            // With no listings the message carries no components. An edit then clears any buy and
            // page buttons left from before.
            if (auctionsSection == null || auctionsSection.getKeys(false).isEmpty()) {
                description.append("*No items currently listed*");
                auctionPage = 0; // reset when no items remain
                embed.setDescription(description.toString());
                embed.setFooter("Updates every " + this.auctionUpdateInterval + " minute(s) \u2022 Use buttons to purchase");
                MessageCreateBuilder messageBuilder = new MessageCreateBuilder().setEmbeds(embed.build());
                sendOrEditAuctionMessage(channel, embed, messageBuilder);
                return;
            }

            description.append("**Active Listings:**\n\n");

            // Listings keep the order that getKeys returns, so page boundaries move when listings
            // are added or removed.
            List<String> auctionIds = new ArrayList<>(auctionsSection.getKeys(false));
            int totalPages = Math.max(1, (int) Math.ceil((double) auctionIds.size() / this.maxItemsPerEmbed));

            // Clamps a page that is now too high, for instance after sales shrink the list or
            // after Next on the last page.
            if (auctionPage >= totalPages) auctionPage = totalPages - 1;
            if (auctionPage < 0) auctionPage = 0;

            int fromIndex = auctionPage * this.maxItemsPerEmbed;
            int toIndex = Math.min(fromIndex + this.maxItemsPerEmbed, auctionIds.size());
            List<String> pageIds = auctionIds.subList(fromIndex, toIndex);

            // Starting at fromIndex makes listing numbers continue across pages, so page 2 with 10
            // per page begins at 11. The button labels subtract fromIndex and restart at 1 on each
            // page.
            int itemCount = fromIndex;
            for (String auctionId : pageIds) {
                ItemStack item = auctionsSection.getItemStack(auctionId + ".item");
                double price = auctionsSection.getDouble(auctionId + ".price");
                String sellerName = auctionsSection.getString(auctionId + ".sellerName");
                long expiresAt = auctionsSection.getLong(auctionId + ".expiresAt");

                String itemName = getItemDisplayName(item);
                // Long.MAX_VALUE marks a listing that never expires. A missing expiresAt reads as
                // 0, which gives a negative remainder and "Expired".
                String timeLeft = (expiresAt == Long.MAX_VALUE)
                        ? "Never"
                        : formatTimeLeft(expiresAt - System.currentTimeMillis());

                itemCount++;
                description.append(String.format("**%d. %s** x%d\n", itemCount, itemName, item.getAmount()));
                description.append(String.format("\ud83d\udcb0 %s%.2f | \ud83d\udc64 %s | \u23f0 %s\n\n",
                        plugin.getConfig().getString("currency-symbol", "$"),
                        price, sellerName, timeLeft));

                // The ID uses the "buy_" prefix that onButtonInteraction strips to find the
                // listing.
                Button button = Button.success("buy_" + auctionId, String.valueOf(itemCount - fromIndex))
                        .withEmoji(Emoji.fromUnicode("\ud83d\udcb0"));
                buttons.add(button);
            }

            if (totalPages > 1) {
                embed.setFooter("Page " + (auctionPage + 1) + "/" + totalPages + " \u2022 Updates every " + this.auctionUpdateInterval + " minute(s) \u2022 Use buttons to purchase");
            } else {
                embed.setFooter("Updates every " + this.auctionUpdateInterval + " minute(s) \u2022 Use buttons to purchase");
            }

            embed.setDescription(description.toString());

            MessageCreateBuilder messageBuilder = new MessageCreateBuilder().setEmbeds(embed.build());

            // Add purchase buttons (max 5 per row)
            List<List<Button>> buttonRows = new ArrayList<>();
            // Splits buttons into action rows of at most five, so 7 buttons give rows of 5 and 2.
            // The page controls get a row of their own after these.
            for (int i = 0; i < buttons.size(); i += 5) {
                buttonRows.add(buttons.subList(i, Math.min(i + 5, buttons.size())));
            }

            for (List<Button> row : buttonRows) {
                messageBuilder.addActionRow(row);
            }

            // Add pagination controls if more than one page
            if (totalPages > 1) {
                // Prev is disabled on the first page and Next on the last, so these clicks only
                // happen when a move is possible.
                Button prevButton = Button.secondary("auction_prev", "\u25c0 Prev")
                        .withDisabled(auctionPage == 0);
                Button nextButton = Button.secondary("auction_next", "Next \u25b6")
                        .withDisabled(auctionPage >= totalPages - 1);
                messageBuilder.addActionRow(prevButton, nextButton);
            }

            sendOrEditAuctionMessage(channel, embed, messageBuilder);
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to update auction embed: " + e.getMessage());
        }
    }

    /**
     * Without a stored ID it sends a new message and records its ID in the callback. With one, it
     * fetches the message and replaces its embed and components. If the fetch fails, it clears and
     * saves the ID and calls updateAuctionEmbed again, which then takes the send path.
     */
    private void sendOrEditAuctionMessage(TextChannel channel, EmbedBuilder embed, MessageCreateBuilder messageBuilder) {
        if (auctionMessageId == null) {
            // No existing message, send a new one and store its ID
            channel.sendMessage(messageBuilder.build()).queue(message -> {
                auctionMessageId = message.getId();
                savePersistedState(); // Save the new message ID
            });
        } else {
            // Try to edit existing message
            channel.retrieveMessageById(auctionMessageId).queue(
                message -> {
                    // Message exists, edit it with new components
                    MessageEditBuilder editBuilder = new MessageEditBuilder()
                            .setEmbeds(embed.build())
                            .setComponents(messageBuilder.getComponents());
                    
                    message.editMessage(editBuilder.build()).queue();
                },
                throwable -> {
                    // Message not found (maybe deleted), send new one
                    auctionMessageId = null;
                    savePersistedState(); // Clear the invalid ID
                    updateAuctionEmbed(); // Call recursively to create new message
                }
            );
        }
    }
    
    /**
     * POSTs the JSON built by convertMapToJson and blocks until the response code is read. Codes
     * outside 200 to 299 and any exception are only logged, never thrown.
     */
    private void sendWebhookRequest(String webhookUrl, Map<String, Object> payload) {
        try {
            URL url = new URL(webhookUrl);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
                      connection.setDoOutput(true);

            String jsonPayload = convertMapToJson(payload);
            try (OutputStream os = connection.getOutputStream()) {
                byte[] input = jsonPayload.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }

            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                plugin.getLogger().warning("Webhook request failed with response code: " + responseCode);
            }

                     } catch (Exception e) {
               plugin.getLogger().warning("Failed to send webhook request: " + e.getMessage());
           }
    }
    
        @SuppressWarnings("unchecked")
    private String convertMapToJson(Map<String, Object> map) {
        try {
            StringBuilder json = new StringBuilder("{");
            boolean first = true;

            for (Map.Entry<String, Object> entry : map.entrySet()) {
                if (!first) json.append(",");
                first = false;

                json.append("\"").append(entry.getKey()).append("\":");
                Object value = entry.getValue();

                if (value instanceof String) {
                    json.append("\"").append(((String) value).replace("\"", "\\\"")).append("\"");
                } else if (value instanceof Number) {
                    json.append(value.toString());
                } else if (value instanceof List) {
                    json.append("[");
                    List<?> list = (List<?>) value;
                    for (int i = 0; i < list.size(); i++) {
                        if (i > 0) json.append(",");
                        Object item = list.get(i);
                        if (item instanceof Map) {
                            json.append(convertMapToJson((Map<String, Object>) item));
                        } else {
                            json.append("\"").append(item.toString()).append("\"");
                        }
                    }
                    json.append("]");
                } else if (value instanceof Map) {
                    json.append(convertMapToJson((Map<String, Object>) value));
                } else {
                    json.append("\"").append(value.toString()).append("\"");
                }
            }

            json.append("}");
            return json.toString();

                     } catch (Exception e) {
               plugin.getLogger().warning("Error converting map to JSON: " + e.getMessage());
               return "{}";
           }
    }
    
    /**
     * A null stack gives "Unknown Item", and a custom display name is returned unchanged.
     * Otherwise the material name is title-cased word by word, so DIAMOND_SWORD becomes "Diamond
     * Sword".
     */
    private String getItemDisplayName(ItemStack item) {
        if (item == null) return "Unknown Item";

        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) {
            return meta.getDisplayName();
        }

        String material = item.getType().name().toLowerCase();
        String[] words = material.split("_");
        StringBuilder result = new StringBuilder();

        for (int i = 0; i < words.length; i++) {
            if (i > 0) result.append(" ");
            String word = words[i];
            if (word.length() > 0) {
                result.append(Character.toUpperCase(word.charAt(0)));
                if (word.length() > 1) {
                    result.append(word.substring(1));
                }
            }
        }

        return result.toString();
    }
    
    /**
     * Shows only the two largest units. For example, 90061000 ms gives "1d 1h", 5400000 ms gives
     * "1h 30m", 59000 ms gives "0m", and zero or less gives "Expired".
     */
    private String formatTimeLeft(long milliseconds) {
        if (milliseconds <= 0) return "Expired";

        long days = TimeUnit.MILLISECONDS.toDays(milliseconds);
        long hours = TimeUnit.MILLISECONDS.toHours(milliseconds) % 24;
        long minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds) % 60;

        if (days > 0) {
            return String.format("%dd %dh", days, hours);
        } else if (hours > 0) {
            return String.format("%dh %dm", hours, minutes);
        } else {
            return String.format("%dm", minutes);
        }
    }
    
    /**
     * Draws each character from 26 letters and 10 digits, so 8 characters give 36^8, about 2.8
     * trillion, possible codes. A new SecureRandom is made on each call.
     */
    private String generateRandomString(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }
    
    /**
     * Removes expiry entries that are strictly past the current time, together with their codes in
     * pendingLinks. removeIf on the concurrent map's entry set can run while other threads add
     * codes.
     */
    private void cleanupExpiredLinks() {
        long currentTime = System.currentTimeMillis();
        linkExpiry.entrySet().removeIf(entry -> {
            if (currentTime > entry.getValue()) {
                pendingLinks.remove(entry.getKey());
                return true;
            }
            return false;
        });
    }
    
}
