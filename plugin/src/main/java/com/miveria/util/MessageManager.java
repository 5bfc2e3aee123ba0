/*
 * Loads message text from messages.yml in the plugin data folder, copying the bundled default
 * there on first run, and flattens every nested scalar into a cache keyed by dotted path. Lookups
 * go through getMessage, which falls back to the path itself when a key is absent, substitutes
 * {prefix} and any caller placeholders, then turns '&' codes into section-sign colour codes.
 * Button lore lists are read straight from the loaded configuration instead of the cache. The many
 * shortcut methods only build placeholder maps and pick paths, and reload reruns the whole load,
 * replacing the configuration, prefix and cache together.
 */
package com.miveria.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Centralized message manager
 * Loads all messages from messages.yml and caches them by path
 */
public class MessageManager {

    /**
     * Supplies the data folder, the bundled default resource and the logger.
     */
    private final Plugin plugin;
    /**
     * Replaced on every load; getButtonLore reads lists from it directly, so it and the cache are
     * always rebuilt together.
     */
    private FileConfiguration messagesConfig;
    /**
     * Maps dotted paths such as "general.no-permission" to raw, uncoloured text; it is filled only
     * by cacheMessages and cleared on each load.
     */
    private final Map<String, String> messageCache = new HashMap<>();
    /**
     * Kept raw; colour codes are converted only when it is substituted into a message or returned
     * by getPrefix.
     */
    private String prefix;

    public MessageManager(final Plugin plugin) {
        this.plugin = plugin;
        // Loading in the constructor means every getter can rely on messagesConfig and prefix
        // being set.
        loadMessages();
    }

    /**
     * Can be called repeatedly: it rereads the file, replaces the configuration and prefix, and
     * rebuilds the cache from empty.
     */
    public void loadMessages() {
        final File messagesFile = new File(plugin.getDataFolder(), "messages.yml");

        // An existing file is never overwritten, so edits made by server owners survive restarts
        // and reloads.
        if (!messagesFile.exists()) {
            try {
                // Creates the data folder if needed, because Files.copy fails when the target's
                // parent directory does not exist.
                messagesFile.getParentFile().mkdirs();
                final InputStream defaultMessages = plugin.getResource("messages.yml");
                // With no bundled resource nothing is written, and loading the missing file gives
                // an empty configuration, so every lookup returns its own path and the prefix uses
                // the default below.
                if (defaultMessages != null) {
                    // try-with-resources closes the jar stream even if the copy throws.
                    try (defaultMessages) {
                        Files.copy(defaultMessages, messagesFile.toPath());
                    }
                    plugin.getLogger().info("Created default messages.yml");
                }
            } catch (IOException e) {
                // A failed copy is logged and loading continues with whatever file, if any,
                // exists.
                plugin.getLogger().log(Level.SEVERE, "Could not create messages.yml", e);
            }
        }

        this.messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);
        this.prefix = messagesConfig.getString("general.prefix", "&8[&6AuctionHouse&8] &r");
        // Clearing before rebuilding drops keys deleted from the file since the last load.
        this.messageCache.clear();

