/*
 * Runs a small HTTP server on the proxy. Through a random, time-limited link, a player can browse
 * live auction listings, buy one, or cancel their own listing from a browser. The constructor
 * reads a table prefix and the web settings from two YAML-style files. start() binds the server,
 * registers one handler per path and schedules a sweep of expired sessions each minute.
 * generateSession() issues the token that the session page embeds, and the JSON endpoints read it
 * back from a Bearer header and check it with validateSession(). Purchases and cancels run as JDBC
 * transactions on one shared connection, moving an auctions row into the delivery, payment and log
 * tables.
 */
package com.miveria.velocity;

import com.miveria.libs.json.JSONArray;
import com.miveria.libs.json.JSONObject;
import com.miveria.libs.json.parser.JSONParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Keeps the parsed web settings, the live sessions and the purchase guard in instance fields, so
 * one instance must be constructed and then started. Its handler threads, the scheduler thread and
 * callers of generateSession() all touch the same maps and the same JDBC connection.
 */
public class VelocityWebManager {

    /**
     * Supplies the logger, the JDBC connection and the data directory holding both config files.
     */
    private final VelocityAuctionHouse plugin;
    private final Logger logger;
    private HttpServer server;
    /**
     * A single connection taken once in the constructor and used by every query. processPurchase
     * and cancelListing switch its auto-commit mode, so they are the only methods that open
     * transactions on it.
     */
    private Connection database;

    /**
     * Maps each session token to its owner and expiry. It is a concurrent map because the four
     * request threads read and remove entries while the scheduler thread sweeps them and callers
     * of generateSession() add them.
     */
    private final Map<String, SessionData> activeSessions = new ConcurrentHashMap<>();
    /**
     * A single thread that runs cleanupExpiredSessions once a minute after start(). stop() shuts
     * it down, and it is not recreated afterwards.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Placed in front of every table name with an underscore, so the default "ah" targets
     * ah_auctions, ah_cross_server_purchases, ah_pending_payments and ah_transaction_log.
     */
    private String tablePrefix;

    /**
     * Holds the auction ids whose purchase request is being processed right now. A successful
     * add() claims an id for one request, and the purchase handler removes it in a finally block,
     * so an entry lasts only for one request.
     */
    private final Set<String> purchasesInProgress = Collections.synchronizedSet(new HashSet<>());

    // Configuration
    private int port = 8080;
    /**
     * Stays empty unless web-config.yml sets base-url. An empty value makes getPublicBaseUrl fall
     * back to a localhost link.
     */
    private String baseUrl = "";
    /**
     * Limits the missing base-url warning to the first fallback call on this instance. Later calls
     * return the localhost link without logging.
     */
    private boolean baseUrlWarningLogged = false;

    public int getPort() {
        return port;
    }

    /**
     * Returns the public-facing base URL to use when generating session links
     * (e.g. for /vah). Falls back to localhost only if base-url is unset, and
     * logs a warning, since localhost links are only reachable from the proxy's
     * own machine and will look broken to remote players.
     */
    public String getPublicBaseUrl() {
        // Trims exactly one trailing slash so callers can append a path without doubling it. A
        // value ending in two slashes keeps one of them.
        if (baseUrl != null && !baseUrl.isEmpty()) {
            return baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        }
        if (!baseUrlWarningLogged) {
            logger.warn("web-config.yml has no 'base-url' set - session links will use http://localhost:" + port + ", which only works on the proxy's own machine. Set 'base-url' to your server's public address (e.g. http://play.example.com:" + port + ") in web-config.yml.");
            baseUrlWarningLogged = true;
        }
        // Built from the configured port, so the fallback link points at the port start() binds.
        return "http://localhost:" + port;
    }

    /**
     * These display settings are concatenated directly into the generated page's title, CSS and
     * script text. Whatever the config file holds ends up in the HTML unchanged.
     */
    private String title = "AuctionHouse Network";
    private String primaryColor = "#3b82f6";
    private String secondaryColor = "#1e40af";
    private String backgroundColor = "#0f172a";
    private String textColor = "#f1f5f9";
    /**
     * Measured in minutes. generateSession converts it to milliseconds when it sets each token's
     * absolute expiry.
     */
    private int sessionDuration = 30;
    private String currencySymbol = "$";
    
    /**
     * Reads both config files before start() can be called, so the port, the colours and the
     * session length used later are the ones from disk. The connection is captured here once, and
     * this instance keeps using it for every query.
     */
    public VelocityWebManager(VelocityAuctionHouse plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        this.database = plugin.getDatabase();
        
        this.tablePrefix = loadTablePrefix();
        this.loadWebConfig();
    }
    
    /**
     * Scans velocity-config.yml for the first line whose trimmed text starts with "table-prefix:"
     * and returns what follows the colon, without one surrounding pair of double quotes. For
     * example, table-prefix: "ah" yields ah. A missing file, a read error or a file without that
     * key all give "ah". Unlike loadWebConfig, this parser does not strip trailing # comments or
     * single quotes.
     */
    private String loadTablePrefix() {
        Path configPath = plugin.getDataDirectory().resolve("velocity-config.yml");
        
        try (BufferedReader reader = Files.newBufferedReader(configPath)) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().startsWith("table-prefix:")) {
                    // The first colon in the raw line is the key's own colon, because the trimmed
                    // line is known to start with the key.
                    String value = line.substring(line.indexOf(":") + 1).trim();
                    if (value.startsWith("\"") && value.endsWith("\"")) {
                        value = value.substring(1, value.length() - 1);
                    }
                    return value;
                }
            }
        } catch (IOException e) {
            logger.warn("Could not load table-prefix, using default 'ah'");
        }
        return "ah";
    }
/**
 * Creates web-config.yml with defaults when it is absent, then reads it as flat key: value lines.
 * Keys it does not recognise are skipped. When a key appears twice, the later line wins because
 * each match simply overwrites the field. If creating the file fails, the read below fails too,
 * and every field keeps its initializer.
 */
