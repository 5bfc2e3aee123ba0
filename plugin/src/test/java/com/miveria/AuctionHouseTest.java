/*
 * Tests the plugin end to end through console commands on a started test server. Players join, get
 * items and money, run /ah commands and answer Bedrock forms by button index or toggle values.
 * Each test then checks chat lines, balances, inventory counts, stored files or the remaining
 * listings. listed is the shared helper that gives a stack and lists it, returning the new id.
 * Every test calls start(null) before sending commands; the price-format checks in
 * priceFormatsAndTimeLeft run before it because they need no server.
 */
package com.miveria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miveria.util.PriceFormatter;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** The server's own jobs, run through the console as README shows. */
class AuctionHouseTest extends PluginTestBase {

    /**
     * Gives the stack and lists it in one step. It takes the last entry of listingIds as the new
     * id, so it relies on that list placing the newest listing last.
     */
    private String listed(String seller, String material, int amount, String price) throws Exception {
        run("give " + seller + " " + material + " " + amount, "as " + seller + " ah sell " + price);
        List<String> ids = listingIds();
        return ids.get(ids.size() - 1);
    }

    @Test
    void startMakesFilesAndStopSavesListings() throws Exception {
        // Each file must exist right after startup. auctions.yml counts because onEnable saves
        // even with no listings.
        start(null);
        File data = dir.resolve("plugins/AuctionHouse").toFile();
        for (String file : new String[]{"config.yml", "messages.yml", "auctions.yml", "notification_settings.yml"}) {
            assertTrue(new File(data, file).exists(), file);
        }
        run("join Steve");
        String id = listed("Steve", "DIAMOND", 5, "100");
        // Stopping runs onDisable, so the file read below shows what the shutdown save wrote.
        launcher.stop();
        launcher = null;
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(new File(data, "auctions.yml"));
        // Read back from disk rather than from plugin memory, so this proves the item and price
        // survived the save.
        assertEquals("DIAMOND x5", saved.getItemStack("auctions." + id + ".item").toString());
        assertEquals(100.0, saved.getDouble("auctions." + id + ".price"));
    }

    @Test
    void sellListsTheItemInHand() throws Exception {
        start(null);
        run("join Steve");
        String id = listed("Steve", "DIAMOND", 5, "100");
        // The listing price of 100 is shown as "$100" by the default comma format.
        assertEquals("[AuctionHouse] Listed DIAMOND x5 for $100.", lastChat("Steve"));
        // The hand is cleared only after the listing is stored, so zero diamonds here means the
        // sale went through.
        assertEquals(0, count("Steve", "DIAMOND"));
        assertEquals("Steve", plugin.getAuctionInfo(id).get("sellerName"));
    }

    @Test
    void sellRefusesMissingBadOrNonPositivePriceAndEmptyHand() throws Exception {
        start(null);
        run("join Steve", "give Steve DIAMOND 1");
        run("as Steve ah sell");
        assertEquals("[AuctionHouse] Usage: /ah sell <price>", lastChat("Steve"));
        // "abc" fails to parse and becomes NaN; "0", "-5" and "NaN" fail the greater-than-zero
        // test, so all four get the same reply.
        for (String price : new String[]{"abc", "0", "-5", "NaN"}) {
            run("as Steve ah sell " + price);
            assertEquals("[AuctionHouse] The price must be a number above 0.", lastChat("Steve"));
        }
        // Giving zero AIR leaves the main hand empty, which trips the no-item branch instead of
        // the price check.
        run("give Steve AIR 0", "as Steve ah sell 10");
        assertEquals("[AuctionHouse] Hold the item you want to sell in your hand.", lastChat("Steve"));
        assertTrue(listingIds().isEmpty());
    }

    @Test
    void javaPlayerBrowsesAndBuys() throws Exception {
        start(null);
        run("join Steve", "join Alex", "money Alex 500");
        String id = listed("Steve", "DIAMOND", 5, "100");
        run("as Alex ah");
        List<String> chat = player("Alex").getChat();
        // Browsing prints the item line and then its lore lines, which carry price, seller name
        // and id.
        assertTrue(chat.containsAll(List.of("DIAMOND x5", "Price: $100", "Seller: Steve", "ID: " + id)), chat.toString());

        run("as Alex ah buy " + id);
        assertEquals("[AuctionHouse] Bought DIAMOND x5 for $100.", lastChat("Alex"));
        // Alex starts at 500 and pays 100, leaving 400; Steve is paid 100 on top of 0.
        assertEquals(400.0, balance("Alex"));
        assertEquals(100.0, balance("Steve"));
        assertEquals(5, count("Alex", "DIAMOND"));
        // Steve is online with the sold notice switched on by default, so he is told directly.
        assertEquals("[AuctionHouse] Alex bought your DIAMOND for $100.", lastChat("Steve"));
        assertTrue(listingIds().isEmpty());
    }

