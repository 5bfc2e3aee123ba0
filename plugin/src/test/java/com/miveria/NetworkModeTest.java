/*
 * Exercises the plugin's networked mode, where listings, cross-server purchases, pending payments
 * and web deliveries live in prefixed database tables, and payments and web sessions travel as
 * plugin messages. Each test starts server alpha with a fresh table prefix and swaps in a proxy
 * link that records each message passed to its send in sent. It seeds and inspects rows over its
 * own JDBC connection. Incoming proxy traffic is fed in through receive, which dispatches on the
 * scheduler and waits for it to settle, and the plugin's private timer is driven by reflection
 * through timer. After each test the prefixed tables are dropped.
 */
package com.miveria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectOutputStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stub.bukkit.ProxyLink;

/**
 * Network mode on server "alpha" against the real MariaDB. The test stands in for the proxy's side of
 * the link: it keeps what the server sends and hands in what the proxy would route here.
 */
class NetworkModeTest extends PluginTestBase {
    /**
     * Per-run table prefix so runs sharing one database keep their rows apart: a nanoTime ending
     * in 4123456 leaves 123456 after the modulo, giving t123456 and tables such as
     * t123456_auctions. Math.abs keeps the digits positive when nanoTime is negative.
     */
    private final String prefix = "t" + Math.abs(System.nanoTime() % 1_000_000);
    /**
     * Outgoing plugin messages in send order, each stored as {channel name, payload bytes};
     * lastSent reads only the newest.
     */
    private final List<Object[]> sent = new ArrayList<>();
    private Connection db;

    @BeforeEach
    void startNetworkServer() throws Exception {
        // A separate connection to the database the plugin uses in network mode, used here only to
        // seed rows, count them and drop the tables.
        db = DriverManager.getConnection("jdbc:mysql://localhost:3306/auctionhouse?useSSL=false&allowPublicKeyRetrieval=true",
                "auctionhouse_user", "password");
        // The config names this server alpha, sets the table prefix and turns proxy mode on; start
        // must come first because it creates the launcher whose server receives the link below.
        start("server-name: \"alpha\"\ntable-prefix: \"" + prefix + "\"\nvelocity:\n  enabled: true\n");
        // With this link, outgoing messages are kept here instead of going anywhere; join, quit
        // and close do nothing because the tests only look at what is sent.
        launcher.getServer().setProxyLink(new ProxyLink() {
            @Override
            public void send(Player player, String channel, byte[] message) {
                sent.add(new Object[]{channel, message});
            }

            @Override
            public void join(Player player) {
            }

            @Override
            public void quit(Player player) {
            }

            @Override
            public void close() {
            }
        });
        // Alex starts with 500 so purchase tests can check exact balances, such as 500 - 30 = 470
        // after buying the remote emerald.
        run("join Steve", "join Alex", "money Alex 500");
    }

    @AfterEach
    void dropTables() throws Exception {
        // Drops each table the plugin creates under this run's prefix; IF EXISTS matters because
        // the sell-failure test has already dropped the auctions table.
        try (Statement stmt = db.createStatement()) {
            for (String table : new String[]{"auctions", "cross_server_purchases", "server_activity", "transaction_log", "pending_payments"}) {
                stmt.executeUpdate("DROP TABLE IF EXISTS " + prefix + "_" + table);
            }
        }
        db.close();
    }

