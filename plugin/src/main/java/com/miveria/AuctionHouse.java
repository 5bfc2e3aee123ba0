/*
 * Runs an auction house on a Bukkit server: players list the item in their main hand for a
 * Vault-economy price, browse and buy listings, cancel or reclaim expired ones, and switch sale
 * notifications, through chat commands or, for Bedrock players, forms. Listings live under
 * auctions.<id> in the loaded auctions.yml configuration. In network mode that section is rebuilt
 * from the shared database table before reads, and saveAuctionData deletes from the table any id
 * seen at the last read that has since left the section. Command handlers change the section and
 * write it back through saveAuctionData, except network-mode selling, which inserts into the table
 * and rereads it. A repeating task refreshes the mirror and runs the integration's cleanup and
 * delivery jobs, and joining players get their offline-sale count and pending deliveries.
 */
package com.miveria;

import com.miveria.discord.DiscordManager;
import com.miveria.forms.GeyserFormManager;
import com.miveria.notifications.NotificationManager;
import com.miveria.util.DependencyWrapper;
import com.miveria.util.MessageManager;
import com.miveria.util.PriceFormatter;
import com.miveria.velocity.CrossServerPaymentHandler;
import com.miveria.velocity.VelocityIntegration;
import com.miveria.velocity.VelocityWebSessionHandler;
import com.miveria.web.WebManager;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Bukkit main class: listings in auctions.yml under auctions.&lt;id&gt;, or, in network mode, a mirror
 * of the shared database table.
 */
public class AuctionHouse extends JavaPlugin implements Listener {

    private MessageManager messageManager;
    /**
     * Null only if no Vault provider was registered, in which case onEnable disables the plugin
     * before anything else is built.
     */
    private Economy economy;
    private PriceFormatter priceFormatter;
    private File auctionFile;
    /**
     * Held in memory between writes. Every handler reads and edits this object, and only
     * saveAuctionData writes it to disk.
     */
    private FileConfiguration auctionData;
    private NotificationManager notificationManager;
    /**
     * Stays null unless DependencyWrapper allows Discord, so every use is null-guarded.
     */
    private DiscordManager discordManager;
    /**
     * Null when the Floodgate API class cannot be loaded, which makes every player take the chat
     * paths.
     */
    private GeyserFormManager formManager;
    /**
     * Set only after initialize succeeds, so a non-null value is what isNetworkMode tests.
     */
    private VelocityIntegration velocityIntegration;
    private CrossServerPaymentHandler crossServerPaymentHandler;
    /**
     * Only created in network mode, so "/ah web" reports the feature disabled otherwise.
     */
    private VelocityWebSessionHandler webSessionHandler;
    /**
     * Only created in network mode with the web feature allowed. claim relies on this, since a
     * non-null webManager means velocityIntegration is also set.
     */
    private WebManager webManager;
    /** Listing ids as last read from the network table, so saveAuctionData can remove the ones gone since. */
    private final Set<String> mirroredIds = new HashSet<>();