    @Test
    void purchaseRefusesShortMoneyOwnListingAndSoldListing() throws Exception {
        start(null);
        run("join Steve", "join Alex", "money Alex 50");
        String id = listed("Steve", "DIAMOND", 5, "100");
        run("as Alex ah buy " + id);
        // Alex has 50 against a price of 100, so the funds check refuses before anything is
        // withdrawn.
        assertEquals("[AuctionHouse] You need $100 to buy this.", lastChat("Alex"));
        run("as Steve ah buy " + id);
        assertEquals("[AuctionHouse] You cannot buy your own listing.", lastChat("Steve"));
        // The money command sets the balance: 100, then 0 after the purchase, then 100 again. The
        // second buy finds the listing gone, which is why Alex ends at 100.
        run("money Alex 100", "as Alex ah buy " + id, "money Alex 100", "as Alex ah buy " + id);
        assertEquals("[AuctionHouse] That listing is no longer available.", lastChat("Alex"));
        assertEquals(100.0, balance("Alex"));
        assertEquals(100.0, balance("Steve"));
    }

    @Test
    void purchaseIntoFullInventoryDropsTheRest() throws Exception {
        start(null);
        run("join Steve", "join Alex", "money Alex 100");
        String id = listed("Steve", "DIAMOND", 64, "1");
        // Thirty-six full stone stacks fill the main inventory, so none of the 64 diamonds fit and
        // all of them drop.
        for (int i = 0; i < 36; i++) {
            player("Alex").getInventory().addItem(new org.bukkit.inventory.ItemStack(org.bukkit.Material.STONE, 64));
        }
        run("as Alex ah buy " + id);
        assertTrue(player("Alex").getChat().contains("[AuctionHouse] Your inventory is full; the rest was dropped at your feet."));
        // One dropped stack of 64 shows that the leftover map held the whole stack.
        assertEquals("[DIAMOND x64]", launcher.getServer().getWorld().getDrops().toString());
    }

    @Test
    void bedrockPlayerBrowsesInPagesAndConfirmsPurchase() throws Exception {
        start(null);
        run("join Steve", "join Bob bedrock", "money Bob 100");
        // Prices run from 1 to 21, so the 21st listing costs 21 and lands alone on page two.
        for (int i = 0; i < 21; i++) listed("Steve", "DIAMOND", 1, String.valueOf(i + 1));
        run("as Bob ah");
        assertEquals("[form] Auction House", player("Bob").getChat().get(0));
        // Button 0 of the main menu opens the browse form at page one.
        run("form Bob 0");
        List<String> page1 = player("Bob").getChat();
        assertTrue(page1.contains("[form] Auction House (1/2)"));
        // Twenty listings fill page one as buttons 0 to 19, so Next Page is button 20 and Back to
        // Menu is 21.
        assertTrue(page1.contains("[form]   20) Next Page >>"));
        assertTrue(page1.contains("[form]   21) Back to Menu"));
        run("form Bob 20");
        assertTrue(player("Bob").getChat().contains("[form]   0) Diamond x1 | $21 - Steve"));
        // The first button opens the listing's details, and the second confirms the purchase.
        run("form Bob 0");
        assertTrue(player("Bob").getChat().contains("[form] Price: $21"));
        run("form Bob 0");
        // Bob starts at 100 and pays 21, leaving 79, and 20 of the 21 listings remain.
        assertEquals(79.0, balance("Bob"));
        assertEquals(1, count("Bob", "DIAMOND"));
        assertEquals(20, listingIds().size());
    }

