/*
 * Builds the Bedrock-side Auction House screens through Floodgate: a main menu, paged browse and
 * own-listing views, purchase and cancel confirmations, notification toggles and a help screen.
 * Each button-list screen fills its form buttons and a parallel list of actions in the same order,
 * so the clicked button index picks the action that dispatch then runs on the main thread.
 * Confirmation screens treat button index 0 as confirm and hand off to the plugin's purchase or
 * cancel logic. No per-player state is kept here; each form carries its own closures, and every
 * paged view re-reads the plugin's current lists whenever it opens.
 */
package com.miveria.forms;

import com.miveria.AuctionHouse;
import com.miveria.notifications.NotificationManager;
import com.miveria.util.MessageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.geysermc.cumulus.form.CustomForm;
import org.geysermc.cumulus.form.ModalForm;
import org.geysermc.cumulus.form.SimpleForm;
import org.geysermc.floodgate.api.FloodgateApi;

/**
 * Sends Geyser/Cumulus forms to Bedrock players and maps their form responses back onto
 * the existing Auction House actions.
 *
 * Form callbacks may run off the main thread, so anything that touches Bukkit state (inventory,
 * economy, listing) is dispatched back onto the server's main thread, and follow-up screens
 * (e.g. paginated listing views) are opened via this manager's sync mechanism.
 */
public class GeyserFormManager {

    /**
     * Counts item buttons only; the previous, next and back buttons are added on top, so a page
     * can show up to 23 buttons.
     */
    private static final int FORM_PAGE_SIZE = 20;
    private final AuctionHouse plugin;
    private final MessageManager msg;

    public GeyserFormManager(AuctionHouse plugin) {
        this.plugin = plugin;
        // Read once here, so this manager keeps the message manager instance that existed at
        // construction.
        this.msg = plugin.getMessageManager();
    }

    /** True only when Floodgate is loaded and confirms this player is on Bedrock; logs the result or failure. */
    public boolean isBedrockPlayer(Player player) {
        // Catching Throwable rather than Exception also covers linkage errors such as
        // NoClassDefFoundError when Floodgate classes are absent, so the check falls back to false
        // instead of propagating.
        try {
            boolean result = FloodgateApi.getInstance().isFloodgatePlayer(player.getUniqueId());
            plugin.getLogger().info("[GeyserForms] isBedrockPlayer(" + player.getName() + ") = " + result);
            return result;
        } catch (Throwable t) {
            plugin.getLogger()
                    .warning("[GeyserForms] isBedrockPlayer check threw for " + player.getName() + ": "
                    + t.getClass().getName() + ": " + t.getMessage());
            return false;
        }
    }

