/*
 * Runs the auction-house proxy plugin inside a stub.velocity Proxy with two backends, a and b, and
 * checks three things against a MySQL database on localhost: plugin-message routing, the /vah
 * command and the built-in web server. Before each test, a config with a per-run table prefix and
 * a free web port is written, and the proxy is started. Steve then joins a and Alex joins b, and
 * every message the proxy sends to a backend is kept in toA or toB. Tests drive the plugin in
 * three ways: fromA, HTTP calls carrying a bearer token obtained over the websession channel, and
 * auction rows inserted straight into the database. After each test the proxy gets its shutdown
 * event and the prefixed tables are dropped.
 */
package com.miveria.velocity;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.velocity.Backend;
import stub.velocity.Proxy;
import stub.velocity.ProxyPlayer;

/** The proxy plugin in the Velocity stand-in, with two backends whose plugin messages the test keeps. */
class VelocityAuctionHouseProxyTest {
    /**
     * JUnit gives each test a new directory; the plugin's data folder is created under it by
     * startProxy.
     */
    @TempDir
    Path root;
    /**
     * Keeps this run's tables apart from any other run on the same database, and lets stop drop
     * exactly them; a nanoTime of 123456789 gives 456789 and so the prefix "v456789". Math.abs
     * covers a negative nanoTime.
     */
    private final String prefix = "v" + Math.abs(System.nanoTime() % 1_000_000);
    private final HttpClient http = HttpClient.newHttpClient();
    /**
     * Each entry is {player, channel, data} as the backend callback received it; last reads index
     * 1 as the channel name and index 2 as the raw bytes.
     */
    private final List<Object[]> toA = new ArrayList<>();
    private final List<Object[]> toB = new ArrayList<>();
    private Proxy proxy;
    private Backend a;
    private ProxyPlayer steve;
    private int port;
    private Connection db;

    /**
     * Both YAML files are written before loadPlugin, so the plugin reads these values rather than
     * its defaults, which startMakesConfigTablesChannelsWebServerAndCommand shows it writes when
     * no file exists. sessionMinutes goes into session-duration; vahCommandsAndSuggestions reads
     * the same 30 back from SESSION_URL.
     */
    private Proxy startProxy(Path dir, int webPort, int sessionMinutes) throws Exception {
        Path data = dir.resolve("plugins/auctionhouse");
        Files.createDirectories(data);
        Files.writeString(data.resolve("velocity-config.yml"), "table-prefix: \"" + prefix + "\"\nweb-enabled: true\n"
                + "database:\n  host: \"localhost\"\n  port: 3306\n  name: \"auctionhouse\"\n  username: \"auctionhouse_user\"\n  password: \"password\"\n");
        Files.writeString(data.resolve("web-config.yml"), "port: " + webPort + "\nsession-duration: " + sessionMinutes + "\n");
        Proxy started = new Proxy();
        started.loadPlugin(getClass().getClassLoader(), dir);
        started.fire(new ProxyInitializeEvent());
        return started;
    }

    /**
     * Binding port 0 lets the system pick an unused port; the socket is closed before returning,
     * so the web server can bind it next.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @BeforeEach
    void start() throws Exception {
        // The port is needed before the proxy starts, because it is written into web-config.yml.
        port = freePort();
        proxy = startProxy(root, port, 30);
        // The returned backend is kept in a because fromA names it as the sender; b is only needed
        // for routing, so it stays local.
        a = proxy.addBackend("a", (player, channel, data) -> toA.add(new Object[]{player, channel, data}));
        Backend b = proxy.addBackend("b", (player, channel, data) -> toB.add(new Object[]{player, channel, data}));
        steve = proxy.join(a, UUID.randomUUID(), "Steve");
        proxy.join(b, UUID.randomUUID(), "Alex");
        // A separate JDBC connection that the test uses for its own inserts and counts, outside
        // the plugin.
        db = DriverManager.getConnection("jdbc:mysql://localhost:3306/auctionhouse?useSSL=false&allowPublicKeyRetrieval=true",
                "auctionhouse_user", "password");
    }

    @AfterEach
    void stop() throws Exception {
        // IF EXISTS in the loop below lets this drop all five tables even when a test never caused
        // one to be made.
        proxy.fire(new ProxyShutdownEvent());
        try (Statement stmt = db.createStatement()) {
            for (String table : new String[]{"auctions", "cross_server_purchases", "server_activity", "transaction_log", "pending_payments"}) {
                stmt.executeUpdate("DROP TABLE IF EXISTS " + prefix + "_" + table);
            }
        }
        db.close();
    }

    /**
     * Plays a message that backend a sends to the proxy on Steve's behalf.
     */
    private void fromA(String channel, ByteArrayDataOutput message) {
        proxy.onBackendMessage(a, steve.getUniqueId(), channel, message.toByteArray());
    }