    @Test
    void ownListingsAndCancel() throws Exception {
        start(null);
        run("join Steve", "join Alex");
        String id = listed("Steve", "DIAMOND", 5, "100");
        run("as Steve ah listings");
        assertTrue(player("Steve").getChat().contains("Cancel with /ah cancel <id>"));
        // Alex aims at Steve's real id and Steve at a made-up one; both get the same not-found
        // reply.
        run("as Alex ah cancel " + id);
        assertEquals("[AuctionHouse] No listing of yours has that id.", lastChat("Alex"));
        run("as Steve ah cancel nope");
        assertEquals("[AuctionHouse] No listing of yours has that id.", lastChat("Steve"));
        run("as Steve ah cancel " + id);
        assertEquals("[AuctionHouse] Listing cancelled; the item is back in your inventory.", lastChat("Steve"));
        assertEquals(5, count("Steve", "DIAMOND"));
        assertTrue(listingIds().isEmpty());
    }

    @Test
    void bedrockListingsConfirmCancel() throws Exception {
        start(null);
        run("join Bob bedrock");
        listed("Bob", "EMERALD", 3, "10");
        run("as Bob ah listings");
        assertTrue(player("Bob").getChat().contains("[form]   0) Emerald x3 | $10"));
        // The first press picks the listing, and the second confirms the cancel, which gives all
        // three emeralds back.
        run("form Bob 0", "form Bob 0");
        assertEquals(3, count("Bob", "EMERALD"));
        assertTrue(listingIds().isEmpty());
    }

    @Test
    void expiredListingsComeBack() throws Exception {
        start(null);
        run("join Steve");
        run("as Steve ah expired");
        assertEquals("[AuctionHouse] You have no expired listings.", lastChat("Steve"));
        String id = listed("Steve", "DIAMOND", 5, "100");
        listed("Steve", "EMERALD", 2, "100");
        // Moves the diamond listing's expiry into the past directly in memory, so it is expired
        // without waiting 48 hours.
        plugin.getAuctionData().set("auctions." + id + ".expiresAt", System.currentTimeMillis() - 1);
        run("as Steve ah");
        // Browsing hides the expired listing because toListing drops anything whose expiresAt is
        // not in the future.
        assertFalse(player("Steve").getChat().contains("DIAMOND x5"));
        run("as Steve ah expired");
        assertEquals("[AuctionHouse] 1 expired listing(s) returned to you.", lastChat("Steve"));
        assertEquals(5, count("Steve", "DIAMOND"));
        // Only the diamond listing was expired, so the emerald one is still listed.
        assertEquals(1, listingIds().size());
    }

    @Test
    void notificationSwitchesAndLoginNotice() throws Exception {
        start(null);
        run("join Steve", "join Alex", "money Alex 500");
        run("as Steve ah settings");
        assertTrue(player("Steve").getChat().containsAll(List.of("Item sold: ON", "Items to claim: ON")));
        run("as Steve ah settings sold");
        assertTrue(player("Steve").getChat().contains("Item sold: OFF"));
        String id = listed("Steve", "DIAMOND", 1, "10");
        run("as Alex ah buy " + id);
        // Steve turned the sold notice off, so Alex's purchase sends him no "bought your" line.
        assertTrue(player("Steve").getChat().stream().noneMatch(line -> line.contains("bought your")));

        String other = listed("Steve", "EMERALD", 1, "10");
        run("join Bob", "as Bob ah settings sold", "give Bob APPLE 1", "as Bob ah sell 1");
        run("quit Bob", "as Alex ah buy " + listingIds().get(listingIds().size() - 1), "join Bob");
        // Bob turned his sold notice off before going offline, and after rejoining his chat is
        // expected to hold nothing.
        assertTrue(player("Bob").getChat().isEmpty());
        run("as Steve ah settings sold", "quit Steve", "as Alex ah buy " + other, "join Steve");
        // Steve switched the notice back on before quitting, so the one sale while he was away is
        // reported on join.
        assertEquals("[AuctionHouse] 1 of your listings sold while you were away.", lastChat("Steve"));
        run("quit Steve", "join Steve");
        // The join handler cleared the counter, so a second rejoin repeats no notice.
        assertFalse(lastChat("Steve").contains("sold while you were away"));
        YamlConfiguration stored = YamlConfiguration.loadConfiguration(
                dir.resolve("plugins/AuctionHouse/notification_settings.yml").toFile());
        // Bob's switch must be written to notification_settings.yml as false, not just kept in
        // memory.
        assertEquals(false, stored.get("players." + player("Bob").getUniqueId() + ".item_sold"));
    }