    /** Run on Bukkit's main thread (runs immediately when already on it). */
    private void runSync(Runnable task) {
        // On the main thread the task runs inline, before runSync returns; otherwise it is queued
        // for a later server tick, so callers must not rely on its effects right after the call.
        if (Bukkit.isPrimaryThread()) {
            task.run();
        } else {
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }

    /**
     * Best-effort human-readable item name: uses the item's display name override if set,
     * otherwise falls back to a title-cased version of the material name.
     */
    private String formatItemName(ItemStack item) {
        // The display name is returned unchanged, including any colour codes it carries.
        if (item.hasItemMeta() && item.getItemMeta().hasDisplayName()) {
            return item.getItemMeta().getDisplayName();
        }
        // Example: DIAMOND_SWORD becomes "diamond_sword", splits into "diamond" and "sword", and
        // builds "Diamond Sword " before the trim removes the trailing space; the empty check
        // skips blank pieces from doubled underscores.
        String[] words = item.getType().name().toLowerCase().split("_");
        StringBuilder sb = new StringBuilder();
        for (String word : words) {
            if (!word.isEmpty()) {
                sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1)).append(' ');
            }
        }
        return sb.toString().trim();
    }

    /**
     * Looks up the clicked button's action and runs it back on the main thread.
     * Shared by the main menu, browse and listings forms, whose buttons are just text, so there's no
     * data needed from the response - just which index was clicked.
     */
    private void dispatch(int clickedButtonId, List<Runnable> actions) {
        runSync(() -> {
            // Indices outside the actions list are ignored, so a response that matches no
            // registered button does nothing.
            if (clickedButtonId >= 0 && clickedButtonId < actions.size()) {
                actions.get(clickedButtonId).run();
            }
        });
    }

    // ----- Main menu -----

    public void openMainMenu(Player player) {
        // Pending claims are summed from the web source and, when enabled, the Discord source;
        // either may be absent.
        int pendingClaims = 0;
        if (plugin.getWebManager() != null) pendingClaims += plugin.getWebManager().getPendingItemCount(player);
        if (plugin.getDiscordManager() != null && plugin.getDiscordManager().isDiscordEnabled()) {
            pendingClaims += plugin.getDiscordManager().getPendingItemCount(player);
        }

        List<Runnable> actions = new ArrayList<>();
        SimpleForm.Builder form = SimpleForm.builder()
                .title("Auction House")
                .content("Choose an option:");

        form.button("Browse Auctions");
        actions.add(() -> openBrowseForm(player, 1));

        form.button("My Listings");
        actions.add(() -> openMyListingsForm(player, 1));

        form.button("Settings");
        actions.add(() -> openSettingsForm(player));

        // The claim button appears only when something is pending, which shifts Help from index 3
        // to 4; building actions alongside the buttons keeps the index mapping right in both
        // cases.
        if (pendingClaims > 0) {
            form.button("Claim Items (" + pendingClaims + ")");
            // Runs the claim through the player's own command, so that command's permission checks
            // and output apply.
            actions.add(() -> player.performCommand("ah claim"));
        }

        form.button("Help");
        actions.add(() -> openHelpForm(player));

        // Only valid results reach this handler, so a form the player closes triggers no action.
        form.validResultHandler(response -> dispatch(response.clickedButtonId(), actions));
        FloodgateApi.getInstance().sendForm(player.getUniqueId(), form.build());
    }

    // ----- Browse -----

    public void openBrowseForm(Player player, int page) {
        if (!player.hasPermission("auctionhouse.use")) {
            msg.send(player, msg.getNoPermission());
            return;
        }

        List<Map<String, Object>> auctions = plugin.getBrowseAuctionsList(player);
        // Example: 45 auctions gives ceil(2.25) = 3 pages; an empty list gives 0, which max raises
        // to 1, so the title reads 1/1.
        int totalPages = Math.max(1, (int) Math.ceil(auctions.size() / (double) FORM_PAGE_SIZE));
        // Clamping covers a stale page number, such as page 3 requested after the list has shrunk
        // to two pages.
        if (page < 1) page = 1;
        if (page > totalPages) page = totalPages;
        final int currentPage = page;

        // Example: page 3 of 45 auctions gives start 40 and end min(60, 45) = 45, so five item
        // buttons.
        int start = (currentPage - 1) * FORM_PAGE_SIZE;
        int end = Math.min(start + FORM_PAGE_SIZE, auctions.size());

        List<Runnable> actions = new ArrayList<>();
        SimpleForm.Builder form = SimpleForm.builder()
                .title("Auction House (" + currentPage + "/" + totalPages + ")")
                .content(auctions.isEmpty() ? "No active auctions right now." : "Select an item to purchase:");

        String currency = plugin.getCurrencySymbol();
        for (int i = start; i < end; i++) {
            Map<String, Object> auction = auctions.get(i);
            // Each auction map must hold a String "id", an ItemStack "item", a non-null Double
            // "price" and a String "sellerName"; other types fail at these casts.
            String auctionId = (String) auction.get("id");
            ItemStack item = (ItemStack) auction.get("item");
            double price = (Double) auction.get("price");
            String sellerName = (String) auction.get("sellerName");

            String label = formatItemName(item) + " x" + item.getAmount() + "\n"
                    + plugin.getPriceFormatter().format(price, currency) + " - " + sellerName;
            form.button(label);
            // Only the id is captured; the confirmation re-reads the auction, so a listing sold
            // meanwhile is caught there.
            actions.add(() -> openConfirmPurchaseForm(player, auctionId));
        }

        // Navigation buttons follow the item buttons, so on a middle page the indices are items 0
        // to n-1, then previous, next and back.
        if (currentPage > 1) {
            form.button("<< Previous Page");
            int prevPage = currentPage - 1;
            actions.add(() -> openBrowseForm(player, prevPage));
        }
        if (currentPage < totalPages) {
            form.button("Next Page >>");
            int nextPage = currentPage + 1;
            actions.add(() -> openBrowseForm(player, nextPage));
        }

        form.button("Back to Menu");
        actions.add(() -> openMainMenu(player));

        form.validResultHandler(response -> dispatch(response.clickedButtonId(), actions));
        FloodgateApi.getInstance().sendForm(player.getUniqueId(), form.build());
    }

    private void openConfirmPurchaseForm(Player player, String auctionId) {
        // A null lookup is treated as the auction already being gone, since the id came from a
        // list shown earlier.
        Map<String, Object> auction = plugin.getAuctionInfo(auctionId);
        if (auction == null) {
            msg.send(player, msg.getMessage("buy.already-sold"));
            return;
        }

        String sellerUuid = (String) auction.get("seller");
        // Sellers are compared as UUID strings; a listing with no seller value skips this check.
        if (sellerUuid != null && sellerUuid.equals(player.getUniqueId().toString())) {
            msg.send(player, msg.getMessage("buy.own-listing"));
            return;
        }

        ItemStack item = (ItemStack) auction.get("item");
        double price = (Double) auction.get("price");
        String sellerName = (String) auction.get("sellerName");
        String currency = plugin.getCurrencySymbol();
        // The balance is only displayed; this method does not compare it with the price.
        double balance = plugin.getEconomy().getBalance(player);

        StringBuilder content = new StringBuilder();
        content.append("Item: ").append(formatItemName(item)).append(" x").append(item.getAmount()).append('\n');
        content.append("Seller: ").append(sellerName).append('\n');
        content.append("Price: ").append(plugin.getPriceFormatter().format(price, currency)).append('\n');
        content.append("Your balance: ").append(plugin.getPriceFormatter().format(balance, currency)).append("\n\n");
        content.append("Confirm purchase?");

        ModalForm form = ModalForm.builder()
                .title("Confirm Purchase")
                .content(content.toString())
                .button1("Confirm")
                .button2("Cancel")
                .validResultHandler(response -> {
                    // button1 ("Confirm") reports index 0 and button2 index 1; the value is
                    // computed before the hop to the main thread.
                    boolean confirmed = (response.clickedButtonId() == 0);
                    runSync(() -> {
                        if (confirmed) {
                            plugin.processPurchase(player, auctionId);
                        } else {
                            // Cancelling always returns to page 1, not the page the player came
                            // from.
                            openBrowseForm(player, 1);
                        }
                    });
                })
                .build();

        FloodgateApi.getInstance().sendForm(player.getUniqueId(), form);
    }

    // ----- My listings -----

    public void openMyListingsForm(Player player, int page) {
        // This view is gated by the cancel permission rather than the use permission checked for
        // browsing.
        if (!player.hasPermission("auctionhouse.cancel")) {
            msg.send(player, msg.getNoPermission());
            return;
        }

        List<Map<String, Object>> listings = plugin.getMyListingsList(player);
        // Same page arithmetic and clamping as the browse view, applied to the player's own
        // listings.
        int totalPages = Math.max(1, (int) Math.ceil(listings.size() / (double) FORM_PAGE_SIZE));
        if (page < 1) page = 1;
        if (page > totalPages) page = totalPages;
        final int currentPage = page;

        int start = (currentPage - 1) * FORM_PAGE_SIZE;
        int end = Math.min(start + FORM_PAGE_SIZE, listings.size());

        List<Runnable> actions = new ArrayList<>();
        SimpleForm.Builder form = SimpleForm.builder()
                .title("My Listings (" + currentPage + "/" + totalPages + ")")
                .content(listings.isEmpty() ? "You have no active listings." : "Select a listing to cancel:");

        String currency = plugin.getCurrencySymbol();
        for (int i = start; i < end; i++) {
            Map<String, Object> listing = listings.get(i);
            String auctionId = (String) listing.get("id");
            ItemStack item = (ItemStack) listing.get("item");
            double price = (Double) listing.get("price");

            String label = formatItemName(item) + " x" + item.getAmount() + "\n"
                    + plugin.getPriceFormatter().format(price, currency);
            form.button(label);
            // Ownership is not rechecked in the confirmation; it relies on the id coming from this
            // player's listing list.
            actions.add(() -> openConfirmCancelForm(player, auctionId));
        }

        if (currentPage > 1) {
            form.button("<< Previous Page");
            int prevPage = currentPage - 1;
            actions.add(() -> openMyListingsForm(player, prevPage));
        }
        if (currentPage < totalPages) {
            form.button("Next Page >>");
            int nextPage = currentPage + 1;
            actions.add(() -> openMyListingsForm(player, nextPage));
        }

        form.button("Back to Menu");
        actions.add(() -> openMainMenu(player));

        form.validResultHandler(response -> dispatch(response.clickedButtonId(), actions));
        FloodgateApi.getInstance().sendForm(player.getUniqueId(), form.build());
    }

    private void openConfirmCancelForm(Player player, String auctionId) {
        Map<String, Object> auction = plugin.getAuctionInfo(auctionId);
        if (auction == null) {
            // A missing listing, for example one sold or cancelled since this page was built,
            // reports not-found instead of opening the modal.
            msg.send(player, msg.getMessage("cancel.not-found"));
            return;
        }

        ItemStack item = (ItemStack) auction.get("item");
        double price = (Double) auction.get("price");
        String currency = plugin.getCurrencySymbol();

        StringBuilder content = new StringBuilder();
        content.append("Item: ").append(formatItemName(item)).append(" x").append(item.getAmount()).append('\n');
        content.append("Price: ").append(plugin.getPriceFormatter().format(price, currency)).append("\n\n");
        content.append("Cancel this listing and return the item to your inventory?");

        ModalForm form = ModalForm.builder()
                .title("Confirm Cancellation")
                .content(content.toString())
                .button1("Confirm")
                .button2("Keep Listing")
                .validResultHandler(response -> {
                    // Index 0 is "Confirm"; "Keep Listing" returns to page 1 of the listings.
                    boolean confirmed = (response.clickedButtonId() == 0);
                    runSync(() -> {
                        if (confirmed) {
                            plugin.cancelListingById(player, auctionId);
                        } else {
                            openMyListingsForm(player, 1);
                        }
                    });
                })
                .build();

        FloodgateApi.getInstance().sendForm(player.getUniqueId(), form);
    }

    // ----- Settings -----

    public void openSettingsForm(Player player) {
        NotificationManager nm = plugin.getNotificationManager();
        // Current settings become the toggles' initial states, so saving without changes writes
        // the same values back.
        boolean soldOn = nm.isEnabled(player.getUniqueId(), NotificationManager.NotificationType.ITEM_SOLD);
        boolean claimOn = nm.isEnabled(player.getUniqueId(), NotificationManager.NotificationType.ITEMS_TO_CLAIM);

        CustomForm form = CustomForm.builder()
                .title("Auction House Settings")
                .toggle("Notify me when an item sells", soldOn)
                .toggle("Notify me about items to claim", claimOn)
                .validResultHandler(response -> {
                    // next() returns component values in the order they were added, so these reads
                    // must match the toggle order above; they are read before the main-thread hop
                    // and captured.
                    boolean newSold = response.next();
                    boolean newClaim = response.next();
                    runSync(() -> {
                        nm.setEnabled(player.getUniqueId(), NotificationManager.NotificationType.ITEM_SOLD, newSold);
                        nm.setEnabled(player.getUniqueId(), NotificationManager.NotificationType.ITEMS_TO_CLAIM, newClaim);
                        // The § prefix is the Minecraft colour code, making the confirmation
                        // green.
                        player.sendMessage("§aSettings saved!");
                    });
                })
                .build();

        FloodgateApi.getInstance().sendForm(player.getUniqueId(), form);
    }

    // ----- Help -----

    public void openHelpForm(Player player) {
        // Static text; it is not built from the commands actually registered.
        String content = "/ah - Open the Auction House\n"
                + "/ah sell <price> - List the item in your hand\n"
                + "/ah cancel <id> - Cancel one of your listings\n"
                + "/ah listings - View your listings\n"
                + "/ah expired - Retrieve expired listings\n"
                + "/ah settings - Notification settings";

        ModalForm form = ModalForm.builder()
                .title("Auction House Help")
                .content(content)
                .button1("Back to Menu")
                .button2("Close")
                .validResultHandler(response -> {
                    // Only "Back to Menu" (index 0) schedules work; "Close" needs nothing on the
                    // main thread, so no runSync is made.
                    boolean backToMenu = (response.clickedButtonId() == 0);
                    if (backToMenu) {
                        runSync(() -> openMainMenu(player));
                    }
                    // Otherwise just close.
                })
                .build();

        FloodgateApi.getInstance().sendForm(player.getUniqueId(), form);
    }
}