private void loadWebConfig() {
    Path webConfigPath = plugin.getDataDirectory().resolve("web-config.yml");
    
    // The data directory may not exist on a first run, so it is created before the default file is
    // written into it.
    if (!Files.exists(webConfigPath)) {
        try {
            Files.createDirectories(plugin.getDataDirectory());
            createDefaultWebConfig(webConfigPath);
        } catch (IOException e) {
            logger.error("Failed to create default web-config.yml", e);
        }
    }
    
    try (BufferedReader reader = Files.newBufferedReader(webConfigPath, StandardCharsets.UTF_8)) {
        String line;
        while ((line = reader.readLine()) != null) {
            String trimmed = line.trim();
            // Skips comment lines, blank lines and any line without a colon, so a stray word on
            // its own line is ignored rather than rejected.
            if (trimmed.startsWith("#") || trimmed.isEmpty() || !trimmed.contains(":")) continue;
            
            // Splits at the first colon only, so a value with colons of its own, such as a
            // base-url carrying a scheme and a port, keeps every later colon.
            int colonIndex = trimmed.indexOf(':');
            String key = trimmed.substring(0, colonIndex).trim();
            String value = trimmed.substring(colonIndex + 1).trim();
            
            // Remove trailing comments, ignoring '#' inside quoted strings
            int commentPos = -1;
            // A single flag is toggled by both quote kinds. A # between quotes is kept, so
            // primary-color: "#3b82f6" keeps its colour. An unquoted colour such as #fff is read
            // as a comment and leaves an empty value.
            boolean inQuotes = false;
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                if (c == '"' || c == '\'') {
                    inQuotes = !inQuotes;
                } else if (c == '#' && !inQuotes) {
                    commentPos = i;
                    break;
                }
            }
            
            // Cuts the value at the first # found outside quotes and trims the space before it.
            // For example, session-duration: 45 # minutes becomes 45.
            if (commentPos != -1) {
                value = value.substring(0, commentPos).trim();
            }
            
            // Remove quotes if present
            if (value.length() >= 2 && ((value.startsWith("\"") && value.endsWith("\"")) || 
                (value.startsWith("'") && value.endsWith("'")))) {
                // Strips only a matching pair at both ends and needs at least two characters. For
                // example, "$" becomes $, while a lone quote character is left as it is.
                value = value.substring(1, value.length() - 1);
            }
            
            // Only port and session-duration can throw here. A bad number logs a warning and keeps
            // the field's previous value. For example, port: 80a leaves port at 8080, or at
            // whatever an earlier port line set.
            try {
                // An unrecognised key matches no case and falls through without a message.
                switch (key) {
                    case "port": port = Integer.parseInt(value); break;
                    case "base-url": baseUrl = value; break;
                    case "title": title = value; break;
                    case "primary-color": primaryColor = value; break;
                    case "secondary-color": secondaryColor = value; break;
                    case "background-color": backgroundColor = value; break;
                    case "text-color": textColor = value; break;
                    case "session-duration": sessionDuration = Integer.parseInt(value); break;
                    case "currency-symbol": currencySymbol = value; break;
                }
            } catch (NumberFormatException e) {
                logger.warn("Invalid number for " + key + ": " + value);
            }
        }
        // Logged whenever the file could be read, even if none of its lines matched a known key.
        logger.info("Web config loaded successfully");
    } catch (IOException e) {
        // This also covers a missing file when the default could not be created. All display and
        // port fields then keep their initializers.
        logger.warn("Could not load web-config.yml, using defaults");
    }
}
   /**
    * Writes a starter file whose values equal the field initializers, so a fresh install behaves
    * the same whether or not this file is read back. base-url is left empty, which makes
    * getPublicBaseUrl fall back to localhost and log its warning.
    */
   private void createDefaultWebConfig(Path configPath) throws IOException {
    String defaultConfig = "# AuctionHouse Velocity Web Configuration\n\n" +
        "port: 8080\n\n" +
        "# Public-facing base URL used when generating session links (e.g. /vah).\n" +
        "# Leave empty ONLY if you are testing on the same machine as the proxy -\n" +
        "# otherwise players on other machines will get an unusable localhost link.\n" +
        "# Set this to your server's public domain or IP, including scheme and port\n" +
        "# if needed, e.g.:\n" +
        "#   base-url: \"http://play.example.com:8080\"\n" +
        "#   base-url: \"https://ah.example.com\"   (if behind a reverse proxy on 443)\n" +
        "base-url: \"\"\n\n" +
        "title: \"AuctionHouse Network\"\n\n" +
        "primary-color: \"#3b82f6\"\n" +
        "secondary-color: \"#1e40af\"\n" +
        "background-color: \"#0f172a\"\n" +
        "text-color: \"#f1f5f9\"\n\n" +
        "session-duration: 30\n" +
        "currency-symbol: \"$\"\n";
    
    // With no open options, Files.write creates the file, or truncates an existing one, before
    // writing the UTF-8 bytes.
    Files.write(configPath, defaultConfig.getBytes(StandardCharsets.UTF_8));
    logger.info("Created default web-config.yml");
}
    /**
     * Binds the wildcard address on the configured port with the system default backlog and serves
     * requests on a pool of four threads. Handlers can therefore run in parallel, which is why the
     * session map, the purchase set and the two transaction methods guard their shared state. It
     * returns false when binding fails with an IOException, such as when the port is already in
     * use.
     */
    public boolean start() {
        try {
            server = HttpServer.create(new InetSocketAddress(port), 0);
            // A fixed pool of four threads means at most four requests are handled at once. stop()
            // relies on this executor being an ExecutorService when it casts and shuts it down.
            server.setExecutor(Executors.newFixedThreadPool(4));

            // The JDK server sends each request to the context with the longest matching path
            // prefix. So "/" only answers paths that none of the other five contexts claim, for
            // example /favicon.ico.
            server.createContext("/", new RedirectHandler());
            server.createContext("/session/", new SessionHandler());
            server.createContext("/api/auctions", new AuctionsApiHandler());
            server.createContext("/api/purchase", new PurchaseApiHandler());
            server.createContext("/api/mylistings", new MyListingsApiHandler());
            server.createContext("/api/cancel", new CancelApiHandler());

            server.start();

            // The first sweep runs one minute after start and then every minute. Between sweeps,
            // an expired token is still refused because validateSession checks the expiry itself.
            scheduler.scheduleAtFixedRate(this::cleanupExpiredSessions, 1, 1, TimeUnit.MINUTES);

            logger.info("===========================================");
            logger.info("Web interface started on port " + port);
            logger.info("Session-only mode (no login required)");
            logger.info("Access via: /vah session command");
            logger.info("===========================================");

            return true;
        } catch (IOException e) {
            logger.error("Failed to start web server", e);
            return false;
        }
    }

    /**
     * server.stop(0) does not wait for exchanges in progress, and then the request pool is shut
     * down. The scheduler shut down here cannot accept new tasks, so calling start() again on the
     * same instance fails when it tries to schedule the sweep.
     */
    public void stop() {
        if (server != null) {
            server.stop(0);
            ((ExecutorService) server.getExecutor()).shutdown();
            logger.info("Web server stopped");
        }
        scheduler.shutdown();

        // Clear in-progress purchases on shutdown
        purchasesInProgress.clear();

        // Emptying the map makes every link issued so far stop working, both the session page and
        // the API calls.
        activeSessions.clear();
    }
    
    /**
     * Issues a fresh 32-character token for the player and stores it with an absolute expiry.
     * Earlier tokens for the same player are left in place and stay usable until they expire. The
     * caller builds the link from this token and getPublicBaseUrl().
     */
    public String generateSession(String playerUuid, String playerName) {
        String sessionId = generateRandomString(32);
        // The expiry is now plus the duration in milliseconds. For example, 30 minutes gives 30 ×
        // 60 × 1000 = 1,800,000 ms. The 1000L literal makes the last multiplication run in long.
        long expiresAt = System.currentTimeMillis() + (sessionDuration * 60 * 1000L);
        
        SessionData sessionData = new SessionData(playerUuid, playerName, expiresAt);
        activeSessions.put(sessionId, sessionData);
        
        logger.info("Generated web session for " + playerName + " (expires in " + sessionDuration + " minutes)");
        
        return sessionId;
    }
    
    /**
     * Returns the session for a token, or null when the token is unknown or past its expiry. An
     * expired entry is removed on the spot, so later lookups miss even before the scheduled sweep.
     * The comparison is strict, so a token checked at exactly expiresAt is still accepted.
     */
    private SessionData validateSession(String sessionId) {
        SessionData session = activeSessions.get(sessionId);
        
        if (session == null || System.currentTimeMillis() > session.expiresAt) {
            activeSessions.remove(sessionId);
            return null;
        }
        
        return session;
    }
    
    /**
     * Collects the expired keys first and removes them in a second pass. The count reports only
     * the entries this sweep actually removed.
     */
    private void cleanupExpiredSessions() {
        long currentTime = System.currentTimeMillis();
        List<String> expiredSessions = new ArrayList<>();
        
        for (Map.Entry<String, SessionData> entry : activeSessions.entrySet()) {
            if (currentTime > entry.getValue().expiresAt) {
                expiredSessions.add(entry.getKey());
            }
        }
        
        int removed = 0;
        for (String sessionId : expiredSessions) {
            // remove() returns null when a request thread has already dropped the same expired
            // token through validateSession, so that entry is not counted twice.
            if (activeSessions.remove(sessionId) != null) {
                removed++;
            }
        }
        
        if (removed > 0) {
            logger.info("Cleaned up " + removed + " expired web sessions");
        }
    }
    
    /**
     * Answers every method on every unclaimed path with the same static page and status 200. It
     * does not read the request.
     */
    private class RedirectHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String html = "<html><body><h1>Session Required</h1><p>Use /vah session command to get access link</p></body></html>";
            sendResponse(exchange, 200, html, "text/html");
        }
    }
    
    /**
     * Serves the auction page for the token in the last path segment, or a 401 page when the token
     * is unknown or expired. The token is embedded in the page, and the page's script sends it
     * back as the Bearer value on the API calls.
     */
    private class SessionHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String path = exchange.getRequestURI().getPath();
            // Takes everything after the last slash. For example, /session/abc gives abc, while
            // /session/abc/ gives an empty token, which finds no session and gets the 401 page.
            String sessionId = path.substring(path.lastIndexOf("/") + 1);
            
            SessionData session = validateSession(sessionId);
            if (session == null) {
                String html = "<html><body><h1>Session Expired</h1><p>Run /vah session to get a new link</p></body></html>";
                sendResponse(exchange, 401, html, "text/html");
                return;
            }
            
            String html = generateSessionPage(sessionId, session.playerName);
            sendResponse(exchange, 200, html, "text/html");
        }
    }
    
    /**
     * Accepts only GET. It returns every unexpired listing as {success, auctions}, and turns any
     * exception from the query into a generic 500 JSON body.
     */
    private class AuctionsApiHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            if (!"GET".equals(exchange.getRequestMethod())) {
                sendResponse(exchange, 405, "{\"error\": \"Method not allowed\"}", "application/json");
                return;
            }
            
            try {
                JSONArray auctions = getAllAuctions();
                JSONObject response = new JSONObject();
                response.put("success", true);
                response.put("auctions", auctions);
                
                sendResponse(exchange, 200, response.toJSONString(), "application/json");
            } catch (Exception e) {
                logger.error("Error fetching auctions", e);
                sendResponse(exchange, 500, "{\"error\": \"Internal server error\"}", "application/json");
            }
        }
    }
    
    /**
     * Lists the unexpired listings whose seller is the session's player. The token must arrive as
     * an Authorization: Bearer header. A missing or malformed header gets "Unauthorized", while a
     * present but unknown or expired token gets "Session expired", both with status 401.
     */
    private class MyListingsApiHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            if (!"GET".equals(exchange.getRequestMethod())) {
                sendResponse(exchange, 405, "{\"error\": \"Method not allowed\"}", "application/json");
                return;
            }
            
            String authHeader = exchange.getRequestHeaders().getFirst("Authorization");
            if (authHeader == null || !authHeader.startsWith("Bearer ")) {
                sendResponse(exchange, 401, "{\"error\": \"Unauthorized\"}", "application/json");
                return;
            }
            
            // Seven is the length of "Bearer ", so what remains is the bare token.
            String sessionId = authHeader.substring(7);
            SessionData session = validateSession(sessionId);
            
            if (session == null) {
                sendResponse(exchange, 401, "{\"error\": \"Session expired\"}", "application/json");
                return;
            }
            
            try {
                JSONArray listings = getMyListings(session.playerUuid);
                JSONObject response = new JSONObject();
                response.put("success", true);
                response.put("listings", listings);
                
                sendResponse(exchange, 200, response.toJSONString(), "application/json");
            } catch (Exception e) {
                logger.error("Error fetching listings", e);
                sendResponse(exchange, 500, "{\"error\": \"Internal server error\"}", "application/json");
            }
        }
    }
    
   /**
    * Buys one listing for the session's player. The checks run in order: POST only, a Bearer
    * token, a live session, a JSON body holding auctionId, and the in-progress guard, before
    * processPurchase runs. A success answers 200. A purchase that was refused answers 400, and an
    * unexpected exception answers 500.
    */
   private class PurchaseApiHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            if (!"POST".equals(exchange.getRequestMethod())) {
                sendResponse(exchange, 405, "{\"error\": \"Method not allowed\"}", "application/json");
                return;
            }

            String authHeader = exchange.getRequestHeaders().getFirst("Authorization");
            if (authHeader == null || !authHeader.startsWith("Bearer ")) {
                sendResponse(exchange, 401, "{\"error\": \"Unauthorized\"}", "application/json");
                return;
            }

            String sessionId = authHeader.substring(7);
            SessionData session = validateSession(sessionId);

            if (session == null) {
                sendResponse(exchange, 401, "{\"error\": \"Session expired\"}", "application/json");
                return;
            }

            // The body is read outside the try block, so a read failure propagates to the HTTP
            // server instead of producing the 500 JSON reply.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

            try {
                JSONParser parser = new JSONParser();
                // A body that is not a JSON object fails the cast, and an auctionId that is not a
                // string fails the next cast. Both, like a parse error, land in the outer catch
                // and get a 500.
                JSONObject request = (JSONObject) parser.parse(body);
                String auctionId = (String) request.get("auctionId");

                // The request is logged before the null check, so a body without the key logs
                // auctionId=null and then gets a 400.
                logger.info("[PURCHASE] Request: auctionId=" + auctionId + ", buyer=" + session.playerName);

                if (auctionId == null) {
                    sendResponse(exchange, 400, "{\"success\": false, \"message\": \"Missing auctionId\"}", "application/json");
                    return;
                }

                // Prevent duplicate purchases
                if (!purchasesInProgress.add(auctionId)) {
                    logger.warn("[PURCHASE] Duplicate purchase attempt for " + auctionId);
                    JSONObject response = new JSONObject();
                    response.put("success", false);
                    response.put("message", "This item is already being purchased. Please wait.");
                    sendResponse(exchange, 409, response.toJSONString(), "application/json");
                    return;
                }

                // The finally block releases the id even if processPurchase or sending the reply
                // throws, so a failed attempt does not block later purchases of the same listing.
                try {
                    boolean success = processPurchase(auctionId, session.playerUuid, session.playerName);

                    JSONObject response = new JSONObject();
                    response.put("success", success);
                    response.put("message", success ? "Purchase successful! Item will be delivered when you log in." : "Purchase failed. This item may no longer be available.");

                    // A refused purchase uses 400, so the page's script reads success from the
                    // body rather than from the status code.
                    sendResponse(exchange, success ? 200 : 400, response.toJSONString(), "application/json");
                } finally {
                    // ALWAYS unlock
                    purchasesInProgress.remove(auctionId);
                }

            } catch (Exception e) {
                logger.error("[PURCHASE] Error processing purchase", e);
                sendResponse(exchange, 500, "{\"error\": \"Internal server error\"}", "application/json");
            }
        }
    }
    
    /**
     * Cancels one of the session player's own listings and queues the item for return. The auth
     * and body checks are the same as for a purchase. A refused cancel is still answered with
     * status 200 and success false.
     */
    private class CancelApiHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            if (!"POST".equals(exchange.getRequestMethod())) {
                sendResponse(exchange, 405, "{\"error\": \"Method not allowed\"}", "application/json");
                return;
            }
            
            String authHeader = exchange.getRequestHeaders().getFirst("Authorization");
            if (authHeader == null || !authHeader.startsWith("Bearer ")) {
                sendResponse(exchange, 401, "{\"error\": \"Unauthorized\"}", "application/json");
                return;
            }
            
            String sessionId = authHeader.substring(7);
            SessionData session = validateSession(sessionId);
            
            if (session == null) {
                sendResponse(exchange, 401, "{\"error\": \"Session expired\"}", "application/json");
                return;
            }
            
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            
            try {
                JSONParser parser = new JSONParser();
                JSONObject request = (JSONObject) parser.parse(body);
                String auctionId = (String) request.get("auctionId");
                
                if (auctionId == null) {
                    sendResponse(exchange, 400, "{\"success\": false, \"message\": \"Missing auctionId\"}", "application/json");
                    return;
                }
                
                // Ownership is enforced inside cancelListing by matching seller_uuid, so an id
                // belonging to another player yields false rather than an error.
                boolean success = cancelListing(auctionId, session.playerUuid);
                
                JSONObject response = new JSONObject();
                response.put("success", success);
                response.put("message", success ? "Listing cancelled! Item will be returned when you log in." : "Cancellation failed");
                
                sendResponse(exchange, 200, response.toJSONString(), "application/json");
                
            } catch (Exception e) {
                logger.error("Error cancelling listing", e);
                sendResponse(exchange, 500, "{\"error\": \"Internal server error\"}", "application/json");
            }
        }
    }
    
    /**
     * Returns every listing whose expires_at is still in the future, newest listed_at first, as
     * JSON objects. Timestamps are compared against System.currentTimeMillis(), so the columns are
     * read as epoch milliseconds. Closing the statement also closes its result set.
     */
    private JSONArray getAllAuctions() throws SQLException {
        JSONArray auctions = new JSONArray();
        
        String query = "SELECT id, server, item_name, item_amount, price, seller_name, seller_server, listed_at, expires_at " +
                      "FROM " + tablePrefix + "_auctions " +
                      "WHERE expires_at > ? " +
                      "ORDER BY listed_at DESC";
        
        try (PreparedStatement stmt = database.prepareStatement(query)) {
            stmt.setLong(1, System.currentTimeMillis());
            ResultSet rs = stmt.executeQuery();
            
            while (rs.next()) {
                JSONObject auction = new JSONObject();
                auction.put("id", rs.getString("id"));
                auction.put("server", rs.getString("server"));
                // SQL NULL numbers come back from getDouble, getInt and getLong as zero, so a
                // listing without a price or an amount shows 0 instead of failing.
                auction.put("price", rs.getDouble("price"));
                auction.put("sellerName", rs.getString("seller_name"));
                auction.put("sellerServer", rs.getString("seller_server"));
                auction.put("listedAt", rs.getLong("listed_at"));
                auction.put("expiresAt", rs.getLong("expires_at"));
                
                String itemName = rs.getString("item_name");
                int itemAmount = rs.getInt("item_amount");
                
                // A null or empty stored name is shown as "Item", so the page always has something
                // to render.
                if (itemName == null || itemName.isEmpty()) {
                    itemName = "Item";
                }
                
                auction.put("itemName", itemName);
                auction.put("itemAmount", itemAmount);
                
                auctions.add(auction);
            }
        }
        
        return auctions;
    }
    
    /**
     * The same query and mapping as getAllAuctions, limited to one seller's UUID and without the
     * seller name. The caller passes the UUID taken from the validated session, never from the
     * request.
     */
    private JSONArray getMyListings(String playerUuid) throws SQLException {
        JSONArray listings = new JSONArray();
        
        String query = "SELECT id, server, item_name, item_amount, price, seller_server, listed_at, expires_at " +
                      "FROM " + tablePrefix + "_auctions " +
                      "WHERE seller_uuid = ? AND expires_at > ? " +
                      "ORDER BY listed_at DESC";
        
        try (PreparedStatement stmt = database.prepareStatement(query)) {
            stmt.setString(1, playerUuid);
            stmt.setLong(2, System.currentTimeMillis());
            ResultSet rs = stmt.executeQuery();
            
            while (rs.next()) {
                JSONObject listing = new JSONObject();
                listing.put("id", rs.getString("id"));
                listing.put("server", rs.getString("server"));
                listing.put("price", rs.getDouble("price"));
                listing.put("sellerServer", rs.getString("seller_server"));
                listing.put("listedAt", rs.getLong("listed_at"));
                listing.put("expiresAt", rs.getLong("expires_at"));
                
                String itemName = rs.getString("item_name");
                int itemAmount = rs.getInt("item_amount");
                
                if (itemName == null || itemName.isEmpty()) {
                    itemName = "Item";
                }
                
                listing.put("itemName", itemName);
                listing.put("itemAmount", itemAmount);
                
                listings.add(listing);
            }
        }
        
        return listings;
    }
    
    // Purchases and cancels share the one connection, so their transactions run one at a time
    private synchronized boolean processPurchase(String auctionId, String buyerUuid, String buyerName) {
        try {
            // Turning auto-commit off opens the transaction. Every return path below commits or
            // rolls back and then turns auto-commit back on, so the next user of the shared
            // connection does not inherit an open transaction.
            database.setAutoCommit(false);
            
            logger.info("[PURCHASE] Step 1: Locking auction " + auctionId);
            // The expires_at filter means a listing past its expiry cannot be bought, even though
            // its row is still in the table.
            String selectQuery = "SELECT * FROM " + tablePrefix + "_auctions WHERE id = ? AND expires_at > ?";
            PreparedStatement selectStmt = database.prepareStatement(selectQuery);
            selectStmt.setString(1, auctionId);
            selectStmt.setLong(2, System.currentTimeMillis());
            ResultSet rs = selectStmt.executeQuery();
            
            if (!rs.next()) {
                logger.warn("[PURCHASE] Auction not found or expired: " + auctionId);
                selectStmt.close();
                database.rollback();
                database.setAutoCommit(true);
                return false;
            }
            
            String sellerUuid = rs.getString("seller_uuid");
            String sellerName = rs.getString("seller_name");
            String sellerServer = rs.getString("seller_server");
            double price = rs.getDouble("price");
            // The serialized item bytes are carried unchanged into the delivery row, so the
            // receiving server rebuilds exactly what was listed.
            byte[] itemData = rs.getBytes("item_data");
            selectStmt.close();
            
            logger.info("[PURCHASE] Step 2: Auction locked - seller=" + sellerName + ", price=" + price);
            
            // Comparing UUIDs rather than names stops a player from buying their own listing even
            // after a name change.
            if (sellerUuid.equals(buyerUuid)) {
                logger.warn("[PURCHASE] Buyer tried to purchase own item");
                database.rollback();
                database.setAutoCommit(true);
                return false;
            }
            
            logger.info("[PURCHASE] Step 3: DELETING auction IMMEDIATELY");
            String deleteQuery = "DELETE FROM " + tablePrefix + "_auctions WHERE id = ?";
            PreparedStatement deleteStmt = database.prepareStatement(deleteQuery);
            deleteStmt.setString(1, auctionId);
            // A count of zero means another writer removed the row between the SELECT and the
            // DELETE. The method then backs out before it writes any delivery or payment row.
            int deletedRows = deleteStmt.executeUpdate();
            deleteStmt.close();
            
            if (deletedRows == 0) {
                logger.warn("[PURCHASE] Auction was already deleted (race condition prevented)");
                database.rollback();
                database.setAutoCommit(true);
                return false;
            }
            
            logger.info("[PURCHASE] Step 4: Adding to purchase queue");
            // The delivery row uses 'ANY' as buyer_server, and the reply tells the player the item
            // arrives when they log in.
            String insertQueue = "INSERT INTO " + tablePrefix + "_cross_server_purchases " +
                "(auction_id, buyer_uuid, buyer_name, buyer_server, seller_uuid, seller_name, seller_server, item_data, price, purchase_time) " +
                "VALUES (?, ?, ?, 'ANY', ?, ?, ?, ?, ?, ?)";
            PreparedStatement insertStmt = database.prepareStatement(insertQueue);
            insertStmt.setString(1, auctionId);
            insertStmt.setString(2, buyerUuid);
            insertStmt.setString(3, buyerName);
            insertStmt.setString(4, sellerUuid);
            insertStmt.setString(5, sellerName);
            insertStmt.setString(6, sellerServer);
            insertStmt.setBytes(7, itemData);
            insertStmt.setDouble(8, price);
            insertStmt.setLong(9, System.currentTimeMillis());
            insertStmt.executeUpdate();
            insertStmt.close();
            
            logger.info("[PURCHASE] Step 5: Queueing payment for seller");
            // The seller is credited through a queued payment row tagged 'web', not paid directly.
            String insertPayment = "INSERT INTO " + tablePrefix + "_pending_payments " +
                "(player_uuid, player_name, amount, from_server, payment_time) " +
                "VALUES (?, ?, ?, 'web', ?)";
            PreparedStatement paymentStmt = database.prepareStatement(insertPayment);
            paymentStmt.setString(1, sellerUuid);
            paymentStmt.setString(2, sellerName);
            paymentStmt.setDouble(3, price);
            paymentStmt.setLong(4, System.currentTimeMillis());
            paymentStmt.executeUpdate();
            paymentStmt.close();
            
            logger.info("[PURCHASE] Step 6: Logging transaction");
            // Each web purchase is logged with buyer_server 'web' and type CROSS_SERVER_PURCHASE,
            // alongside the price and a millisecond timestamp.
            String insertLog = "INSERT INTO " + tablePrefix + "_transaction_log " +
                "(auction_id, buyer_uuid, buyer_name, buyer_server, seller_uuid, seller_name, seller_server, price, transaction_type, transaction_time) " +
                "VALUES (?, ?, ?, 'web', ?, ?, ?, ?, 'CROSS_SERVER_PURCHASE', ?)";
            PreparedStatement logStmt = database.prepareStatement(insertLog);
            logStmt.setString(1, auctionId);
            logStmt.setString(2, buyerUuid);
            logStmt.setString(3, buyerName);
            logStmt.setString(4, sellerUuid);
            logStmt.setString(5, sellerName);
            logStmt.setString(6, sellerServer);
            logStmt.setDouble(7, price);
            logStmt.setLong(8, System.currentTimeMillis());
            logStmt.executeUpdate();
            logStmt.close();
            
            // The deletion and all three inserts become visible together here. A failure at any
            // earlier step leaves the listing in place.
            database.commit();
            database.setAutoCommit(true);
            
            // Java's double-to-text conversion is used here. For example, the symbol "$" with a
            // price of 12.5 logs "$12.5", not "$12.50".
            logger.info("[PURCHASE] ✓ COMPLETED: " + buyerName + " bought item for " + currencySymbol + price + " from " + sellerName);
            return true;
            
        } catch (SQLException e) {
            logger.error("[PURCHASE] FAILED at SQL level", e);
            try {
                // A rollback failure is only logged, and the method still reports false to the
                // handler.
                database.rollback();
                database.setAutoCommit(true);
            } catch (SQLException ex) {
                logger.error("[PURCHASE] Error rolling back", ex);
            }
            return false;
        }
    }
    
    /**
     * Withdraws the caller's own listing. It matches the id together with the seller's UUID,
     * deletes the row, and queues the item back to the seller through the same delivery table
     * purchases use, with the seller as buyer and a price of 0. It returns true after the commit
     * and false on any refusal or SQL failure, rolling back each time.
     */
    private synchronized boolean cancelListing(String auctionId, String playerUuid) {
        try {
            database.setAutoCommit(false);
            
            // There is no expires_at filter here, so an owner can also cancel a listing that has
            // expired but still sits in the table.
            String selectQuery = "SELECT * FROM " + tablePrefix + "_auctions WHERE id = ? AND seller_uuid = ?";
            PreparedStatement selectStmt = database.prepareStatement(selectQuery);
            selectStmt.setString(1, auctionId);
            selectStmt.setString(2, playerUuid);
            ResultSet rs = selectStmt.executeQuery();
            
            if (!rs.next()) {
                selectStmt.close();
                database.rollback();
                database.setAutoCommit(true);
                return false;
            }
            
            byte[] itemData = rs.getBytes("item_data");
            String sellerName = rs.getString("seller_name");
            // The result set and the statement are closed before the DELETE so that nothing still
            // reads from the row being removed.
            rs.close();
            selectStmt.close();
            
            String deleteQuery = "DELETE FROM " + tablePrefix + "_auctions WHERE id = ?";
            PreparedStatement deleteStmt = database.prepareStatement(deleteQuery);
            deleteStmt.setString(1, auctionId);
            int deletedRows = deleteStmt.executeUpdate();
            deleteStmt.close();

            // A purchase that took the listing meanwhile leaves nothing to return
            if (deletedRows == 0) {
                database.rollback();
                database.setAutoCommit(true);
                return false;
            }
            
            // The return reuses the purchase delivery table so the same pickup path hands the item
            // back. buyer_uuid and seller_uuid are both the owner, and the price is 0.
            String insertReturn = "INSERT INTO " + tablePrefix + "_cross_server_purchases " +
                "(auction_id, buyer_uuid, buyer_name, buyer_server, seller_uuid, seller_name, seller_server, item_data, price, purchase_time) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            
            PreparedStatement insertStmt = database.prepareStatement(insertReturn);
            insertStmt.setString(1, auctionId);
            insertStmt.setString(2, playerUuid);
            insertStmt.setString(3, sellerName);
            insertStmt.setString(4, "ANY");
            insertStmt.setString(5, playerUuid);
            insertStmt.setString(6, sellerName);
            // seller_server is set to 'web' here instead of the listing's stored seller_server.
            insertStmt.setString(7, "web");
            insertStmt.setBytes(8, itemData);
            insertStmt.setDouble(9, 0);
            insertStmt.setLong(10, System.currentTimeMillis());
            
            insertStmt.executeUpdate();
            insertStmt.close();
            
            database.commit();
            database.setAutoCommit(true);
            
            logger.info("✓ WEB CANCEL: " + auctionId + " -> buyer_server='ANY' for " + sellerName);
            return true;
            
        } catch (SQLException e) {
            // Unlike processPurchase, only the exception message is logged, and the stack trace
            // goes to standard error.
            logger.error("✗ Web cancel failed: " + e.getMessage());
            e.printStackTrace();
            try {
                database.rollback();
                database.setAutoCommit(true);
            } catch (SQLException ex) {
                logger.error("Rollback error: " + ex.getMessage());
            }
            return false;
        }
    }
    
    /**
     * Each character is drawn uniformly from 62 letters and digits. For example, 32 characters
     * give 62^32 possible tokens, about 190 bits. A new SecureRandom is created on every call.
     */
    private String generateRandomString(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }
    
    /**
     * Sends a complete response: headers, then the byte length, then the body. Closing the stream
     * in try-with-resources ends the exchange. The length is counted in UTF-8 bytes rather than
     * characters, so a reply containing "✓" is one character but three bytes.
     */
    private void sendResponse(HttpExchange exchange, int statusCode, String response, String contentType) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
        exchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        // The length must be sent before getResponseBody() is written to, and it must match the
        // bytes written exactly, or the client sees a truncated or hanging reply.
        exchange.sendResponseHeaders(statusCode, bytes.length);
        
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
    
    /**
     * Builds the whole single-page client as one string. The title, the colours, the player name,
     * the token and the currency symbol are spliced in directly, and the stored auction fields are
     * escaped later by the page's own escapeHtml. Every call produces a fresh page for the given
     * session, with nothing cached.
     */
    private String generateSessionPage(String sessionId, String playerName) {
    // The script loads listings at once and again every 10 seconds, and fetches My Listings when
    // that tab is opened. Purchase and cancel send the embedded token as a Bearer header. A
    // client-side set disables a clicked Buy button and keeps its id for 2 seconds after the
    // reply. Prices are shown with toFixed(2), so 12.5 appears as 12.50 after the symbol.
    return "<!DOCTYPE html>\n" +
        "<html lang=\"en\">\n" +
        "<head>\n" +
        "    <meta charset=\"UTF-8\">\n" +
        "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" +
        "    <title>" + title + "</title>\n" +
        "    <style>\n" +
        "        * { margin: 0; padding: 0; box-sizing: border-box; }\n" +
        "        body { font-family: 'Segoe UI', Tahoma, Geneva, Verdana, sans-serif; background: linear-gradient(135deg, " + backgroundColor + ", #1e293b); color: " + textColor + "; min-height: 100vh; }\n" +
        "        .header { background: rgba(30, 41, 59, 0.8); backdrop-filter: blur(10px); padding: 1rem 2rem; display: flex; justify-content: space-between; align-items: center; border-bottom: 1px solid #334155; }\n" +
        "        .header h1 { color: " + primaryColor + "; font-size: 1.8rem; font-weight: bold; }\n" +
        "        .user-info { display: flex; align-items: center; gap: 1rem; }\n" +
        "        .username { background: " + primaryColor + "; color: white; padding: 0.5rem 1rem; border-radius: 8px; font-weight: bold; }\n" +
        "        .nav-tabs { display: flex; gap: 1rem; margin: 2rem; justify-content: center; }\n" +
        "        .nav-tab { padding: 0.75rem 1.5rem; background: rgba(30, 41, 59, 0.6); border: 1px solid #334155; border-radius: 8px; cursor: pointer; transition: all 0.3s ease; color: " + textColor + "; }\n" +
        "        .nav-tab.active { background: " + primaryColor + "; border-color: " + primaryColor + "; }\n" +
        "        .tab-content { display: none; }\n" +
        "        .tab-content.active { display: block; }\n" +
        "        .auction-grid { display: grid; grid-template-columns: repeat(auto-fill, minmax(300px, 1fr)); gap: 1.5rem; padding: 2rem; max-width: 1200px; margin: 0 auto; }\n" +
        "        .auction-item { background: rgba(30, 41, 59, 0.8); border-radius: 12px; padding: 1.5rem; border: 1px solid #334155; transition: all 0.3s ease; }\n" +
        "        .auction-item:hover { transform: translateY(-4px); box-shadow: 0 12px 24px rgba(0, 0, 0, 0.4); border-color: " + primaryColor + "; }\n" +
        "        .item-name { font-size: 1.1rem; font-weight: bold; color: " + textColor + "; margin-bottom: 0.5rem; }\n" +
        "        .item-price { font-size: 1.3rem; font-weight: bold; color: #10b981; margin: 0.5rem 0; }\n" +
        "        .item-seller { color: #94a3b8; font-size: 0.9rem; margin-bottom: 0.5rem; }\n" +
        "        .server-badge { display: inline-block; padding: 4px 12px; background: " + secondaryColor + "; border-radius: 12px; font-size: 0.85rem; margin-top: 0.5rem; }\n" +
        "        .btn { background: " + primaryColor + "; color: white; border: none; padding: 0.75rem 1.5rem; border-radius: 8px; font-size: 1rem; cursor: pointer; transition: all 0.3s ease; width: 100%; margin-top: 1rem; font-weight: bold; }\n" +
        "        .btn:hover { background: " + secondaryColor + "; transform: translateY(-1px); }\n" +
        "        .btn:disabled { opacity: 0.6; cursor: not-allowed; }\n" +
        "        .btn-danger { background: #ef4444; }\n" +
        "        .btn-danger:hover { background: #dc2626; }\n" +
        "        .loading { text-align: center; padding: 2rem; color: #94a3b8; }\n" +
        "        .message { position: fixed; top: 20px; right: 20px; padding: 1rem 1.5rem; border-radius: 8px; z-index: 1000; max-width: 400px; }\n" +
        "        .message.success { background: rgba(16, 185, 129, 0.9); color: white; border: 1px solid #10b981; }\n" +
        "        .message.error { background: rgba(239, 68, 68, 0.9); color: white; border: 1px solid #ef4444; }\n" +
        "        @media (max-width: 768px) { .auction-grid { grid-template-columns: 1fr; padding: 1rem; } .header { padding: 1rem; flex-direction: column; gap: 1rem; } }\n" +
        "    </style>\n" +
        "</head>\n" +
        "<body>\n" +
        "    <div class=\"header\">\n" +
        "        <h1>" + title + "</h1>\n" +
        "        <div class=\"user-info\">\n" +
        "            <div class=\"username\">" + playerName + "</div>\n" +
        "        </div>\n" +
        "    </div>\n" +
        "    \n" +
        "    <div class=\"nav-tabs\">\n" +
        "        <div class=\"nav-tab active\" onclick=\"showTab('browse')\">Browse Auctions</div>\n" +
        "        <div class=\"nav-tab\" onclick=\"showTab('mylistings')\">My Listings</div>\n" +
        "    </div>\n" +
        "    \n" +
        "    <div id=\"browse-tab\" class=\"tab-content active\">\n" +
        "        <div id=\"message-container\"></div>\n" +
        "        <div class=\"auction-grid\" id=\"auctionGrid\">\n" +
        "            <div class=\"loading\">Loading auctions...</div>\n" +
        "        </div>\n" +
        "    </div>\n" +
        "    \n" +
        "    <div id=\"mylistings-tab\" class=\"tab-content\">\n" +
        "        <div class=\"auction-grid\" id=\"listingsGrid\">\n" +
        "            <div class=\"loading\">Loading your listings...</div>\n" +
        "        </div>\n" +
        "    </div>\n" +
        "    \n" +
        "    <script>\n" +
        "        const SESSION_ID = '" + sessionId + "';\n" +
        "        const PLAYER_NAME = '" + playerName + "';\n" +
        "        const purchasingAuctions = new Set();\n" +
        "        \n" +
        "        function escapeHtml(value) {\n" +
        "            return String(value).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;').replace(/\"/g, '&quot;').replace(/'/g, '&#39;');\n" +
        "        }\n" +
        "        \n" +
        "        function showTab(tab) {\n" +
        "            document.querySelectorAll('.nav-tab').forEach(t => t.classList.remove('active'));\n" +
        "            document.querySelectorAll('.tab-content').forEach(t => t.classList.remove('active'));\n" +
        "            \n" +
        "            event.target.classList.add('active');\n" +
        "            document.getElementById(tab + '-tab').classList.add('active');\n" +
        "            \n" +
        "            if (tab === 'mylistings') {\n" +
        "                loadMyListings();\n" +
        "            }\n" +
        "        }\n" +
        "        \n" +
        "        async function loadAuctions() {\n" +
        "            try {\n" +
        "                const response = await fetch('/api/auctions');\n" +
        "                const data = await response.json();\n" +
        "                \n" +
        "                if (data.success) {\n" +
        "                    displayAuctions(data.auctions);\n" +
        "                }\n" +
        "            } catch (error) {\n" +
        "                showMessage('Error loading auctions', 'error');\n" +
        "            }\n" +
        "        }\n" +
        "        \n" +
        "        async function loadMyListings() {\n" +
        "            try {\n" +
        "                const response = await fetch('/api/mylistings', {\n" +
        "                    headers: { 'Authorization': 'Bearer ' + SESSION_ID }\n" +
        "                });\n" +
        "                const data = await response.json();\n" +
        "                \n" +
        "                if (data.success) {\n" +
        "                    displayMyListings(data.listings);\n" +
        "                }\n" +
        "            } catch (error) {\n" +
        "                showMessage('Error loading listings', 'error');\n" +
        "            }\n" +
        "        }\n" +
        "        \n" +
        "        function displayAuctions(auctions) {\n" +
        "            const container = document.getElementById('auctionGrid');\n" +
        "            \n" +
        "            if (auctions.length === 0) {\n" +
        "                container.innerHTML = '<div class=\"loading\">No auctions available</div>';\n" +
        "                return;\n" +
        "            }\n" +
        "            \n" +
        "            container.innerHTML = auctions.map(auction => {\n" +
        "                const isPurchasing = purchasingAuctions.has(auction.id);\n" +
        "                const buttonDisabled = isPurchasing ? 'disabled' : '';\n" +
        "                const buttonText = isPurchasing ? 'Processing...' : 'Purchase';\n" +
        "                \n" +
        "                return `\n" +
        "                    <div class=\"auction-item\" id=\"auction-${auction.id}\">\n" +
        "                        <div class=\"item-name\">${escapeHtml(auction.itemName)} x${auction.itemAmount}</div>\n" +
        "                        <div class=\"item-price\">" + currencySymbol + "${auction.price.toFixed(2)}</div>\n" +
        "                        <div class=\"item-seller\">Seller: ${escapeHtml(auction.sellerName)}</div>\n" +
        "                        <div class=\"server-badge\">${escapeHtml(auction.sellerServer)}</div>\n" +
        "                        <button class=\"btn\" \n" +
        "                                id=\"btn-${auction.id}\" \n" +
        "                                onclick=\"purchaseItem('${auction.id}')\" \n" +
        "                                ${buttonDisabled}>\n" +
        "                            ${buttonText}\n" +
        "                        </button>\n" +
        "                    </div>\n" +
        "                `;\n" +
        "            }).join('');\n" +
        "        }\n" +
        "        \n" +
        "        function displayMyListings(listings) {\n" +
        "            const container = document.getElementById('listingsGrid');\n" +
        "            \n" +
        "            if (listings.length === 0) {\n" +
        "                container.innerHTML = '<div class=\"loading\">You have no active listings</div>';\n" +
        "                return;\n" +
        "            }\n" +
        "            \n" +
        "            container.innerHTML = listings.map(listing => `\n" +
        "                <div class=\"auction-item\">\n" +
        "                    <div class=\"item-name\">${escapeHtml(listing.itemName)} x${listing.itemAmount}</div>\n" +
        "                    <div class=\"item-price\">" + currencySymbol + "${listing.price.toFixed(2)}</div>\n" +
        "                    <div class=\"server-badge\">${escapeHtml(listing.server)}</div>\n" +
        "                    <button class=\"btn btn-danger\" onclick=\"cancelListing('${listing.id}')\">Cancel Listing</button>\n" +
        "                </div>\n" +
        "            `).join('');\n" +
        "        }\n" +
        "        \n" +
        "        async function purchaseItem(auctionId) {\n" +
        "            console.log('[PURCHASE] Starting:', auctionId);\n" +
        "            \n" +
        "            if (purchasingAuctions.has(auctionId)) {\n" +
        "                console.log('[PURCHASE] Already purchasing, ignoring');\n" +
        "                return;\n" +
        "            }\n" +
        "            \n" +
        "            purchasingAuctions.add(auctionId);\n" +
        "            const button = document.getElementById('btn-' + auctionId);\n" +
        "            if (button) {\n" +
        "                button.disabled = true;\n" +
        "                button.textContent = 'Processing...';\n" +
        "            }\n" +
        "            \n" +
        "            try {\n" +
        "                const response = await fetch('/api/purchase', {\n" +
        "                    method: 'POST',\n" +
        "                    headers: {\n" +
        "                        'Content-Type': 'application/json',\n" +
        "                        'Authorization': 'Bearer ' + SESSION_ID\n" +
        "                    },\n" +
        "                    body: JSON.stringify({ auctionId: auctionId })\n" +
        "                });\n" +
        "                \n" +
        "                const data = await response.json();\n" +
        "                console.log('[PURCHASE] Response:', data);\n" +
        "                \n" +
        "                if (data.success) {\n" +
        "                    showMessage(data.message, 'success');\n" +
        "                    \n" +
        "                    const auctionElement = document.getElementById('auction-' + auctionId);\n" +
        "                    if (auctionElement) {\n" +
        "                        auctionElement.remove();\n" +
        "                        console.log('[PURCHASE] Removed from DOM');\n" +
        "                    }\n" +
        "                    \n" +
        "                    await loadAuctions();\n" +
        "                    console.log('[PURCHASE] Refreshed list');\n" +
        "                } else {\n" +
        "                    showMessage(data.message || 'Purchase failed', 'error');\n" +
        "                    if (button) {\n" +
        "                        button.disabled = false;\n" +
        "                        button.textContent = 'Purchase';\n" +
        "                    }\n" +
        "                }\n" +
        "            } catch (error) {\n" +
        "                console.error('[PURCHASE] Error:', error);\n" +
        "                showMessage('Error processing purchase', 'error');\n" +
        "                if (button) {\n" +
        "                    button.disabled = false;\n" +
        "                    button.textContent = 'Purchase';\n" +
        "                }\n" +
        "            } finally {\n" +
        "                setTimeout(() => purchasingAuctions.delete(auctionId), 2000);\n" +
        "            }\n" +
        "        }\n" +
        "        \n" +
        "        async function cancelListing(auctionId) {\n" +
        "            if (!confirm('Cancel this listing? Item will be returned to you.')) return;\n" +
        "            \n" +
        "            try {\n" +
        "                const response = await fetch('/api/cancel', {\n" +
        "                    method: 'POST',\n" +
        "                    headers: {\n" +
        "                        'Content-Type': 'application/json',\n" +
        "                        'Authorization': 'Bearer ' + SESSION_ID\n" +
        "                    },\n" +
        "                    body: JSON.stringify({ auctionId: auctionId })\n" +
        "                });\n" +
        "                \n" +
        "                const data = await response.json();\n" +
        "                \n" +
        "                if (data.success) {\n" +
        "                    showMessage(data.message, 'success');\n" +
        "                    await loadMyListings();\n" +
        "                } else {\n" +
        "                    showMessage(data.message, 'error');\n" +
        "                }\n" +
        "            } catch (error) {\n" +
        "                showMessage('Error cancelling listing', 'error');\n" +
        "            }\n" +
        "        }\n" +
        "        \n" +
        "        function showMessage(text, type) {\n" +
        "            const container = document.getElementById('message-container');\n" +
        "            const msg = document.createElement('div');\n" +
        "            msg.className = 'message ' + type;\n" +
        "            msg.textContent = text;\n" +
        "            container.appendChild(msg);\n" +
        "            \n" +
        "            setTimeout(() => msg.remove(), 5000);\n" +
        "        }\n" +
        "        \n" +
        "        loadAuctions();\n" +
        "        setInterval(loadAuctions, 10000);\n" +
        "    </script>\n" +
        "</body>\n" +
        "</html>";
}

    /**
     * An immutable record of who a token belongs to and when it expires, as absolute epoch
     * milliseconds. The token itself is only the map key in activeSessions, not a field here.
     */
    private static class SessionData {
        final String playerUuid;
        final String playerName;
        final long expiresAt;
        
        SessionData(String playerUuid, String playerName, long expiresAt) {
            this.playerUuid = playerUuid;
            this.playerName = playerName;
            this.expiresAt = expiresAt;
        }
    }
}