    @Test
    void bedrockSettingsFormStoresBothSwitches() throws Exception {
        start(null);
        // The two values answer the form's two toggles in order: sold notices off, claim notices
        // on.
        run("join Bob bedrock", "as Bob ah settings", "form Bob false true");
        assertEquals("Settings saved!", lastChat("Bob"));
        run("as Bob ah settings");
        assertTrue(player("Bob").getChat().contains("[form]   [ ] Notify me when an item sells"));
        assertTrue(player("Bob").getChat().contains("[form]   [x] Notify me about items to claim"));
    }

    @Test
    void claimWithNothingWaiting() throws Exception {
        start(null);
        // With no web or Discord deliveries waiting, claim reports nothing to claim.
        run("join Steve", "as Steve ah claim");
        assertEquals("[AuctionHouse] You have nothing to claim.", lastChat("Steve"));
    }

    @Test
    void bedrockHelpFormGoesBackToMenu() throws Exception {
        start(null);
        // Button 3 of the main menu opens the help form.
        run("join Bob bedrock", "as Bob ah", "form Bob 3");
        assertTrue(player("Bob").getChat().contains("[form] /ah sell <price> - List the item in your hand"));
        int before = player("Bob").getChat().size();
        // The size taken before this press marks where new lines start, so index before is the
        // first line after pressing Back.
        run("form Bob 0");
        assertEquals("[form] Auction House", player("Bob").getChat().get(before));
    }

    @Test
    void priceFormatsAndTimeLeft() throws Exception {
        // FULL keeps two decimals, while the comma format drops the trailing zero and writes
        // 1,234.5.
        assertEquals("1234.50", new PriceFormatter("FULL").format(1234.5));
        assertEquals("1,234.5", new PriceFormatter("commas").format(1234.5));
        assertEquals("1.5M", new PriceFormatter("SHORT").format(1_500_000));
        // SHORT only abbreviates from a thousand upward; below that it keeps the decimals.
        assertEquals("999.99", new PriceFormatter("SHORT").format(999.99));
        // An unrecognised name falls back to the comma format, as with "unknown" here.
        assertEquals("1,000", new PriceFormatter("unknown").format(1000));
        Locale serverLocale = Locale.getDefault();
        // Under a German default locale the output must still be "3K", so formatting does not
        // follow the default locale. The finally block restores the locale for the tests that
        // follow.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("3K", new PriceFormatter("SHORT").format(3000));
        } finally {
            Locale.setDefault(serverLocale);
        }
        start(null);
        var msg = plugin.getMessageManager();
        // Two days, three hours and 59 seconds shows only the two largest units.
        assertEquals("2d 3h", msg.formatTimeLeft((2 * 24 + 3) * 3_600_000L + 59_000));
        // 3,720,000 ms is 62 minutes, which is 1h 2m.
        assertEquals("1h 2m", msg.formatTimeLeft(3_720_000));
        // 59,999 ms is shown as 59s, so the remainder is cut off rather than rounded.
        assertEquals("59s", msg.formatTimeLeft(59_999));
        assertEquals("expired", msg.formatTimeLeft(0));
    }

    @Test
    void reloadReadsChangedSettingsAndNeedsAdmin() throws Exception {
        start(null);
        run("join Steve");
        listed("Steve", "DIAMOND", 1, "1500");
        // Steve lacks auctionhouse.admin, so reload is refused before any file is read again.
        run("as Steve ah reload");
        assertEquals("[AuctionHouse] You do not have permission to do that.", lastChat("Steve"));
        File config = dir.resolve("plugins/AuctionHouse/config.yml").toFile();
        // Edits the files on disk while the server runs; only a reload can make the new values
        // take effect.
        Files.writeString(config.toPath(), Files.readString(config.toPath()).replace("price-format: COMMAS", "price-format: SHORT"));
        File messages = dir.resolve("plugins/AuctionHouse/messages.yml").toFile();
        Files.writeString(messages.toPath(), Files.readString(messages.toPath()).replace("&7Price: &a{price}", "&7Costs {price}"));
        // Reload runs from the console, which onCommand allows because reload is checked before
        // the player-only rule.
        run("ah reload", "as Steve ah");
        // A price of 1500 in SHORT format with the currency symbol becomes "$1.5K", inside the
        // rewritten lore line.
        assertTrue(player("Steve").getChat().contains("Costs $1.5K"));
    }
}