        cacheAllMessages();
        // The count covers cached scalar values only, not lore lists read later from the
        // configuration.
        plugin.getLogger().info("Loaded " + messageCache.size() + " messages and GUI elements");
    }

    /**
     * Walks only top-level keys that are sections; a scalar at the top level, such as "foo: bar",
     * is not cached, so getMessage("foo") returns "foo".
     */
    private void cacheAllMessages() {
        for (final String section : messagesConfig.getKeys(false)) {
            if (messagesConfig.isConfigurationSection(section)) {
                final ConfigurationSection configSection = messagesConfig.getConfigurationSection(section);
                if (configSection != null) {
                    cacheMessages(configSection, section);
                }
            }
        }
    }

    /**
     * Recursively flattens a section: scalars become entries keyed by their full dotted path, and
     * subsections recurse with the longer path, so section "gui", key "titles", subkey "main" is
     * stored as "gui.titles.main".
     */
    private void cacheMessages(final ConfigurationSection config, final String parentPath) {
        for (final String key : config.getKeys(false)) {
            // The empty-parent branch only matters for a root call; cacheAllMessages always passes
            // a top-level key name.
            final String fullPath = parentPath.isEmpty() ? key : parentPath + "." + key;

            if (config.isConfigurationSection(key)) {
                final ConfigurationSection subSection = config.getConfigurationSection(key);
                if (subSection != null) {
                    cacheMessages(subSection, fullPath);
                }
            } else {
                // Keys whose getString result is null are not stored, so getMessage falls back to
                // the path for them.
                final String value = config.getString(key);
                if (value != null) {
                    messageCache.put(fullPath, value);
                }
            }
        }
    }

    /**
     * Same as the map form with no placeholders; {prefix} is still substituted and the text
     * coloured.
     */
    public String getMessage(final String path) {
        return getMessage(path, new HashMap<>());
    }

    public String getMessage(final String path, final Map<String, String> placeholders) {
        // A missing path yields the path itself, so an unknown key shows up in game as the raw key
        // rather than as null or an exception.
        String message = messageCache.getOrDefault(path, path);
        // {prefix} is replaced before the caller's placeholders, and the prefix text is coloured
        // together with the rest of the message by the final colorize call.
        message = message.replace("{prefix}", prefix);

        for (final Map.Entry<String, String> entry : placeholders.entrySet()) {
            // Each key k replaces every "{k}"; a null value makes String.replace throw
            // NullPointerException, so callers must pass non-null values. Example: "Sold {amount}x
            // {item}" with amount=3 and item=Stone gives "Sold 3x Stone".
            message = message.replace("{" + entry.getKey() + "}", entry.getValue());
        }

        // Colouring last also converts any '&' that arrived inside a placeholder value.
        return colorize(message);
    }

    /**
     * Wraps exactly one placeholder in a map; the value must be non-null for the same reason as
     * above.
     */
    public String getMessage(final String path, final String placeholder, final String value) {
        final Map<String, String> placeholders = new HashMap<>();
        placeholders.put(placeholder, value);
        return getMessage(path, placeholders);
    }

    // ==================== ITEM BUILDER UTILITIES ====================

    public static boolean isBlank(final String message) {
        // Only lowercase section-sign codes are stripped and whitespace is kept, so a message that
        // colours to "§r" alone counts as blank while "  " does not.
        return message == null || stripColor(message).isEmpty();
    }

    public void send(final CommandSender receiver, final String... messages) {
        // Null receivers or arrays are ignored, and blank entries are skipped, so a message set to
        // an empty string in the file is simply not sent.
        if (receiver == null || messages == null) return;
        for (final String message : messages) {
            if (!isBlank(message)) {
                receiver.sendMessage(message);
            }
        }
    }

    /**
     * Same blank rule as send: setting a lore entry to an empty string in messages.yml drops that
     * line from the item.
     */
    public void addLine(final List<String> lore, final String line) {
        if (lore != null && !isBlank(line)) {
            lore.add(line);
        }
    }

    // ==================== GUI ELEMENT METHODS ====================

    public String getGuiTitle(final String key, final int page) {
        // Titles live under gui.titles and may use {page}.
        final String path = "gui.titles." + key;
        final Map<String, String> placeholders = new HashMap<>();
        placeholders.put("page", String.valueOf(page));
        return getMessage(path, placeholders);
    }

    public String getGuiTitle(final String key) {
        // Defaults to page 1 so {page} is still filled.
        return getGuiTitle(key, 1);
    }

    public List<String> getAuctionItemLore(final Map<String, String> placeholders) {
        final List<String> lore = new ArrayList<>();

        // Lines are added in this fixed order and each is looked up separately, so any single line
        // can be hidden by making it blank in the file.
        addLine(lore, getMessage("lore.auction-item.price", placeholders));
        addLine(lore, getMessage("lore.auction-item.seller", placeholders));
        addLine(lore, getMessage("lore.auction-item.expires-in", placeholders));
        // The separator and instruction lines take no placeholders; only price, seller, expiry and
        // id lines receive the caller's map.
        addLine(lore, getMessage("lore.auction-item.separator"));
        addLine(lore, getMessage("lore.auction-item.preview-instruction"));
        addLine(lore, getMessage("lore.auction-item.purchase-instruction"));
        addLine(lore, getMessage("lore.auction-item.id", placeholders));

        return lore;
    }

    public List<String> getMyListingLore(final Map<String, String> placeholders) {
        final List<String> lore = new ArrayList<>();

        // Follows the auction item lore pattern, with no seller line and a cancel instruction
        // instead of a purchase one.
        addLine(lore, getMessage("lore.my-listing.price", placeholders));
        addLine(lore, getMessage("lore.my-listing.expires-in", placeholders));
        addLine(lore, getMessage("lore.my-listing.separator"));
        addLine(lore, getMessage("lore.my-listing.preview-instruction"));
        addLine(lore, getMessage("lore.my-listing.cancel-instruction"));
        addLine(lore, getMessage("lore.my-listing.id", placeholders));

        return lore;
    }

    // ==================== BUTTON METHODS ====================

    public String getButtonName(final String buttonPath) {
        // Button names live at "<buttonPath>.name" and go through the cached getMessage lookup,
        // including its fall-back to the path.
        return getMessage(buttonPath + ".name");
    }

    public String getButtonName(final String buttonPath, final Map<String, String> placeholders) {
        return getMessage(buttonPath + ".name", placeholders);
    }

    public List<String> getButtonLore(final String buttonPath) {
        return getButtonLore(buttonPath, new HashMap<>());
    }

    /**
     * Lore is read from the live configuration because it is a list; when "<buttonPath>.lore" is
     * absent or not a list the result is an empty list, not the path.
     */
    public List<String> getButtonLore(final String buttonPath, final Map<String, String> placeholders) {
        final List<String> lore = new ArrayList<>();

        if (messagesConfig.isList(buttonPath + ".lore")) {
            final List<String> configLore = messagesConfig.getStringList(buttonPath + ".lore");
            for (final String line : configLore) {
                // Each line gets the same treatment as getMessage, {prefix} first, then
                // placeholders, then colouring; lines are kept even when blank, so empty entries
                // stay as spacers.
                String processed = line.replace("{prefix}", prefix);
                for (final Map.Entry<String, String> entry : placeholders.entrySet()) {
                    processed = processed.replace("{" + entry.getKey() + "}", entry.getValue());
                }
                lore.add(colorize(processed));
            }
        }
        return lore;
    }

    // Main GUI buttons
    public String getRefreshButtonName() {
        return getButtonName("buttons.refresh");
    }

    public List<String> getRefreshButtonLore() {
        return getButtonLore("buttons.refresh");
    }

    public String getMyListingsButtonName() {
        return getButtonName("buttons.my-listings");
    }

    public List<String> getMyListingsButtonLore() {
        return getButtonLore("buttons.my-listings");
    }

    public String getPreviousPageButtonName() {
        return getButtonName("buttons.previous-page");
    }

    /**
     * Fills {page} with the target page plus {current} and {total}; for example, moving back from
     * page 3 of 5 passes 2, 3 and 5.
     */
    public List<String> getPreviousPageButtonLore(final int targetPage, final int currentPage, final int totalPages) {
        final Map<String, String> p = new HashMap<>();
        p.put("page", String.valueOf(targetPage));
        p.put("current", String.valueOf(currentPage));
        p.put("total", String.valueOf(totalPages));
        return getButtonLore("buttons.previous-page", p);
    }

    public String getNextPageButtonName() {
        return getButtonName("buttons.next-page");
    }

    /**
     * Same three placeholders as the previous-page lore, so one template style serves both
     * directions.
     */
    public List<String> getNextPageButtonLore(final int targetPage, final int currentPage, final int totalPages) {
        final Map<String, String> p = new HashMap<>();
        p.put("page", String.valueOf(targetPage));
        p.put("current", String.valueOf(currentPage));
        p.put("total", String.valueOf(totalPages));
        return getButtonLore("buttons.next-page", p);
    }

    public String getBackToAHButtonName() {
        return getButtonName("buttons.back-to-ah");
    }

    public List<String> getBackToAHButtonLore() {
        return getButtonLore("buttons.back-to-ah");
    }

    // My Listings GUI buttons
    public String getMyListingsBackButtonName() {
        return getButtonName("my-listings-buttons.back");
    }

    public List<String> getMyListingsBackButtonLore() {
        return getButtonLore("my-listings-buttons.back");
    }

    public String getMyListingsRefreshButtonName() {
        return getButtonName("my-listings-buttons.refresh");
    }

    public List<String> getMyListingsRefreshButtonLore() {
        return getButtonLore("my-listings-buttons.refresh");
    }

    public String getMyListingsPreviousButtonName() {
        return getButtonName("my-listings-buttons.previous-page");
    }

    /**
     * Same placeholder set as the main page buttons, read from my-listings-buttons instead.
     */
    public List<String> getMyListingsPreviousButtonLore(final int targetPage, final int currentPage, final int totalPages) {
        final Map<String, String> p = new HashMap<>();
        p.put("page", String.valueOf(targetPage));
        p.put("current", String.valueOf(currentPage));
        p.put("total", String.valueOf(totalPages));
        return getButtonLore("my-listings-buttons.previous-page", p);
    }

    public String getMyListingsNextButtonName() {
        return getButtonName("my-listings-buttons.next-page");
    }

    public List<String> getMyListingsNextButtonLore(final int targetPage, final int currentPage, final int totalPages) {
        final Map<String, String> p = new HashMap<>();
        p.put("page", String.valueOf(targetPage));
        p.put("current", String.valueOf(currentPage));
        p.put("total", String.valueOf(totalPages));
        return getButtonLore("my-listings-buttons.next-page", p);
    }

    // Purchase confirmation buttons
    public String getConfirmPurchaseButtonName() {
        return getButtonName("confirm-purchase-buttons.confirm");
    }

    /**
     * Only the confirm lore takes caller placeholders; the cancel button's lore uses fixed text.
     */
    public List<String> getConfirmPurchaseButtonLore(final Map<String, String> placeholders) {
        return getButtonLore("confirm-purchase-buttons.confirm", placeholders);
    }

    public String getCancelPurchaseButtonName() {
        return getButtonName("confirm-purchase-buttons.cancel");
    }

    public List<String> getCancelPurchaseButtonLore() {
        return getButtonLore("confirm-purchase-buttons.cancel");
    }

    // Cancel confirmation buttons
    public String getConfirmCancelButtonName() {
        return getButtonName("confirm-cancel-buttons.confirm");
    }

    public List<String> getConfirmCancelButtonLore(final Map<String, String> placeholders) {
        return getButtonLore("confirm-cancel-buttons.confirm", placeholders);
    }

    /**
     * The keep-listing button reads the cancel entry of confirm-cancel-buttons.
     */
    public String getKeepListingButtonName() {
        return getButtonName("confirm-cancel-buttons.cancel");
    }

    public List<String> getKeepListingButtonLore() {
        return getButtonLore("confirm-cancel-buttons.cancel");
    }

    // Shulker preview buttons
    public String getShulkerBackButtonName(final String menu) {
        // {menu} in the back button name is filled with the caller's text, which must be non-null.
        final Map<String, String> p = new HashMap<>();
        p.put("menu", menu);
        return getButtonName("shulker-preview-buttons.back", p);
    }

    public List<String> getShulkerBackButtonLore() {
        return getButtonLore("shulker-preview-buttons.back");
    }

    // ==================== TIME FORMATTING ====================

    public String formatTimeLeft(final long milliseconds) {
        // Zero and negative durations count as expired.
        if (milliseconds <= 0) {
            return getMessage("time.expired");
        }

        // Units are cumulative whole counts from truncating division; for example, 90_061_000 ms
        // gives 90061 s, 1501 min, 25 h and 1 day.
        final long seconds = milliseconds / 1000;
        final long minutes = seconds / 60;
        final long hours = minutes / 60;
        final long days = hours / 24;

        final Map<String, String> placeholders = new HashMap<>();

        // Only the two largest units are shown: the example above gives time.days with days=1 and
        // hours=25%24=1; under an hour only minutes appear, and under a minute only seconds.
        if (days > 0) {
            placeholders.put("days", String.valueOf(days));
            placeholders.put("hours", String.valueOf(hours % 24));
            return getMessage("time.days", placeholders);
        } else if (hours > 0) {
            placeholders.put("hours", String.valueOf(hours));
            placeholders.put("minutes", String.valueOf(minutes % 60));
            return getMessage("time.hours", placeholders);
        } else if (minutes > 0) {
            placeholders.put("minutes", String.valueOf(minutes));
            return getMessage("time.minutes", placeholders);
        } else if (seconds > 0) {
            placeholders.put("seconds", String.valueOf(seconds));
            return getMessage("time.seconds", placeholders);
        } else {
            // Reached for 1 to 999 ms, where whole seconds truncate to zero.
            return getMessage("time.moments");
        }
    }

    /**
     * Unlike formatTimeLeft there is no expired case: anything under a minute, including zero or
     * negative input, uses time.ago-seconds, so -5000 ms gives seconds "-5".
     */
    public String formatTimeAgo(final long milliseconds) {
        final long seconds = milliseconds / 1000;
        final long minutes = seconds / 60;
        final long hours = minutes / 60;
        final long days = hours / 24;

        final Map<String, String> placeholders = new HashMap<>();

        // Only the single largest unit is shown; 90_061_000 ms gives days=1 with the remaining
        // hours dropped.
        if (days > 0) {
            placeholders.put("days", String.valueOf(days));
            return getMessage("time.ago-days", placeholders);
        } else if (hours > 0) {
            placeholders.put("hours", String.valueOf(hours));
            return getMessage("time.ago-hours", placeholders);
        } else if (minutes > 0) {
            placeholders.put("minutes", String.valueOf(minutes));
            return getMessage("time.ago-minutes", placeholders);
        } else {
            placeholders.put("seconds", String.valueOf(seconds));
            return getMessage("time.ago-seconds", placeholders);
        }
    }

    // ==================== UTILITY METHODS ====================

    public static String colorize(final String message) {
        // Null becomes the empty string, and every '&' is converted whether or not a valid code
        // letter follows.
        if (message == null) return "";
        return message.replace("&", "\u00A7");
    }

    public static String stripColor(final String message) {
        if (message == null) return "";
        // Removes a section sign followed by 0-9, a-f, k-o or r; uppercase code letters and a lone
        // section sign remain.
        return message.replaceAll("\u00A7[0-9a-fk-or]", "");
    }

    public boolean hasMessage(final String path) {
        // Checks only cached scalar paths, so a lore list path reports false.
        return messageCache.containsKey(path);
    }

    public String getRawMessage(final String path) {
        // Returns uncoloured text without prefix or placeholder substitution, with the same
        // fall-back to the path.
        return messageCache.getOrDefault(path, path);
    }

    public String getPrefix() {
        // Coloured on each call because the field keeps the raw text.
        return colorize(prefix);
    }

    public String formatPrice(final double price, final String currencySymbol) {
        // Always two decimals, using the JVM default locale for the decimal mark; 12.5 with "$"
        // gives "$12.50".
        return String.format("%s%.2f", currencySymbol, price);
    }

    public void reload() {
        // Same as loadMessages; strings already returned to callers keep the old text.
        loadMessages();
    }

    // ==================== GENERAL MESSAGE SHORTCUTS ====================

    public String getNoPermission() {
        return getMessage("general.no-permission");
    }

    public String getPlayerOnly() {
        return getMessage("general.player-only");
    }

    public String getDatabaseError() {
        return getMessage("general.database-error");
    }

    public String getFeatureDisabled() {
        return getMessage("general.feature-disabled");
    }

    // ==================== AUCTION HOUSE MESSAGE SHORTCUTS ====================

    public String getSellSuccess(String item, int amount, String price, String currency) {
        // Prices arrive already formatted as strings, while the amount is converted here; every
        // value must be non-null.
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("item", item);
        placeholders.put("amount", String.valueOf(amount));
        placeholders.put("price", price);
        placeholders.put("currency", currency);
        return getMessage("sell.success", placeholders);
    }

    /**
     * Adds {tax} and uses the separate sell.success-with-tax template.
     */
    public String getSellSuccessWithTax(String item, int amount, String price, String tax, String currency) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("item", item);
        placeholders.put("amount", String.valueOf(amount));
        placeholders.put("price", price);
        placeholders.put("tax", tax);
        placeholders.put("currency", currency);
        return getMessage("sell.success-with-tax", placeholders);
    }

    public String getBuySuccess(String item, int amount, String price, String currency) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("item", item);
        placeholders.put("amount", String.valueOf(amount));
        placeholders.put("price", price);
        placeholders.put("currency", currency);
        return getMessage("buy.success", placeholders);
    }

    public String getCancelSuccess() {
        return getMessage("cancel.success");
    }

    public String getNotEnoughMoney(String price, String currency) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("price", price);
        placeholders.put("currency", currency);
        return getMessage("buy.not-enough-money", placeholders);
    }

    /**
     * Fills {current} and {max}, for example 5 of 5 allowed listings.
     */
    public String getLimitReached(int current, int max) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("current", String.valueOf(current));
        placeholders.put("max", String.valueOf(max));
        return getMessage("sell.limit-reached", placeholders);
    }

    public String getClaimSuccess(int count) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("count", String.valueOf(count));
        return getMessage("claim.success", placeholders);
    }

    /**
     * The url is substituted as given, so any '&' in it is also turned into a section sign by
     * colorize.
     */
    public String getWebSessionGenerated(String url) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("url", url);
        return getMessage("web.session-generated", placeholders);
    }

    /**
     * The code passes through colorize too, so an '&' in it would be converted.
     */
    public String getDiscordLinkCode(String code) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("code", code);
        return getMessage("discord.link-code-generated", placeholders);
    }

    /**
     * All four values must be non-null, as String.replace rejects null.
     */
    public String getItemSoldNotification(String item, String buyer, String price, String currency) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("item", item);
        placeholders.put("buyer", buyer);
        placeholders.put("price", price);
        placeholders.put("currency", currency);
        return getMessage("notifications.item-sold", placeholders);
    }

    public String getCrossServerSuccess() {
        return getMessage("buy.cross-server-success");
    }

    public String getCrossServerFailed(String reason) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("reason", reason);
        return getMessage("buy.cross-server-failed", placeholders);
    }

    /**
     * Uses the discord section rather than notifications, unlike getItemSoldNotification.
     */
    public String getPurchaseNotification(String server, String item, String price, String currency) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("server", server);
        placeholders.put("item", item);
        placeholders.put("price", price);
        placeholders.put("currency", currency);
        return getMessage("discord.purchase-notification", placeholders);
    }
}