    @Override
    public void onEnable() {
        // Writes the bundled config.yml on first run, so the getConfig lookups below read real
        // values instead of only their defaults.
        saveDefaultConfig();
        messageManager = new MessageManager(this);

        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        economy = rsp == null ? null : rsp.getProvider();
        // Without an economy no purchase can be paid, so the plugin disables itself and returns
        // early. The later fields stay null, which is why onDisable checks them.
        if (economy == null) {
            getLogger().severe("No Vault economy found - disabling AuctionHouse");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        priceFormatter = new PriceFormatter(getConfig().getString("price-format", "COMMAS"));
        auctionFile = new File(getDataFolder(), "auctions.yml");
        auctionData = YamlConfiguration.loadConfiguration(auctionFile);
        notificationManager = new NotificationManager(this);

        if (DependencyWrapper.shouldEnableDiscord()) {
            discordManager = new DiscordManager(this);
        }
        if (DependencyWrapper.loadClassSafely("org.geysermc.floodgate.api.FloodgateApi") != null) {
            formManager = new GeyserFormManager(this);
        }
        // Network mode needs both this switch and a successful integration start; otherwise
        // everything runs on auctions.yml alone.
        if (getConfig().getBoolean("velocity.enabled", false)) {
            enableNetworkMode();
        }

        getCommand("ah").setExecutor(this);
        getCommand("auctionhouselink").setExecutor(this);
        getServer().getPluginManager().registerEvents(this, this);
        // First run after 600 ticks, then every 600 ticks, which is about 30 seconds at the normal
        // 20 ticks per second.
        getServer().getScheduler().runTaskTimer(this, this::runTimer, 600L, 600L);
        // Writes auctions.yml even when it holds no listings, so the file exists after the first
        // start.
        saveAuctionData();
        getLogger().info("AuctionHouse enabled" + (isNetworkMode() ? " in network mode as " + getServerName() : ""));
    }

    private void enableNetworkMode() {
        // Adapter that hands the integration this plugin's logger, config, server name and plugin
        // instance without depending on the Bukkit main class.
        VelocityIntegration integration = new VelocityIntegration(this, new VelocityIntegration.PluginLogger() {
            @Override
            public void info(String message) {
                getLogger().info(message);
            }

            @Override
            public void warning(String message) {
                getLogger().warning(message);
            }

            @Override
            public void severe(String message) {
                getLogger().severe(message);
            }

            @Override
            public FileConfiguration getConfig() {
                return AuctionHouse.this.getConfig();
            }

            @Override
            public String getServerName() {
                return AuctionHouse.this.getServerName();
            }

            @Override
            public Plugin getPlugin() {
                return AuctionHouse.this;
            }
        });
        // On failure velocityIntegration is never assigned, so isNetworkMode stays false and every
        // listing path uses the local file.
        if (!integration.initialize()) {
            getLogger().severe("Network mode could not start; listings stay on this server");
            return;
        }
        velocityIntegration = integration;
        crossServerPaymentHandler = new CrossServerPaymentHandler(this);
        crossServerPaymentHandler.register();
        webSessionHandler = new VelocityWebSessionHandler(this);
        webSessionHandler.register();
        new BukkitWebSessionHandler(this);
        if (DependencyWrapper.shouldEnableWeb()) {
            webManager = new WebManager(this, velocityIntegration);
        }
        // Fills the section and mirroredIds from the table before any command can read them.
        refreshFromDatabase();
    }

    @Override
    public void onDisable() {
        // auctionData is null when onEnable stopped at the economy check, and saving then would
        // fail.
        if (auctionData != null) saveAuctionData();
        if (notificationManager != null) notificationManager.save();
        if (discordManager != null) discordManager.shutdown();
        if (crossServerPaymentHandler != null) crossServerPaymentHandler.unregister();
        if (webSessionHandler != null) webSessionHandler.unregister();
        if (velocityIntegration != null) velocityIntegration.shutdown();
    }

    private void runTimer() {
        // In local mode nothing is polled; expired local listings wait for their seller's "/ah
        // expired".
        if (!isNetworkMode()) return;
        // Runs before the cleanup and delivery jobs, so the mirror reflects the table as it was
        // when this tick started.
        refreshFromDatabase();
        velocityIntegration.cleanupExpiredAuctions();
        velocityIntegration.deliverPendingPurchases();
        velocityIntegration.deliverPendingPayments();
        webSessionHandler.cleanupExpiredRequests();
    }

    // ==================== ACCESSORS USED BY THE OTHER PARTS ====================

    public MessageManager getMessageManager() {
        return messageManager;
    }

    public Economy getEconomy() {
        return economy;
    }

    public CrossServerPaymentHandler getCrossServerPaymentHandler() {
        return crossServerPaymentHandler;
    }

    public WebManager getWebManager() {
        return webManager;
    }

    public DiscordManager getDiscordManager() {
        return discordManager;
    }

    public NotificationManager getNotificationManager() {
        return notificationManager;
    }

    public String getCurrencySymbol() {
        return getConfig().getString("currency-symbol", "$");
    }

    public PriceFormatter getPriceFormatter() {
        return priceFormatter;
    }

    public FileConfiguration getAuctionData() {
        return auctionData;
    }

    public String getServerName() {
        return getConfig().getString("server-name", "unknown");
    }

    private boolean isNetworkMode() {
        return velocityIntegration != null;
    }

    // ==================== LISTINGS ====================

    /** Replaces the auctions section with the network table's active listings. */
    private void refreshFromDatabase() {
        ConfigurationSection fromDb = velocityIntegration.getAuctionsFromDatabase();
        // A null result leaves both the current section and mirroredIds untouched.
        if (fromDb == null) return;
        // Dropping the whole section first means listings gone from the table also disappear here,
        // not just the ones that changed.
        auctionData.set("auctions", null);
        ConfigurationSection auctions = auctionData.createSection("auctions");
        // getKeys(true) walks every nested path. Copying only leaf values lets set rebuild the
        // nesting; for example, "abc.price" recreates section abc with its price entry.
        for (String path : fromDb.getKeys(true)) {
            if (!fromDb.isConfigurationSection(path)) auctions.set(path, fromDb.get(path));
        }
        mirroredIds.clear();
        // Top-level keys are the listing ids that saveAuctionData compares against on the next
        // save.
        mirroredIds.addAll(fromDb.getKeys(false));
    }

    /** In network mode, listings that left the section since the last read also leave the table. */
    public void saveAuctionData() {
        if (isNetworkMode()) {
            ConfigurationSection auctions = auctionData.getConfigurationSection("auctions");
            // An id read from the table but absent now was bought, cancelled or returned on this
            // server, so its row is deleted.
            for (String id : mirroredIds) {
                if (auctions == null || !auctions.contains(id)) {
                    try {
                        velocityIntegration.removeAuctionFromDatabaseDirectly(id);
                    } catch (SQLException e) {
                        getLogger().severe("Could not remove listing " + id + " from the database: " + e.getMessage());
                    }
                }
            }
            // Rebuilt from the section after the loop, whether or not each delete succeeded.
            mirroredIds.clear();
            if (auctions != null) mirroredIds.addAll(auctions.getKeys(false));
        }
        try {
            // The file is written in network mode too, as a local copy of the mirror.
            auctionData.save(auctionFile);
        } catch (IOException e) {
            getLogger().severe("Could not save auctions.yml: " + e.getMessage());
        }
    }

    /** The listing as the forms read it, or null when it is gone or expired. */
    private Map<String, Object> toListing(ConfigurationSection auctions, String id) {
        ItemStack item = auctions.getItemStack(id + ".item");
        long expiresAt = auctions.getLong(id + ".expiresAt");
        // An unknown id yields no item, and a missing expiresAt reads as 0, so both count as gone.
        // A listing whose expiresAt equals now is already treated as expired.
        if (item == null || expiresAt <= System.currentTimeMillis()) return null;
        Map<String, Object> listing = new HashMap<>();
        listing.put("id", id);
        listing.put("item", item);
        listing.put("price", auctions.getDouble(id + ".price"));
        listing.put("seller", auctions.getString(id + ".seller"));
        listing.put("sellerName", auctions.getString(id + ".sellerName"));
        listing.put("expiresAt", expiresAt);
        return listing;
    }

    private List<Map<String, Object>> activeListings(Player onlyFrom) {
        // Refreshes first so that browsing in network mode shows listings made on other servers.
        if (isNetworkMode()) refreshFromDatabase();
        List<Map<String, Object>> listings = new ArrayList<>();
        ConfigurationSection auctions = auctionData.getConfigurationSection("auctions");
        if (auctions == null) return listings;
        for (String id : auctions.getKeys(false)) {
            Map<String, Object> listing = toListing(auctions, id);
            // onlyFrom null keeps every live listing; otherwise seller must equal the player's
            // UUID string.
            if (listing != null && (onlyFrom == null || onlyFrom.getUniqueId().toString().equals(listing.get("seller")))) {
                listings.add(listing);
            }
        }
        return listings;
    }

    public List<Map<String, Object>> getBrowseAuctionsList(Player player) {
        return activeListings(null);
    }

    public List<Map<String, Object>> getMyListingsList(Player player) {
        return activeListings(player);
    }

    public Map<String, Object> getAuctionInfo(String auctionId) {
        // Callers get at most one refresh here, so processPurchase and cancelListingById act on
        // the table's current state.
        if (isNetworkMode()) refreshFromDatabase();
        ConfigurationSection auctions = auctionData.getConfigurationSection("auctions");
        return auctions == null ? null : toListing(auctions, auctionId);
    }

    private void removeListing(String auctionId) {
        // Setting the id's path to null removes the whole subtree. The save that follows also
        // removes the row in network mode, through mirroredIds.
        auctionData.set("auctions." + auctionId, null);
        saveAuctionData();
    }

    /** Gives the item; what does not fit is dropped at the player's feet. Returns true when something was dropped. */
    private boolean giveOrDrop(Player player, ItemStack item) {
        // addItem returns whatever did not fit, keyed by argument index. A clone is passed so that
        // the stack held in the section is never the one placed in the inventory.
        Map<Integer, ItemStack> leftover = player.getInventory().addItem(item.clone());
        for (ItemStack rest : leftover.values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), rest);
        }
        return !leftover.isEmpty();
    }

    public void processPurchase(Player buyer, String auctionId) {
        // Expired listings also come back null here, so buying one reports it as already sold.
        Map<String, Object> auction = getAuctionInfo(auctionId);
        if (auction == null) {
            messageManager.send(buyer, messageManager.getMessage("buy.already-sold"));
            return;
        }
        String sellerUuid = (String) auction.get("seller");
        if (buyer.getUniqueId().toString().equals(sellerUuid)) {
            messageManager.send(buyer, messageManager.getMessage("buy.own-listing"));
            return;
        }
        ItemStack item = (ItemStack) auction.get("item");
        // The price was boxed from getDouble in toListing, so this cast cannot meet another number
        // type.
        double price = (Double) auction.get("price");
        String sellerName = (String) auction.get("sellerName");
        String itemName = item.getType().name();
        String currency = getCurrencySymbol();

        // Only table rows carry a server entry; local sell writes none, so locally listed items
        // always take the same-server path below.
        String listingServer = auctionData.getString("auctions." + auctionId + ".server");
        // A listing from another server, compared ignoring case, is settled by the integration,
        // which takes buyer, seller, price, item and that server's name.
        if (isNetworkMode() && listingServer != null && !listingServer.equalsIgnoreCase(getServerName())) {
            // On success the listing is removed here and logged; on false this method does nothing
            // more and sends no message of its own.
            if (velocityIntegration.purchaseItemCrossServer(buyer, UUID.fromString(sellerUuid), price, item,
                    itemName, listingServer)) {
                removeListing(auctionId);
                if (discordManager != null) discordManager.logTransaction(buyer.getName(), sellerName, item, price);
            }
            return;
        }

        // Checks funds first, so a buyer who is short gets the formatted price instead of a
        // generic failure.
        if (!economy.has(buyer, price)) {
            messageManager.send(buyer, messageManager.getNotEnoughMoney(priceFormatter.format(price), currency));
            return;
        }
        // A failed withdrawal stops before the seller is paid or the item moves.
        if (!economy.withdrawPlayer(buyer, price).transactionSuccess()) {
            messageManager.send(buyer, messageManager.getMessage("errors.transaction-failed"));
            return;
        }
        UUID sellerId = UUID.fromString(sellerUuid);
        // Paying through OfflinePlayer works whether or not the seller is online.
        economy.depositPlayer(Bukkit.getOfflinePlayer(sellerId), price);
        // The item is handed over before the listing is removed. Anything that does not fit is
        // dropped, and the buyer is told.
        if (giveOrDrop(buyer, item)) {
            messageManager.send(buyer, messageManager.getMessage("buy.inventory-full"));
        }
        removeListing(auctionId);
        messageManager.send(buyer, messageManager.getBuySuccess(itemName, item.getAmount(), priceFormatter.format(price), currency));

        Player seller = Bukkit.getPlayer(sellerId);
        if (seller != null && seller.isOnline()) {
            if (notificationManager.isEnabled(sellerId, NotificationManager.NotificationType.ITEM_SOLD)) {
                messageManager.send(seller, messageManager.getItemSoldNotification(itemName, buyer.getName(),
                        priceFormatter.format(price), currency));
            }
        } else {
            // Counts sales missed while offline, e.g. 0 becomes 1. onPlayerJoin reads and clears
            // the count. The counter is kept whatever the seller's notification switch says.
            auctionData.set("sold-offline." + sellerUuid, auctionData.getInt("sold-offline." + sellerUuid, 0) + 1);
            saveAuctionData();
        }
        if (discordManager != null) discordManager.logTransaction(buyer.getName(), sellerName, item, price);
    }

    public void cancelListingById(Player player, String auctionId) {
        Map<String, Object> auction = getAuctionInfo(auctionId);
        // Unknown ids and other players' listings get the same reply, so a stranger learns nothing
        // about whether an id exists.
        if (auction == null || !player.getUniqueId().toString().equals(auction.get("seller"))) {
            messageManager.send(player, messageManager.getMessage("cancel.not-found"));
            return;
        }
        if (isNetworkMode()) {
            // The integration checks the listing against the seller's UUID. This path then calls
            // deliverCrossServerPurchases instead of giveOrDrop and sends no cancel-success
            // message.
            if (velocityIntegration.cancelListingFromWeb(auctionId, player.getUniqueId().toString())) {
                removeListing(auctionId);
                velocityIntegration.deliverCrossServerPurchases(player);
            } else {
                messageManager.send(player, messageManager.getMessage("cancel.not-found"));
            }
            return;
        }
        giveOrDrop(player, (ItemStack) auction.get("item"));
        removeListing(auctionId);
        messageManager.send(player, messageManager.getCancelSuccess());
    }

    // ==================== COMMANDS ====================

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Lowercased so subcommands match in any case. With no arguments sub is empty, which opens
        // the browse view.
        String sub = args.length > 0 ? args[0].toLowerCase() : "";
        // Handled before the player-only check so the console can reload.
        if (command.getName().equalsIgnoreCase("ah") && sub.equals("reload")) {
            if (!sender.hasPermission("auctionhouse.admin")) {
                messageManager.send(sender, messageManager.getNoPermission());
                return true;
            }
            reloadConfig();
            messageManager.reload();
            // PriceFormatter is built from config once, so it has to be rebuilt here for a changed
            // price-format to take effect.
            priceFormatter = new PriceFormatter(getConfig().getString("price-format", "COMMAS"));
            if (discordManager != null) discordManager.reloadConfig();
            messageManager.send(sender, messageManager.getMessage("general.reloaded"));
            return true;
        }
        if (!(sender instanceof Player)) {
            messageManager.send(sender, messageManager.getPlayerOnly());
            return true;
        }
        Player player = (Player) sender;

        if (command.getName().equalsIgnoreCase("auctionhouselink")) {
            if (discordManager == null || !getConfig().getBoolean("discord.enabled", false)) {
                messageManager.send(player, messageManager.getFeatureDisabled());
            } else if (args.length < 1) {
                messageManager.send(player, messageManager.getMessage("discord.link-usage"));
            } else if (discordManager.linkAccount(player, args[0].toUpperCase())) {
                messageManager.send(player, messageManager.getMessage("discord.link-success"));
            } else {
                messageManager.send(player, messageManager.getMessage("discord.link-failed"));
            }
            return true;
        }

        // Cancel and listings need auctionhouse.cancel. Every other subcommand, unknown ones
        // included, needs auctionhouse.use.
        String permission = sub.equals("cancel") || sub.equals("listings") ? "auctionhouse.cancel" : "auctionhouse.use";
        if (!player.hasPermission(permission)) {
            messageManager.send(player, messageManager.getNoPermission());
            return true;
        }
        // Only the menu, listings and settings have forms; buy, sell, cancel, expired, claim and
        // web stay in chat even for Bedrock players.
        boolean bedrock = (sub.isEmpty() || sub.equals("listings") || sub.equals("settings"))
                && formManager != null && formManager.isBedrockPlayer(player);
        switch (sub) {
            case "" -> {
                if (bedrock) formManager.openMainMenu(player); else showListings(player, getBrowseAuctionsList(player), false);
            }
            case "buy" -> {
                if (args.length < 2) messageManager.send(player, messageManager.getMessage("buy.usage"));
                else processPurchase(player, args[1]);
            }
            case "sell" -> sell(player, args);
            case "cancel" -> {
                if (args.length < 2) messageManager.send(player, messageManager.getMessage("cancel.usage"));
                else cancelListingById(player, args[1]);
            }
            case "listings" -> {
                if (bedrock) formManager.openMyListingsForm(player, 1); else showListings(player, getMyListingsList(player), true);
            }
            case "expired" -> returnExpired(player);
            case "settings" -> settings(player, args, bedrock);
            case "claim" -> claim(player);
            case "web" -> {
                if (webSessionHandler != null) webSessionHandler.requestSessionUrl(player);
                else messageManager.send(player, messageManager.getFeatureDisabled());
            }
            default -> messageManager.send(player, messageManager.getMessage("general.usage"));
        }
        return true;
    }

    private void showListings(Player player, List<Map<String, Object>> listings, boolean own) {
        if (listings.isEmpty()) {
            messageManager.send(player, messageManager.getMessage(own ? "listings.empty" : "browse.empty"));
            return;
        }
        messageManager.send(player, messageManager.getMessage(own ? "listings.header" : "browse.header",
                "count", String.valueOf(listings.size())));
        for (Map<String, Object> listing : listings) {
            ItemStack item = (ItemStack) listing.get("item");
            Map<String, String> p = new HashMap<>();
            // Formatted with the currency symbol included, so the lore placeholder shows e.g.
            // "$100".
            p.put("price", priceFormatter.format((Double) listing.get("price"), getCurrencySymbol()));
            p.put("seller", (String) listing.get("sellerName"));
            // Time left is measured from now to expiresAt, so every call shows a fresh countdown.
            p.put("time", messageManager.formatTimeLeft((Long) listing.get("expiresAt") - System.currentTimeMillis()));
            p.put("id", (String) listing.get("id"));
            messageManager.send(player, messageManager.getMessage("browse.item", "item", item.getType().name() + " x" + item.getAmount()));
            List<String> lore = own ? messageManager.getMyListingLore(p) : messageManager.getAuctionItemLore(p);
            messageManager.send(player, lore.toArray(new String[0]));
        }
    }

    private void sell(Player player, String[] args) {
        if (args.length < 2) {
            messageManager.send(player, messageManager.getMessage("sell.usage"));
            return;
        }
        double price;
        try {
            // A parse failure becomes NaN, so the single check below rejects text, zero and
            // negatives alike.
            price = Double.parseDouble(args[1]);
        } catch (NumberFormatException e) {
            price = Double.NaN;
        }
        // !(price > 0) is true for NaN, 0 and negatives. Very large input such as "1e309" parses
        // to Infinity and is refused separately.
        if (!(price > 0) || Double.isInfinite(price)) {
            messageManager.send(player, messageManager.getMessage("sell.invalid-price"));
            return;
        }
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand == null || hand.getType() == Material.AIR || hand.getAmount() <= 0) {
            messageManager.send(player, messageManager.getMessage("sell.no-item"));
            return;
        }
        long listedAt = System.currentTimeMillis();
        // With the default of 48 hours, 48 * 3,600,000 = 172,800,000 ms after listedAt.
        long expiresAt = listedAt + getConfig().getLong("listing-duration-hours", 48) * 3_600_000L;
        String auctionId = UUID.randomUUID().toString();
        // Copied before the hand is cleared, so the stored listing keeps the stack.
        ItemStack item = hand.clone();
        if (isNetworkMode()) {
            try {
                // The row is written synchronously. On failure the method returns before the hand
                // is cleared, so the player keeps the item.
                velocityIntegration.addAuctionToDatabaseSync(auctionId, item, price, player, listedAt, expiresAt, getServerName());
            } catch (SQLException e) {
                getLogger().severe("Could not list item: " + e.getMessage());
                messageManager.send(player, messageManager.getDatabaseError());
                return;
            }
            // Rereads the table so the new listing and its id are in the section and mirroredIds.
            refreshFromDatabase();
        } else {
            String path = "auctions." + auctionId;
            auctionData.set(path + ".item", item);
            auctionData.set(path + ".price", price);
            auctionData.set(path + ".seller", player.getUniqueId().toString());
            auctionData.set(path + ".sellerName", player.getName());
            auctionData.set(path + ".listedAt", listedAt);
            auctionData.set(path + ".expiresAt", expiresAt);
            saveAuctionData();
        }
        // Runs only after the listing is stored in either mode.
        player.getInventory().setItemInMainHand(null);
        messageManager.send(player, messageManager.getSellSuccess(item.getType().name(), item.getAmount(),
                priceFormatter.format(price), getCurrencySymbol()));
    }

    private void returnExpired(Player player) {
        ConfigurationSection auctions = auctionData.getConfigurationSection("auctions");
        int returned = 0;
        if (auctions != null) {
            // Iterates a copy because matching entries are removed inside the loop.
            for (String id : new ArrayList<>(auctions.getKeys(false))) {
                ItemStack item = auctions.getItemStack(id + ".item");
                if (player.getUniqueId().toString().equals(auctions.getString(id + ".seller")) && item != null
                        && auctions.getLong(id + ".expiresAt") <= System.currentTimeMillis()) {
                    giveOrDrop(player, item);
                    // Removed from the section only; the save below deletes the row in network
                    // mode through mirroredIds.
                    auctions.set(id, null);
                    returned++;
                }
            }
        }
        // Nothing is saved when no listing came back.
        if (returned == 0) {
            messageManager.send(player, messageManager.getMessage("expired.none"));
            return;
        }
        saveAuctionData();
        messageManager.send(player, messageManager.getMessage("expired.returned", "count", String.valueOf(returned)));
    }

    private void settings(Player player, String[] args, boolean bedrock) {
        UUID uuid = player.getUniqueId();
        // "sold" or "claim" toggles one switch and falls through to the chat status. Any other or
        // missing argument opens the form for Bedrock players and shows the status to the rest.
        if (args.length > 1 && (args[1].equalsIgnoreCase("sold") || args[1].equalsIgnoreCase("claim"))) {
            notificationManager.toggle(uuid, args[1].equalsIgnoreCase("sold")
                    ? NotificationManager.NotificationType.ITEM_SOLD : NotificationManager.NotificationType.ITEMS_TO_CLAIM);
        } else if (bedrock) {
            formManager.openSettingsForm(player);
            return;
        }
        messageManager.send(player,
                messageManager.getMessage("settings.header"),
                messageManager.getMessage("settings.item-sold", "status",
                        notificationManager.getStatusSymbol(uuid, NotificationManager.NotificationType.ITEM_SOLD)),
                messageManager.getMessage("settings.items-to-claim", "status",
                        notificationManager.getStatusSymbol(uuid, NotificationManager.NotificationType.ITEMS_TO_CLAIM)),
                messageManager.getMessage("settings.usage"));
    }

    private int discordPendingCount(Player player) {
        // Zero when Discord is absent or turned off, so callers never touch a null discordManager.
        return discordManager != null && discordManager.isDiscordEnabled() ? discordManager.getPendingItemCount(player) : 0;
    }

    private void claim(Player player) {
        boolean delivered = false;
        // A non-null webManager only exists in network mode, so velocityIntegration is set
        // whenever this branch runs.
        if (webManager != null && webManager.getPendingItemCount(player) > 0) {
            velocityIntegration.deliverCrossServerPurchases(player);
            delivered = true;
        }
        if (discordPendingCount(player) > 0) {
            discordManager.claimPendingItems(player);
            delivered = true;
        }
        // Sent only when neither source had anything waiting.
        if (!delivered) {
            messageManager.send(player, messageManager.getMessage("claim.nothing"));
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        String soldPath = "sold-offline." + player.getUniqueId();
        // Read and cleared together, so the offline-sale notice shows on one login only. The file
        // is saved only when there was something to clear.
        int sold = auctionData.getInt(soldPath, 0);
        if (sold > 0) {
            auctionData.set(soldPath, null);
            saveAuctionData();
        }
        // Web and Discord deliveries are summed into one waiting count for the login notice.
        int waiting = (webManager != null ? webManager.getPendingItemCount(player) : 0) + discordPendingCount(player);
        notificationManager.sendLoginNotifications(player, sold, waiting);
        // Joining on this server also triggers delivery of purchases and cancellations that are
        // waiting here.
        if (isNetworkMode()) velocityIntegration.deliverCrossServerPurchases(player);
    }
}