    private static ByteArrayDataInput last(List<Object[]> sent, String channel) {
        // Reads the newest entry; an empty list makes get(-1) throw IndexOutOfBoundsException,
        // failing the test.
        Object[] message = sent.get(sent.size() - 1);
        assertEquals(channel, message[1]);
        return ByteStreams.newDataInput((byte[]) message[2]);
    }

    /**
     * Asks the proxy for a web session over the websession channel, naming server "a", and returns
     * the token. For example, a URL ending in /session/abc123 yields "abc123".
     */
    private String session(String playerUuid, String name) {
        ByteArrayDataOutput request = ByteStreams.newDataOutput();
        request.writeUTF("REQUEST_SESSION");
        request.writeUTF(playerUuid);
        request.writeUTF(name);
        request.writeUTF("a");
        fromA("auctionhouse:websession", request);
        ByteArrayDataInput response = last(toA, "auctionhouse:websession");
        assertEquals("SESSION_RESPONSE", response.readUTF());
        assertEquals(playerUuid, response.readUTF());
        String url = response.readUTF();
        assertTrue(url.startsWith("http://localhost:" + port + "/session/"), url);
        // Everything after the last slash of the session URL is taken as the token.
        return url.substring(url.lastIndexOf('/') + 1);
    }

    private HttpResponse<String> call(String method, String path, String session, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // Leaving out the header is how tests get a 401 for a call with no session.
        if (session != null) request.header("Authorization", "Bearer " + session);
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** POSTs the auction id on another thread, for a request that waits on a row another connection holds. */
    private CompletableFuture<HttpResponse<String>> callMeanwhile(String path, String session, String auctionId) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return call("POST", path, session, "{\"auctionId\":\"" + auctionId + "\"}");
            } catch (Exception e) {
                // The checked exception is wrapped so the lambda fits Supplier; get() on the
                // future then throws ExecutionException.
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Inserts an active listing on server a: 2 DIAMOND at price 75, expiring 60 seconds from now.
     * The tests' price = 75 and amount = 75 checks rely on this price. item_data is arbitrary
     * bytes, and the id is a new random UUID.
     */
    private String insertListing(String sellerUuid, String sellerName) throws Exception {
        String id = UUID.randomUUID().toString();
        try (PreparedStatement stmt = db.prepareStatement("INSERT INTO " + prefix + "_auctions (id, server, item_data, item_name,"
                + " item_amount, price, seller_uuid, seller_name, seller_server, listed_at, expires_at) VALUES (?,'a',?,'DIAMOND',2,75,?,?,'a',?,?)")) {
            stmt.setString(1, id);
            stmt.setBytes(2, "serialized item bytes".getBytes());
            stmt.setString(3, sellerUuid);
            stmt.setString(4, sellerName);
            stmt.setLong(5, System.currentTimeMillis());
            stmt.setLong(6, System.currentTimeMillis() + 60_000);
            stmt.executeUpdate();
        }
        return id;
    }

    private int rows(String table, String where) throws Exception {
        try (Statement stmt = db.createStatement(); ResultSet rs = stmt.executeQuery(
                "SELECT COUNT(*) FROM " + prefix + "_" + table + " WHERE " + where)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    void startMakesConfigTablesChannelsWebServerAndCommand() throws Exception {
        assertTrue(Files.exists(root.resolve("plugins/auctionhouse/velocity-config.yml")));
        // Zero rows, not an SQL error, shows the plugin created the prefixed tables at startup.
        assertEquals(0, rows("auctions", "1 = 1"));
        assertEquals(0, rows("pending_payments", "1 = 1"));
        assertTrue(proxy.getChannelRegistrar().isRegistered("auctionhouse:payment"));
        assertTrue(proxy.getChannelRegistrar().isRegistered("auctionhouse:websession"));
        assertNotNull(proxy.getCommandManager().getCommand("vah"));
        assertEquals(200, call("GET", "/", null, null).statusCode());
        proxy.fire(new ProxyShutdownEvent());
        // After shutdown nothing listens on the port, so the HTTP client fails to connect.
        assertThrows(IOException.class, () -> call("GET", "/", null, null));
        // proxy is reassigned, so stop shuts down this second instance, not the first.
        proxy = new Proxy();
        proxy.loadPlugin(getClass().getClassLoader(), root.resolve("fresh"));
        proxy.fire(new ProxyInitializeEvent());
        // With no config file written, the plugin writes its default, which holds the placeholder
        // password; without a working database it registers no vah command.
        assertTrue(Files.readString(root.resolve("fresh/plugins/auctionhouse/velocity-config.yml")).contains("change_this_password"));
        assertNull(proxy.getCommandManager().getCommand("vah"));
    }

    @Test
    void paymentRequestAndResponseGoToTheNamedServer() {
        ByteArrayDataOutput request = ByteStreams.newDataOutput();
        request.writeUTF("PAYMENT_REQUEST");
        request.writeUTF(steve.getUniqueId().toString());
        request.writeUTF(UUID.randomUUID().toString());
        request.writeDouble(30);
        request.writeUTF("EMERALD");
        request.writeUTF("a");
        request.writeUTF("b");
        fromA("auctionhouse:payment", request);
        // The request's last field names server "b", so it reaches b unchanged.
        assertArrayEquals(request.toByteArray(), (byte[]) toB.get(0)[2]);

        ByteArrayDataOutput response = ByteStreams.newDataOutput();
        response.writeUTF("PAYMENT_RESPONSE");
        response.writeUTF(steve.getUniqueId().toString());
        response.writeUTF(UUID.randomUUID().toString());
        response.writeDouble(30);
        response.writeBoolean(true);
        response.writeUTF("ok");
        response.writeUTF("a");
        // For a response, the last field "a" picks the target backend, and the channel stays
        // payresponse.
        fromA("auctionhouse:payresponse", response);
        assertEquals("auctionhouse:payresponse", toA.get(0)[1]);
        assertArrayEquals(response.toByteArray(), (byte[]) toA.get(0)[2]);

        ByteArrayDataOutput nowhere = ByteStreams.newDataOutput();
        nowhere.writeUTF("PAYMENT_REQUEST");
        nowhere.writeUTF(steve.getUniqueId().toString());
        nowhere.writeUTF(UUID.randomUUID().toString());
        nowhere.writeDouble(1);
        nowhere.writeUTF("EMERALD");
        nowhere.writeUTF("a");
        nowhere.writeUTF("gamma");
        fromA("auctionhouse:payment", nowhere);
        // A target server that does not exist ("gamma") gets nothing forwarded; both counts stay
        // where they were.
        assertEquals(1, toB.size());
        assertEquals(1, toA.size());

        // The same payment bytes, but coming from a player connection instead of a backend.
        PluginMessageEvent fromPlayer = new PluginMessageEvent(steve, steve.getCurrentServer().orElseThrow(),
                MinecraftChannelIdentifier.from("auctionhouse:payment"), request.toByteArray());
        proxy.fire(fromPlayer);
        // The proxy denies the event so it is not passed on, and nothing new reaches b.
        assertFalse(fromPlayer.getResult().isAllowed());
        assertEquals(1, toB.size());
    }

    @Test
    void webSessionRequestIsAnsweredWithTheLink() throws Exception {
        String session = session(steve.getUniqueId().toString(), "Steve");
        HttpResponse<String> page = call("GET", "/session/" + session, null, null);
        assertEquals(200, page.statusCode());
        // The session page served to the token shows the player name given in REQUEST_SESSION.
        assertTrue(page.body().contains("Steve"));
    }

    @Test
    void vahCommandsAndSuggestions() throws Exception {
        insertListing(steve.getUniqueId().toString(), "Steve");
        proxy.runCommand(steve, "vah");
        ByteArrayDataInput url = last(toA, "auctionhouse:websession");
        assertEquals("SESSION_URL", url.readUTF());
        assertEquals(steve.getUniqueId().toString(), url.readUTF());
        assertTrue(url.readUTF().contains("/session/"));
        // The trailing int is the session duration, 30 here from startProxy.
        assertEquals(30, url.readInt());
        proxy.runCommand(steve, "vah status");
        assertTrue(steve.getChat().get(0).contains("Web Interface: ENABLED"));
        assertTrue(steve.getChat().get(0).contains("Active Auctions: 1"));
        // Two connected servers are backends a and b; one active auction is the row inserted
        // above.
        assertTrue(steve.getChat().get(0).contains("Connected Servers: 2"));
        // Upper-case HELP still gives the help text, so subcommands match without regard to case.
        proxy.runCommand(steve, "vah HELP");
        assertTrue(steve.getChat().get(1).contains("/vah status - Show system status"));
        proxy.runCommand(steve, "vah what");
        assertEquals("Unknown command. Use /vah help", steve.getChat().get(2));
        // A partial word filters the suggestions by prefix; a bare vah gives all three in this
        // order, and text after a full subcommand gives none.
        assertEquals(List.of("session", "status"), proxy.suggest(steve, "vah s"));
        assertEquals(List.of("session", "status", "help"), proxy.suggest(steve, "vah"));
        assertEquals(List.of(), proxy.suggest(steve, "vah status x"));
    }

    @Test
    void webPurchaseQueuesItemAndPayment() throws Exception {
        // A fresh UUID, not the Alex joined on b, so the buyer is a player the proxy has no
        // connection for.
        String alex = UUID.randomUUID().toString();
        String session = session(alex, "Alex");
        String id = insertListing(steve.getUniqueId().toString(), "Steve");
        assertTrue(call("GET", "/api/auctions", null, null).body().contains(id));
        // The checks below cover: wrong method gives 405, no token or an unknown one gives 401,
        // and a body without auctionId gives 400.
        assertEquals(405, call("GET", "/api/purchase", session, null).statusCode());
        assertEquals(401, call("POST", "/api/purchase", null, "{\"auctionId\":\"" + id + "\"}").statusCode());
        assertEquals(401, call("POST", "/api/purchase", "bogus", "{\"auctionId\":\"" + id + "\"}").statusCode());
        assertEquals(400, call("POST", "/api/purchase", session, "{}").statusCode());

        HttpResponse<String> bought = call("POST", "/api/purchase", session, "{\"auctionId\":\"" + id + "\"}");
        assertEquals(200, bought.statusCode());
        // A purchase removes the listing, queues the item for the buyer with buyer_server ANY at
        // price 75, and queues 75 to the seller Steve.
        assertEquals(0, rows("auctions", "id = '" + id + "'"));
        assertEquals(1, rows("cross_server_purchases", "buyer_uuid = '" + alex + "' AND buyer_server = 'ANY' AND price = 75"));
        assertEquals(1, rows("pending_payments", "player_uuid = '" + steve.getUniqueId() + "' AND amount = 75"));
        // Buying the same id again fails with 400, since the row is gone.
        assertEquals(400, call("POST", "/api/purchase", session, "{\"auctionId\":\"" + id + "\"}").statusCode());
    }

    @Test
    void ownItemRefusedAndListingsStayCurrentAfterwards() throws Exception {
        String session = session(steve.getUniqueId().toString(), "Steve");
        assertEquals(401, call("GET", "/api/mylistings", null, null).statusCode());
        String id = insertListing(steve.getUniqueId().toString(), "Steve");
        // Steve buying his own listing is refused with 400, and the row stays.
        assertEquals(400, call("POST", "/api/purchase", session, "{\"auctionId\":\"" + id + "\"}").statusCode());
        assertEquals(1, rows("auctions", "id = '" + id + "'"));
        // This earlier call must not fix the result: a listing inserted afterward must show up in
        // the next call.
        call("GET", "/api/mylistings", session, null);
        String later = insertListing(steve.getUniqueId().toString(), "Steve");
        assertTrue(call("GET", "/api/mylistings", session, null).body().contains(later));
    }

    @Test
    void webCancelQueuesTheReturn() throws Exception {
        String session = session(steve.getUniqueId().toString(), "Steve");
        String id = insertListing(steve.getUniqueId().toString(), "Steve");
        String other = insertListing(UUID.randomUUID().toString(), "Alex");
        // Cancelling another seller's listing reports failure in the body; the checks below show
        // that listing's row stays.
        assertTrue(call("POST", "/api/cancel", session, "{\"auctionId\":\"" + other + "\"}").body().contains("\"success\":false"));
        assertTrue(call("POST", "/api/cancel", session, "{\"auctionId\":\"" + id + "\"}").body().contains("\"success\":true"));
        assertEquals(0, rows("auctions", "id = '" + id + "'"));
        // A cancel queues the item back as a price-0 purchase with buyer_server ANY.
        assertEquals(1, rows("cross_server_purchases", "auction_id = '" + id + "' AND buyer_server = 'ANY' AND price = 0"));
        assertEquals(1, rows("auctions", "id = '" + other + "'"));

        String bought = insertListing(steve.getUniqueId().toString(), "Steve");
        try (Connection buyer = DriverManager.getConnection("jdbc:mysql://localhost:3306/auctionhouse?useSSL=false&allowPublicKeyRetrieval=true",
                "auctionhouse_user", "password")) {
            buyer.setAutoCommit(false);
            // This connection deletes the row inside an open transaction, holding a lock on it.
            buyer.createStatement().executeUpdate("DELETE FROM " + prefix + "_auctions WHERE id = '" + bought + "'");
            CompletableFuture<HttpResponse<String>> cancel = callMeanwhile("/api/cancel", session, bought);
            // The pause gives the cancel request time to reach the locked row and wait there
            // before the delete commits.
            Thread.sleep(500);
            buyer.commit();
            // After the commit the cancel finds no row, so it fails and queues no return.
            assertTrue(cancel.get().body().contains("\"success\":false"));
        }
        assertEquals(0, rows("cross_server_purchases", "auction_id = '" + bought + "'"));
    }

    @Test
    void secondPurchaseOfTheSameListingWhileTheFirstRunsIsRefused() throws Exception {
        String session = session(UUID.randomUUID().toString(), "Alex");
        String id = insertListing(steve.getUniqueId().toString(), "Steve");
        try (Connection lock = DriverManager.getConnection("jdbc:mysql://localhost:3306/auctionhouse?useSSL=false&allowPublicKeyRetrieval=true",
                "auctionhouse_user", "password")) {
            lock.setAutoCommit(false);
            // FOR UPDATE in an open transaction holds the row, so the first purchase blocks on it.
            lock.createStatement().executeQuery("SELECT * FROM " + prefix + "_auctions WHERE id = '" + id + "' FOR UPDATE").close();
            CompletableFuture<HttpResponse<String>> first = callMeanwhile("/api/purchase", session, id);
            Thread.sleep(500);
            HttpResponse<String> second = call("POST", "/api/purchase", session, "{\"auctionId\":\"" + id + "\"}");
            // A second purchase of the same id while the first still waits is refused at once with
            // 409, not blocked.
            assertEquals(409, second.statusCode());
            lock.commit();
            // Once the lock is released, the first purchase completes normally.
            assertEquals(200, first.get().statusCode());
        }
    }

    @Test
    void expiredSessionIsRefused() throws Exception {
        proxy.fire(new ProxyShutdownEvent());
        port = freePort();
        // Restarts in another directory with session duration 0 on a new port, using the same
        // table prefix, so stop still drops these tables.
        proxy = startProxy(root.resolve("short"), port, 0);
        a = proxy.addBackend("a", (player, channel, data) -> toA.add(new Object[]{player, channel, data}));
        // Only backend a is re-added; Steve rejoins with the same UUID so session() still finds
        // him.
        steve = proxy.join(a, steve.getUniqueId(), "Steve");
        String session = session(steve.getUniqueId().toString(), "Steve");
        // The short sleep makes sure some time has passed beyond the zero-length session.
        Thread.sleep(5);
        assertEquals(401, call("GET", "/session/" + session, null, null).statusCode());
        // An expired token is refused both for the session page and for the API.
        assertEquals(401, call("GET", "/api/mylistings", session, null).statusCode());
    }
}