    /**
     * Serializes one ItemStack with Bukkit's object stream, the form the tests expect the plugin
     * to read back from item_data columns.
     */
    private static byte[] blob(Material material, int amount) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (BukkitObjectOutputStream out = new BukkitObjectOutputStream(bytes)) {
            out.writeObject(new ItemStack(material, amount));
        }
        return bytes.toByteArray();
    }

    /**
     * Writes a listing row directly, as another server would, and returns its random id.
     * item_amount and the serialized item are always a single item, and seller_server equals
     * server. expiresAt is epoch milliseconds, so a past value makes an already-expired listing.
     */
    private String insertListing(String server, String sellerName, Material material, double price, long expiresAt) throws Exception {
        String id = UUID.randomUUID().toString();
        try (PreparedStatement stmt = db.prepareStatement("INSERT INTO " + prefix + "_auctions (id, server, item_data, item_name,"
                + " item_amount, price, seller_uuid, seller_name, seller_server, listed_at, expires_at) VALUES (?,?,?,?,?,?,?,?,?,?,?)")) {
            stmt.setString(1, id);
            stmt.setString(2, server);
            stmt.setBytes(3, blob(material, 1));
            stmt.setString(4, material.name());
            stmt.setInt(5, 1);
            stmt.setDouble(6, price);
            stmt.setString(7, Server.uuidOf(sellerName).toString());
            stmt.setString(8, sellerName);
            stmt.setString(9, server);
            stmt.setLong(10, System.currentTimeMillis());
            stmt.setLong(11, expiresAt);
            stmt.executeUpdate();
        }
        return id;
    }

    /**
     * Queues a purchase waiting to be delivered to buyer, sold by the fixed seller Remote from
     * web, with a placeholder auction id and purchase time. buyerServer picks where it may be
     * delivered; the tests use ANY, alpha and beta.
     */
    private void queueDelivery(String buyer, String buyerServer, Material material, double price) throws Exception {
        try (PreparedStatement stmt = db.prepareStatement("INSERT INTO " + prefix + "_cross_server_purchases (auction_id, buyer_uuid,"
                + " buyer_name, buyer_server, seller_uuid, seller_name, seller_server, item_data, price, purchase_time)"
                + " VALUES ('x', ?, ?, ?, ?, 'Remote', 'web', ?, ?, 1)")) {
            stmt.setString(1, Server.uuidOf(buyer).toString());
            stmt.setString(2, buyer);
            stmt.setString(3, buyerServer);
            stmt.setString(4, Server.uuidOf("Remote").toString());
            stmt.setBytes(5, blob(material, 1));
            stmt.setDouble(6, price);
            stmt.executeUpdate();
        }
    }

    /**
     * Counts matching rows; where is pasted into the SQL as is, so callers quote string values
     * themselves.
     */
    private int rows(String table, String where) throws Exception {
        try (Statement stmt = db.createStatement(); ResultSet rs = stmt.executeQuery(
                "SELECT COUNT(*) FROM " + prefix + "_" + table + " WHERE " + where)) {
            // COUNT(*) always yields exactly one row, so next() needs no check.
            rs.next();
            return rs.getInt(1);
        }
    }

    /** A plugin message as the proxy hands it to this server. */
    private void receive(String channel, ByteArrayDataOutput message) throws Exception {
        // Plugin messages need a player to arrive through; any online player will do, since the
        // payloads name their own target players, as the web-link test checks.
        Player any = player("Steve");
        // Dispatching on the scheduler's thread matches where the server delivers messages, and
        // waitIdle lets any follow-up tasks the handler schedules finish before the assertions
        // run.
        launcher.getServer().getScheduler().runAndWait(() ->
                launcher.getServer().getMessenger().dispatchIncomingMessage(any, channel, message.toByteArray()));
        launcher.getServer().getScheduler().waitIdle();
    }

    /**
     * Fails unless the newest captured message went to channel, then returns a reader at the start
     * of its payload; throws IndexOutOfBoundsException when nothing was sent.
     */
    private ByteArrayDataInput lastSent(String channel) {
        Object[] last = sent.get(sent.size() - 1);
        assertEquals(channel, last[0]);
        return ByteStreams.newDataInput((byte[]) last[1]);
    }

    /**
     * One timer run with no claim.
     */
    private void timer() throws Exception {
        timer(1, null);
    }

    /** Runs the timer `runs` times, and the player's /ah claim if given, in one tick, so their reads overlap. */
    private void timer(int runs, String claimer) throws Exception {
        // runTimer is private, so it is reached by reflection; reflective failures are rethrown
        // unchecked because the scheduled Runnable cannot throw checked exceptions.
        Method runTimer = AuctionHouse.class.getDeclaredMethod("runTimer");
        runTimer.setAccessible(true);
        launcher.getServer().getScheduler().runAndWait(() -> {
            try {
                for (int i = 0; i < runs; i++) runTimer.invoke(plugin);
                if (claimer != null) player(claimer).performCommand("ah claim");
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        // Waits for any work the runs started, so the assertions see their final effects.
        launcher.getServer().getScheduler().waitIdle();
    }

    @Test
    void listingsLiveInTheNetworkTable() throws Exception {
        // Selling the five held diamonds for 100 must write one row tagged alpha with the full
        // amount.
        run("give Steve DIAMOND 5", "as Steve ah sell 100");
        assertEquals(1, rows("auctions", "server = 'alpha' AND seller_name = 'Steve' AND item_amount = 5"));
        // A listing from beta, valid for another minute, must appear in the same browse view as
        // the local one, together with its id.
        String remote = insertListing("beta", "Remote", Material.EMERALD, 30, System.currentTimeMillis() + 60_000);
        run("as Alex ah");
        assertTrue(player("Alex").getChat().containsAll(List.of("DIAMOND x5", "EMERALD x1", "ID: " + remote)));

        // listingIds reads the plugin's auction data, which also holds the remote listing, so the
        // local listing is the id that isn't remote.
        String own = listingIds().stream().filter(id -> !id.equals(remote)).findFirst().orElseThrow();
        run("as Alex ah buy " + own);
        assertEquals(5, count("Alex", "DIAMOND"));
        // Steve started with no money, so 100 means the whole price reached the seller.
        assertEquals(100.0, launcher.getEconomy().getBalance(player("Steve")));
        assertEquals(0, rows("auctions", "server = 'alpha'"));

        // A cancelled local listing must be deleted from the table and the four apples returned;
        // the test expects the return notice to read as coming from web.
        run("give Steve APPLE 4", "as Steve ah sell 9");
        String apple = listingIds().stream().filter(id -> !id.equals(remote)).findFirst().orElseThrow();
        run("as Steve ah cancel " + apple);
        assertEquals(0, rows("auctions", "server = 'alpha'"));
        assertEquals(4, count("Steve", "APPLE"));
        assertTrue(player("Steve").getChat().contains("[AuctionHouse] A cancelled listing came back to you (from web)."));
    }

    @Test
    void sellKeepsTheItemWhenTheTableFails() throws Exception {
        // With the auctions table gone the insert fails; the seller must see the database error
        // and still hold all five diamonds.
        try (Statement stmt = db.createStatement()) {
            stmt.executeUpdate("DROP TABLE " + prefix + "_auctions");
        }
        run("give Steve DIAMOND 5", "as Steve ah sell 100");
        assertEquals("[AuctionHouse] A database error occurred. Please try again later.", lastChat("Steve"));
        assertEquals(5, count("Steve", "DIAMOND"));
    }

    @Test
    void crossServerPurchasePaysThroughTheProxyOrRefunds() throws Exception {
        // Buying a listing on beta charges Alex at once, hands over the emerald and deletes the
        // row, then asks the proxy to pay the seller.
        String remote = insertListing("beta", "Remote", Material.EMERALD, 30, System.currentTimeMillis() + 60_000);
        run("as Alex ah buy " + remote);
        assertEquals(470.0, launcher.getEconomy().getBalance(player("Alex")));
        assertEquals(1, count("Alex", "EMERALD"));
        assertEquals(0, rows("auctions", "id = '" + remote + "'"));
        // PAYMENT_REQUEST fields in order: action, buyer UUID, seller UUID, amount, an item field,
        // the sending server and the seller's server.
        ByteArrayDataInput request = lastSent("auctionhouse:payment");
        assertEquals("PAYMENT_REQUEST", request.readUTF());
        assertEquals(player("Alex").getUniqueId().toString(), request.readUTF());
        assertEquals(Server.uuidOf("Remote").toString(), request.readUTF());
        assertEquals(30.0, request.readDouble());
        // This position holds the item text, shown in the incoming request below as DIAMOND; its
        // value isn't checked here.
        request.readUTF();
        assertEquals("alpha", request.readUTF());
        assertEquals("beta", request.readUTF());

        // A failed response addressed back to alpha, carrying the same buyer, seller and amount
        // plus the reason.
        ByteArrayDataOutput failed = ByteStreams.newDataOutput();
        failed.writeUTF("PAYMENT_RESPONSE");
        failed.writeUTF(player("Alex").getUniqueId().toString());
        failed.writeUTF(Server.uuidOf("Remote").toString());
        failed.writeDouble(30.0);
        failed.writeBoolean(false);
        failed.writeUTF("seller server down");
        failed.writeUTF("alpha");
        receive("auctionhouse:payresponse", failed);
        // The failure refunds the 30, taking 470 back to 500, and the reason is shown to the
        // buyer.
        assertEquals(500.0, launcher.getEconomy().getBalance(player("Alex")));
        assertTrue(player("Alex").getChat().contains("[AuctionHouse] The payment to the seller failed: seller server down"));
        // The same failure arriving again must not refund twice, so the balance stays at 500.
        receive("auctionhouse:payresponse", failed);
        assertEquals(500.0, launcher.getEconomy().getBalance(player("Alex")));

        // The same payment is addressed first to gamma, then to alpha; only the copy for alpha may
        // pay, so Steve ends at 12.5 rather than 25.
        for (String target : new String[]{"gamma", "alpha"}) {
            ByteArrayDataOutput pay = ByteStreams.newDataOutput();
            pay.writeUTF("PAYMENT_REQUEST");
            pay.writeUTF(Server.uuidOf("Remote").toString());
            pay.writeUTF(player("Steve").getUniqueId().toString());
            pay.writeDouble(12.5);
            pay.writeUTF("DIAMOND");
            pay.writeUTF("beta");
            pay.writeUTF(target);
            receive("auctionhouse:payment", pay);
        }
        assertEquals(12.5, launcher.getEconomy().getBalance(player("Steve")));
        // The confirmation goes out on the response channel with success true, addressed to beta,
        // the server that sent the request.
        ByteArrayDataInput response = lastSent("auctionhouse:payresponse");
        assertEquals("PAYMENT_RESPONSE", response.readUTF());
        response.readUTF();
        response.readUTF();
        assertEquals(12.5, response.readDouble());
        assertTrue(response.readBoolean());
        response.readUTF();
        assertEquals("beta", response.readUTF());
    }

    @Test
    void crossServerPurchaseIntoFullInventoryDropsTheItem() throws Exception {
        // 36 full stacks of stone fill every storage slot, so the bought emerald has to be dropped
        // in the world; the buyer is still charged 30.
        for (int i = 0; i < 36; i++) player("Alex").getInventory().addItem(new ItemStack(Material.STONE, 64));
        run("as Alex ah buy " + insertListing("beta", "Remote", Material.EMERALD, 30, System.currentTimeMillis() + 60_000));
        assertEquals(470.0, launcher.getEconomy().getBalance(player("Alex")));
        assertEquals("[EMERALD x1]", launcher.getServer().getWorld().getDrops().toString());
    }

    @Test
    void webDeliveriesOnJoinByClaimAndByTimer() throws Exception {
        // Three deliveries for Bob, one each for any server, alpha and beta. After he joins alpha
        // the first two are announced and end up in his inventory, while the beta one stays
        // queued.
        queueDelivery("Bob", "ANY", Material.DIAMOND, 10);
        queueDelivery("Bob", "alpha", Material.APPLE, 0);
        queueDelivery("Bob", "beta", Material.BREAD, 10);
        run("join Bob");
        assertTrue(player("Bob").getChat().contains("[AuctionHouse] You have 2 item(s) to claim: /ah claim"));
        assertEquals(1, count("Bob", "DIAMOND"));
        assertEquals(1, count("Bob", "APPLE"));
        assertEquals(0, count("Bob", "BREAD"));

        // An explicit claim hands over the waiting emerald, and a second claim finds nothing.
        queueDelivery("Steve", "ANY", Material.EMERALD, 10);
        run("as Steve ah claim");
        assertEquals(1, count("Steve", "EMERALD"));
        run("as Steve ah claim");
        assertEquals("[AuctionHouse] You have nothing to claim.", lastChat("Steve"));

        // Work for the timer: a delivery to online Alex, a listing of Steve's that expired a
        // millisecond ago, and a pending web payment of 42.5 to Steve.
        queueDelivery("Alex", "ANY", Material.BREAD, 5);
        insertListing("alpha", "Steve", Material.OAK_LOG, 5, System.currentTimeMillis() - 1);
        try (Statement stmt = db.createStatement()) {
            stmt.executeUpdate("INSERT INTO " + prefix + "_pending_payments (player_uuid, player_name, amount, from_server,"
                    + " payment_time) VALUES ('" + player("Steve").getUniqueId() + "', 'Steve', 42.5, 'web', 1)");
        }
        // Two runs in a row must still deliver each item and payment once: one bread, one log,
        // 42.5, and no undelivered payment row left.
        timer();
        timer();
        assertEquals(1, count("Alex", "BREAD"));
        assertEquals(1, count("Steve", "OAK_LOG"));
        assertEquals(42.5, launcher.getEconomy().getBalance(player("Steve")));
        assertEquals(0, rows("pending_payments", "delivered = FALSE"));
    }

    @Test
    void overlappingRunsDeliverAndPayOnce() throws Exception {
        // Two timer runs and Alex's claim in one tick race for the same delivery and payment; each
        // must happen only once.
        queueDelivery("Alex", "ANY", Material.BREAD, 5);
        try (Statement stmt = db.createStatement()) {
            stmt.executeUpdate("INSERT INTO " + prefix + "_pending_payments (player_uuid, player_name, amount, from_server,"
                    + " payment_time) VALUES ('" + player("Steve").getUniqueId() + "', 'Steve', 42.5, 'web', 1)");
        }
        timer(2, "Alex");
        assertEquals(1, count("Alex", "BREAD"));
        assertEquals(42.5, launcher.getEconomy().getBalance(player("Steve")));
    }

    @Test
    void bedrockMenuOffersTheWaitingClaims() throws Exception {
        // The extra join argument gives Bob form menus, echoed in chat as [form] lines. The claim
        // entry counts 1, the delivery queued after joining, and choosing entry 3 claims the
        // apple.
        queueDelivery("Bob", "ANY", Material.DIAMOND, 10);
        run("join Bob bedrock");
        queueDelivery("Bob", "ANY", Material.APPLE, 10);
        run("as Bob ah");
        assertTrue(player("Bob").getChat().contains("[form]   3) Claim Items (1)"));
        run("form Bob 3");
        assertEquals(1, count("Bob", "APPLE"));
    }

    @Test
    void webLinkFromTheProxyIsShownWithClickAndCopy() throws Exception {
        // /ah web asks the proxy for a session, sending action, player UUID, name and this server.
        run("as Steve ah web");
        ByteArrayDataInput request = lastSent("auctionhouse:websession");
        assertEquals("REQUEST_SESSION", request.readUTF());
        assertEquals(player("Steve").getUniqueId().toString(), request.readUTF());
        assertEquals("Steve", request.readUTF());
        assertEquals("alpha", request.readUTF());

        // The proxy's answer for Steve, addressed to alpha, must turn into a clickable link to the
        // returned address.
        ByteArrayDataOutput response = ByteStreams.newDataOutput();
        response.writeUTF("SESSION_RESPONSE");
        response.writeUTF(player("Steve").getUniqueId().toString());
        response.writeUTF("http://localhost:8080/session/abc");
        response.writeUTF("alpha");
        receive("auctionhouse:websession", response);
        assertTrue(player("Steve").getChat().contains("Click here: http://localhost:8080/session/abc (open_url: http://localhost:8080/session/abc)"));

        // A SESSION_URL message names Alex, the address and a trailing int. It must reach Alex as
        // a copyable link even though it arrives through Steve, and Steve must see nothing of it.
        ByteArrayDataOutput vah = ByteStreams.newDataOutput();
        vah.writeUTF("SESSION_URL");
        vah.writeUTF(player("Alex").getUniqueId().toString());
        vah.writeUTF("http://localhost:8080/session/xyz");
        vah.writeInt(30);
        receive("auctionhouse:websession", vah);
        assertTrue(player("Alex").getChat().contains("Or copy: [Copy URL] (copy_to_clipboard: http://localhost:8080/session/xyz)"));
        assertFalse(player("Steve").getChat().stream().anyMatch(line -> line.contains("xyz")));
    }
}
