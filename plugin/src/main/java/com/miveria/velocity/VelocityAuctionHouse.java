/*
 * Runs as a Velocity proxy plugin that, on proxy start, creates its data directory, reads
 * velocity-config.yml with a small line-based parser, loads a JDBC driver, opens one MySQL
 * connection and creates the auction tables with the configured prefix. Only when that connection
 * succeeds does it register three plugin-message channels and, if enabled, start the web manager
 * and the /vah command, passing itself to both. At runtime onPluginMessage decodes backend
 * messages and either re-encodes payment requests and responses to the server named inside them,
 * or asks the web manager for a session URL and sends it back. Configuration must load before the
 * driver, connection and table steps, since all three read the fields it sets. Shutdown stops the
 * web manager, then closes the connection.
 */
package com.miveria.velocity;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;
import com.google.inject.Inject;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Optional;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.slf4j.Logger;

/**
 * AuctionHouse Velocity Bridge Plugin v3.5
 *
 * Add to velocity plugins folder for cross-server auction support and payment messaging
 * This plugin only handles database operations and payment routing - does NOT manage servers
 */
@Plugin(
        id = "auctionhouse",
        name = "AuctionHouse",
        version = "3.5",
        description = "Cross-server auction house bridge with payment messaging and web interface",
        authors = {"ExampleAuthor"}
)
public class VelocityAuctionHouse {

    // Filled in by Velocity's Guice injection; every method below logs through it.
    @Inject
    private Logger logger;
    // Joined to each table name with an underscore, so "ah" gives ah_auctions; the table-prefix
    // key in loadConfiguration replaces it before createTables reads it.
    private String tablePrefix = "ah"; // Default prefix, will be overridden by config

    // Used to register channels and the command, and to look up backend servers by name when
    // forwarding messages.
    @Inject
    private ProxyServer proxy;

    // Holds velocity-config.yml and web-config.yml; onProxyInitialization creates it before the
    // config is read.
    @Inject
    @DataDirectory
    private Path dataDirectory;

    // The single shared connection, set in initializeDatabaseWithDriverLoading and closed in
    // onProxyShutdown; it stays null when no driver loads or getConnection throws.
    private Connection database;
    // Null when the web interface is disabled, when start() returns false, or when the constructor
    // throws; handleSessionRequest and onProxyShutdown both check for null.
    private VelocityWebManager webManager;

    // Plugin messaging channels
    private static final MinecraftChannelIdentifier PAYMENT_CHANNEL = MinecraftChannelIdentifier.from("auctionhouse:payment");
    // Payment outcomes travel on their own channel; onPluginMessage accepts only the
    // PAYMENT_RESPONSE action here.
    private static final MinecraftChannelIdentifier PAYMENT_RESPONSE_CHANNEL = MinecraftChannelIdentifier.from("auctionhouse:payresponse");
    // Carries REQUEST_SESSION from backends and SESSION_RESPONSE back to them.
    private static final MinecraftChannelIdentifier WEB_SESSION_CHANNEL = MinecraftChannelIdentifier.from("auctionhouse:websession");

    // Configuration values - simple approach
    private String dbHost = "localhost";
    // These defaults stay in effect for any key the config file lacks, and the port default also
    // stays when its value does not parse as an int.
    private int dbPort = 3306;
    private String dbName = "auctionhouse";
    private String dbUsername = "auctionhouse_user";
    private String dbPassword = "password";
    // Set with Boolean.parseBoolean, so any value other than "true" in any letter case, such as
    // "yes", turns the web interface off.
    private boolean webEnabled = true; // Web enabled toggle

    @Subscribe
    public void onProxyInitialization(ProxyInitializeEvent event) {
        logger.info("========================================");
        logger.info("AuctionHouse v3.4 by ExampleAuthor");
        logger.info("Velocity Bridge - Initializing...");
        logger.info("========================================");

        // Create data directory
        try {
            // Must succeed before loadConfiguration, which may write the default config file into
            // this directory.
            Files.createDirectories(dataDirectory);
        } catch (IOException e) {
            logger.error("Failed to create data directory", e);
            // Returning here leaves the whole plugin inactive: no config, no database, no channels
            // and no web interface.
            return;
        }

        // Load configuration
        loadConfiguration();

        // Initialize database connection with explicit driver loading
        if (initializeDatabaseWithDriverLoading()) {
            // Reached only when a driver loaded and a connection opened, so every step in this
            // branch can use the database field.
            logger.info("Database connection established successfully");
            // Needs the tablePrefix read by loadConfiguration; failures inside are logged, and
            // startup continues either way.
            createTables(); // Also verifies columns

            // Register plugin messaging channels
            proxy.getChannelRegistrar().register(PAYMENT_CHANNEL);
            // All three channels are registered only on this successful-database path, so a failed
            // connection leaves them unregistered.
            proxy.getChannelRegistrar().register(PAYMENT_RESPONSE_CHANNEL);
            proxy.getChannelRegistrar().register(WEB_SESSION_CHANNEL);
            logger.info("Registered plugin messaging channels for cross-server features");

            // Initialize web component if enabled
            if (webEnabled) {
                try {
                    // The manager receives this plugin, giving it the getters at the bottom of the
                    // class.
                    webManager = new VelocityWebManager(this);
                    if (webManager.start()) {
                        logger.info("Web interface started successfully");

                        // Register /vah command
                        VelocityCommand vahCommand = new VelocityCommand(this, webManager);
                        // The command is registered only after start() returns true, so /vah never
                        // exists without a running web interface.
                        proxy.getCommandManager().register("vah", vahCommand);
                        logger.info("Registered /vah command");
                    } else {
                        // Clearing the field makes handleSessionRequest refuse sessions instead of
                        // building URLs for a server that is not running.
                        logger.error("Failed to start web interface");
                        // No links to a web interface that is not running
                        webManager = null;
                    }
                } catch (Exception e) {
                    // Only logged; the database connection and channels set up above stay active.
                    logger.error("Error initializing web manager", e);
                }
            } else {
                logger.info("Web interface disabled in configuration");
            }

            logger.info("========================================");
            logger.info("AuctionHouse Velocity Bridge started!");
            logger.info("Cross-server auction sync active");
            logger.info("Cross-server payment messaging active");
            // Both checks are needed because webEnabled can be true while webManager was cleared
            // after a failed start.
            if (webEnabled && webManager != null) {
                logger.info("Web interface active");
            }
            logger.info("Table prefix: " + tablePrefix);
            logger.info("========================================");
        } else {
            // With no connection, the channels, web manager and command are all left unregistered.
            logger.error("Failed to connect to database - Velocity bridge disabled");
        }
    }

    // The web manager is stopped before the connection is closed; both are null-checked because
    // initialization may have stopped early.
    @Subscribe
    public void onProxyShutdown(ProxyShutdownEvent event) {
        logger.info("AuctionHouse Velocity bridge shutting down...");

        // Stop web manager
        if (webManager != null) {
            webManager.stop();
        }

        if (database != null) {
            try {
                database.close();
            } catch (SQLException e) {
                logger.error("Error closing database connection", e);
            }
        }

        logger.info("AuctionHouse Velocity bridge shutdown complete");
    }

    // Decodes the first UTF string of a message as its action and dispatches by channel; unknown
    // actions on a known channel are dropped, though still marked handled.
    @Subscribe
    public void onPluginMessage(PluginMessageEvent event) {
        // Only process backend server messages; a player's own message on these channels is
        // dropped, not forwarded to the backend
        if (!(event.getSource() instanceof ServerConnection)) {
            // Only the three auction channels are claimed from non-backend sources; messages on
            // other channels from players are left untouched for normal forwarding.
            if (event.getIdentifier().equals(PAYMENT_CHANNEL) || event.getIdentifier().equals(PAYMENT_RESPONSE_CHANNEL)
                    || event.getIdentifier().equals(WEB_SESSION_CHANNEL)) {
                event.setResult(PluginMessageEvent.ForwardResult.handled());
            }
            return;
        }

        // The instanceof check above guarantees this cast.
        ServerConnection connection = (ServerConnection) event.getSource();

        if (event.getIdentifier().equals(PAYMENT_CHANNEL)) {
            // Handle payment request routing
            event.setResult(PluginMessageEvent.ForwardResult.handled());

            // Marking the message handled above stops Velocity from also passing it on to the
            // player's client.
            ByteArrayDataInput in = ByteStreams.newDataInput(event.getData());
            // Guava reads a two-byte length then modified UTF-8; an empty or truncated payload
            // throws IllegalStateException here, outside the handler's try block, so it propagates
            // out of this event method.
            String action = in.readUTF();

            // Any other action string on the payment channel is consumed and ignored.
            if (action.equals("PAYMENT_REQUEST")) {
                handlePaymentRequest(in, connection);
            }

        } else if (event.getIdentifier().equals(PAYMENT_RESPONSE_CHANNEL)) {
            // Handle payment response routing
            event.setResult(PluginMessageEvent.ForwardResult.handled());

            ByteArrayDataInput in = ByteStreams.newDataInput(event.getData());
            String action = in.readUTF();

            if (action.equals("PAYMENT_RESPONSE")) {
                // Responses follow the same pattern: claimed first, then decoded only for the
                // PAYMENT_RESPONSE action.
                handlePaymentResponse(in, connection);
            }

        } else if (event.getIdentifier().equals(WEB_SESSION_CHANNEL)) {
            // Handle web session requests
            event.setResult(PluginMessageEvent.ForwardResult.handled());

            ByteArrayDataInput in = ByteStreams.newDataInput(event.getData());
            String action = in.readUTF();

            if (action.equals("REQUEST_SESSION")) {
                // The session handler is given the remaining stream, positioned just after the
                // action string.
                handleSessionRequest(in, connection);
            }
        }
    }

    // Expects, after the action, buyer UUID, seller UUID, a double amount, item name, buyer server
    // and target server, in that order; the forwarded message re-encodes the same fields in the
    // same order under the same action name.
    private void handlePaymentRequest(ByteArrayDataInput in, ServerConnection sourceConnection) {
        try {
            // Read payment request data
            String buyerUuid = in.readUTF();
            String sellerUuid = in.readUTF();
            double amount = in.readDouble();
            String itemName = in.readUTF();
            String buyerServerName = in.readUTF();
            String targetServerName = in.readUTF();

            // The amount is rounded only for the log, so 12.5 prints as 12.50 while the forwarded
            // double keeps its full value.
            logger.info(String.format("Routing payment request from %s to %s: %.2f for %s",
                    buyerServerName, targetServerName, amount, itemName));

            // Find target server
            Optional<RegisteredServer> targetServer = proxy.getServer(targetServerName);

            // Looked up by the name the backend put in the payload, not by the connection it came
            // from; an unknown name drops the request with a warning and sends nothing back to the
            // buyer's server.
            if (targetServer.isPresent()) {
                // Forward payment request to target server
                ByteArrayDataOutput out = ByteStreams.newDataOutput();
                out.writeUTF("PAYMENT_REQUEST");
                out.writeUTF(buyerUuid);
                out.writeUTF(sellerUuid);
                out.writeDouble(amount);
                out.writeUTF(itemName);
                out.writeUTF(buyerServerName);
                out.writeUTF(targetServerName);

                // Sent on the same channel it arrived on, so the receiving backend sees the
                // identical layout.
                targetServer.get().sendPluginMessage(PAYMENT_CHANNEL, out.toByteArray());
                logger.info("Payment request forwarded to " + targetServerName);
            } else {
                logger.warn("Target server not found: " + targetServerName);
            }

        } catch (Exception e) {
            // Catches read failures from a payload that ends early, as well as send errors;
            // nothing is forwarded in that case.
            logger.error("Error handling payment request", e);
        }
    }

    // Expects buyer UUID, seller UUID, a double amount, a boolean success flag, a message and the
    // target server name; targetServerName is both the routing key and the last field of the
    // forwarded payload.
    private void handlePaymentResponse(ByteArrayDataInput in, ServerConnection sourceConnection) {
        try {
            // Read payment response data
            String buyerUuid = in.readUTF();
            String sellerUuid = in.readUTF();
            double amount = in.readDouble();
            boolean success = in.readBoolean();
            String message = in.readUTF();
            String targetServerName = in.readUTF();

            logger.info(String.format("Routing payment response to %s: %.2f - Success: %s",
                    targetServerName, amount, success));

            // Find target server
            Optional<RegisteredServer> targetServer = proxy.getServer(targetServerName);

            // An unknown target drops the response with a warning; the sending server gets no
            // error back.
            if (targetServer.isPresent()) {
                // Forward payment response to target server
                ByteArrayDataOutput out = ByteStreams.newDataOutput();
                out.writeUTF("PAYMENT_RESPONSE");
                out.writeUTF(buyerUuid);
                out.writeUTF(sellerUuid);
                out.writeDouble(amount);
                out.writeBoolean(success);
                out.writeUTF(message);
                out.writeUTF(targetServerName);

                // Forwarded on the response channel, keeping requests and responses apart for the
                // receiving backend.
                targetServer.get().sendPluginMessage(PAYMENT_RESPONSE_CHANNEL, out.toByteArray());
                logger.info("Payment response forwarded to " + targetServerName);
            } else {
                logger.warn("Target server not found: " + targetServerName);
            }

        } catch (Exception e) {
            logger.error("Error handling payment response", e);
        }
    }

    // Expects player UUID, player name and the source server name; the reply goes to the server
    // named in the payload, which need not be the connection that sent the request.
    private void handleSessionRequest(ByteArrayDataInput in, ServerConnection sourceConnection) {
        try {
            // Read session request data
            String playerUuid = in.readUTF();
            String playerName = in.readUTF();
            String sourceServerName = in.readUTF();

            // Covers both a disabled web interface and one whose start failed; the requesting
            // server receives no reply in that case.
            if (webManager == null) {
                logger.warn("Web manager not initialized, cannot generate session");
                return;
            }

            // Generate web session
            String sessionId = webManager.generateSession(playerUuid, playerName);
            // The URL is the public base plus "/session/" plus the id, so a base B and id abc give
            // B/session/abc.
            String sessionUrl = webManager.getPublicBaseUrl() + "/session/" + sessionId;

            logger.info("Generated web session for " + playerName + " from " + sourceServerName);

            // Send session URL back to source server
            Optional<RegisteredServer> sourceServer = proxy.getServer(sourceServerName);
            // When the named server is not registered the session still exists in the web manager,
            // but the URL is never delivered.
            if (sourceServer.isPresent()) {
                ByteArrayDataOutput out = ByteStreams.newDataOutput();
                out.writeUTF("SESSION_RESPONSE");
                out.writeUTF(playerUuid);
                out.writeUTF(sessionUrl);
                // Reply layout: action, player UUID, URL, then the server name echoed back.
                out.writeUTF(sourceServerName);

                sourceServer.get().sendPluginMessage(WEB_SESSION_CHANNEL, out.toByteArray());
                logger.info("Session URL sent back to " + sourceServerName);
            }

        } catch (Exception e) {
            logger.error("Error handling session request", e);
        }
    }

    // Returns the number after the first line whose trimmed text starts with "port:", at any
    // indentation or section, so "  port: 9090" gives 9090; a missing file, no such line or a
    // non-numeric value all fall through to 8080.
    private int getWebPort() {
        // Read port from config file
        Path webConfigPath = dataDirectory.resolve("web-config.yml");
        try (BufferedReader reader = Files.newBufferedReader(webConfigPath)) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().startsWith("port:")) {
                    String portStr = line.substring(line.indexOf(":") + 1).trim();
                    return Integer.parseInt(portStr);
                }
            }
        } catch (Exception e) {
            // Default port
        }
        return 8080;
    }

    // Writes a default file if none exists, then parses a small YAML subset: comments, one level
    // of section headers and key: value pairs, with only the database section and root-level keys
    // recognised.
    private void loadConfiguration() {
        Path configPath = dataDirectory.resolve("velocity-config.yml");

        // If writing the default fails, the read below also fails, and every field keeps its
        // built-in default.
        if (!Files.exists(configPath)) {
            // Create default config
            try {
                String defaultConfig = "# AuctionHouse Velocity Bridge Configuration\n" +
                        "table-prefix: \"ah\"\n\n" +
                        "# Enable web interface\n" +
                        "web-enabled: true\n\n" +
                        "database:\n" +
                        "  host: \"localhost\"\n" +
                        "  port: 3306\n" +
                        "  name: \"auctionhouse\"\n" +
                        "  username: \"auctionhouse_user\"\n" +
                        "  password: \"change_this_password\"\n";

                Files.write(configPath, defaultConfig.getBytes(StandardCharsets.UTF_8));
                logger.info("Created default velocity-config.yml");
            } catch (IOException e) {
                logger.error("Failed to create default config", e);
            }
        }

        // Simple YAML parsing - read line by line
        try (BufferedReader reader = Files.newBufferedReader(configPath, StandardCharsets.UTF_8)) {
            String line;
            // Once a section header is seen it stays current for every later line, so root keys
            // such as table-prefix take effect only when they come before the first header.
            String currentSection = "";

            while ((line = reader.readLine()) != null) {
                // Trimming discards indentation, so nesting comes only from header lines, never
                // from how far a key is indented.
                line = line.trim();

                // Skip comments and empty lines
                if (line.startsWith("#") || line.isEmpty()) {
                    continue;
                }

                // Check for section headers (no value after colon)
                if (line.endsWith(":") && !line.contains(" ")) {
                    // A header is a line ending in a colon with no space, so "database:" sets the
                    // section to "database"; a bare "table-prefix:" with no value would also be
                    // treated as a header.
                    currentSection = line.substring(0, line.length() - 1);
                    continue;
                }

                // Parse key-value pairs
                if (line.contains(":")) {
                    // Splitting at the first colon keeps later colons in the value, so "password:
                    // a:b" gives key password and value a:b.
                    int colonIndex = line.indexOf(':');
                    String key = line.substring(0, colonIndex).trim();
                    String value = line.substring(colonIndex + 1).trim();

                    // Remove quotes if present
                    if (value.length() >= 2 &&
                            ((value.startsWith("\"") && value.endsWith("\"")) ||
                                    (value.startsWith("'") && value.endsWith("'")))) {
                        // Strips one pair of matching quotes, so "ah" in double quotes becomes ah;
                        // the length check keeps a lone quote character from matching both ends
                        // and being cut to an empty string.
                        value = value.substring(1, value.length() - 1);
                    }

                    // Store based on section and key
                    if (currentSection.equals("database")) {
                        // Unknown keys are ignored, and a repeated key overwrites the earlier
                        // value.
                        switch (key) {
                            case "host":
                                dbHost = value;
                                logger.info("Loaded host: " + dbHost);
                                break;
                            case "port":
                                try {
                                    // A bad port leaves the previous value, the default 3306
                                    // unless an earlier port line set it.
                                    dbPort = Integer.parseInt(value);
                                    logger.info("Loaded port: " + dbPort);
                                } catch (NumberFormatException e) {
                                    logger.warn("Invalid number for port: " + value);
                                }
                                break;
                            case "name":
                                dbName = value;
                                logger.info("Loaded database: " + dbName);
                                break;
                            case "username":
                                dbUsername = value;
                                logger.info("Loaded username: " + dbUsername);
                                break;
                            case "password":
                                dbPassword = value;
                                // Only the length and emptiness of the password are logged.
                                logger.info("Loaded password: [" + dbPassword.length() + " chars] - " +
                                        (dbPassword.isEmpty() ? "EMPTY!" : "OK"));
                                break;
                        }
                    } else if (currentSection.isEmpty()) {
                        // Root level keys (no section)
                        switch (key) {
                            case "table-prefix":
                                tablePrefix = value;
                                break;
                            case "web-enabled":
                                webEnabled = Boolean.parseBoolean(value);
                                break;
                        }
                    }
                }
            }

            // Logged even when keys were missing, since absent keys simply keep their defaults.
            logger.info("Configuration loaded successfully");
            logger.info("Database: " + dbHost + ":" + dbPort + "/" + dbName);
            logger.info("Table prefix: " + tablePrefix);
            logger.info("Web enabled: " + webEnabled);

        } catch (IOException e) {
            // On a read failure the fields keep whatever was set before the error.
            logger.error("Failed to load configuration", e);
        }
    }

    // Returns true only once a driver is loaded and a connection is open: named driver classes are
    // tried first, then classpath jars are scanned, then a jdbc:mysql URL is built from the loaded
    // config and connected, with every failure logged and reported as false.
    private boolean initializeDatabaseWithDriverLoading() {
        try {
            logger.info("Attempting to load MySQL driver...");

            boolean driverLoaded = false;
            // Tried in order and the first class found wins, so a later entry is loaded only when
            // every earlier one is absent.
            String[] driverClasses = {
                    "com.miveria.libs.mysql.cj.jdbc.Driver", // MySQL 8.0+ (latest)
                    "com.miveria.libs.mysql.jdbc.Driver",    // MySQL 5.x
                    "org.mariadb.jdbc.Driver"        // MariaDB driver
            };

            // Try each driver class
            for (String driverClass : driverClasses) {
                try {
                    // Loading with initialize set to true runs the class's static initializer,
                    // which is where JDBC drivers register themselves with DriverManager; the
                    // plugin's own class loader is used so classes bundled with the plugin are
                    // visible.
                    Class.forName(driverClass, true, this.getClass().getClassLoader());
                    logger.info("SUCCESS: Loaded MySQL driver: " + driverClass);
                    driverLoaded = true;
                    break;
                } catch (ClassNotFoundException e) {
                    logger.info("Driver not found: " + driverClass);
                }
            }

            // If standard drivers didn't work, try to scan the JAR
            if (!driverLoaded) {
                // Fallback used only when none of the named classes exists.
                logger.warn("No standard MySQL driver found, attempting JAR scan...");

                try {
                    // Try to find MySQL driver in the classpath
                    String classPath = System.getProperty("java.class.path");
                    // path.separator is ":" or ";", neither of which is special in the regular
                    // expression split expects.
                    String[] paths = classPath.split(System.getProperty("path.separator"));

                    for (String path : paths) {
                        // Only classpath entries whose path mentions mysql or mariadb, in any
                        // case, are opened.
                        if (path.toLowerCase().contains("mysql") || path.toLowerCase().contains("mariadb")) {
                            logger.info("Scanning JAR: " + path);

                            try (JarFile jar = new JarFile(path)) {
                                Enumeration<JarEntry> entries = jar.entries();
                                while (entries.hasMoreElements()) {
                                    JarEntry entry = entries.nextElement();
                                    String name = entry.getName();

                                    // This name test is case-sensitive and requires "mysql", so a
                                    // jar holding only MariaDB classes yields no candidates.
                                    if (name.contains("mysql") && name.contains("Driver") && name.endsWith(".class")) {
                                        logger.info("Found potential driver class: " + name);

                                        // Convert to class name
                                        String className = name.replace('/', '.').replace(".class", "");

                                        try {
                                            Class<?> driverClass = Class.forName(className, true, this.getClass().getClassLoader());
                                            if (Driver.class.isAssignableFrom(driverClass)) {
                                                Driver driver = (Driver) driverClass.getDeclaredConstructor().newInstance();
                                                // Registered explicitly here, since the class's
                                                // static initializer may not have done it.
                                                DriverManager.registerDriver(driver);
                                                logger.info("SUCCESS: Loaded MySQL driver from JAR scan: " + className);
                                                driverLoaded = true;
                                                // This break leaves only the entry loop; the path
                                                // loop goes on to any remaining matching jars.
                                                break;
                                            }
                                        } catch (Exception e) {
                                            logger.info("Failed to load " + className + ": " + e.getMessage());
                                        }
                                    }
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    logger.warn("JAR scan failed: " + e.getMessage());
                }
            }

            // False makes onProxyInitialization skip tables, channels and the web interface.
            if (!driverLoaded) {
                logger.error("Could not load any MySQL driver!");
                return false;
            }

            // Now try to connect
            String url = String.format("jdbc:mysql://%s:%d/%s?sslMode=PREFERRED&serverTimezone=UTC",
                    dbHost, dbPort, dbName);

            logger.info("Attempting connection to: " + url);
            logger.info("Username: " + dbUsername);
            logger.info("Password length: " + dbPassword.length() + " characters");
            logger.info("Password is empty: " + dbPassword.isEmpty());

            // Create properties for connection
            Properties props = new Properties();
            // Credentials go in Properties instead of the URL, so they never appear in the logged
            // URL.
            props.setProperty("user", dbUsername);
            props.setProperty("password", dbPassword);

            // Throws SQLException when no registered driver accepts the URL or the server refuses
            // the login, which the catch below turns into false.
            database = DriverManager.getConnection(url, props);

            if (database != null && !database.isClosed()) {
                logger.info("✓ Successfully connected to MySQL database!");

                // Test the connection with a simple query
                try (Statement stmt = database.createStatement();
                     ResultSet rs = stmt.executeQuery("SELECT 1 as test")) {

                    // Both paths return true once the connection is open; the query adds only a
                    // log line, and if it throws, the SQLException catch returns false while the
                    // field still holds the opened connection.
                    if (rs.next()) {
                        logger.info("✓ Database test query successful");
                        return true;
                    }
                }

                return true;
            } else {
                logger.error("Connection object is null or closed");
                return false;
            }

        } catch (SQLException e) {
            // Error code and SQL state are logged separately, since the message alone often hides
            // which stage failed.
            logger.error("SQL Exception during connection:");
            logger.error("Message: " + e.getMessage());
            logger.error("Error Code: " + e.getErrorCode());
            logger.error("SQL State: " + e.getSQLState());

            if (e.getCause() != null) {
                logger.error("Cause: " + e.getCause().getMessage());
            }

            return false;
        } catch (Exception e) {
            // Non-SQL failures reach here; the stack trace goes to standard error instead of the
            // plugin logger.
            logger.error("Unexpected error during database connection:");
            logger.error("Type: " + e.getClass().getSimpleName());
            logger.error("Message: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    // Creates five prefixed tables with CREATE TABLE IF NOT EXISTS, then tries to add item_name
    // and item_amount to an older auctions table; needs an open connection and the loaded prefix.
    private void createTables() {
        // The statement comes from the shared connection; try-with-resources closes it even when a
        // create fails.
        try (Statement stmt = database.createStatement()) {

            // Auctions table
            String createAuctionsTable = "CREATE TABLE IF NOT EXISTS " + tablePrefix + "_auctions (" +
                    "id VARCHAR(36) PRIMARY KEY," +
                    "server VARCHAR(50) NOT NULL," +
                    "item_data LONGBLOB NOT NULL," +
                    "item_name VARCHAR(255)," +
                    "item_amount INT DEFAULT 1," +
                    "price DECIMAL(15,2) NOT NULL," +
                    "seller_uuid VARCHAR(36) NOT NULL," +
                    "seller_name VARCHAR(16) NOT NULL," +
                    "seller_server VARCHAR(50) NOT NULL," +
                    "listed_at BIGINT NOT NULL," +
                    "expires_at BIGINT NOT NULL," +
                    "created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP," +
                    "INDEX idx_server (server)," +
                    "INDEX idx_seller (seller_uuid)," +
                    "INDEX idx_seller_server (seller_uuid, seller_server)," +
                    "INDEX idx_expires (expires_at)" +
                    ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";

            // Cross-server purchases queue
            String createCrossServerQueue = "CREATE TABLE IF NOT EXISTS " + tablePrefix + "_cross_server_purchases (" +
                    "id INT AUTO_INCREMENT PRIMARY KEY," +
                    "auction_id VARCHAR(36) NOT NULL," +
                    "buyer_uuid VARCHAR(36) NOT NULL," +
                    "buyer_name VARCHAR(16) NOT NULL," +
                    "buyer_server VARCHAR(50) NOT NULL," +
                    "seller_uuid VARCHAR(36) NOT NULL," +
                    "seller_name VARCHAR(16) NOT NULL," +
                    "seller_server VARCHAR(50) NOT NULL," +
                    "item_data LONGBLOB NOT NULL," +
                    "price DECIMAL(15,2) NOT NULL," +
                    "purchase_time BIGINT NOT NULL," +
                    "delivered BOOLEAN DEFAULT FALSE," +
                    "created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP," +
                    "INDEX idx_buyer (buyer_uuid, buyer_server)," +
                    "INDEX idx_delivered (delivered)" +
                    ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";

            // One row per server, keyed by its name; MySQL refreshes updated_at on every row
            // update.
            String createServerActivity = "CREATE TABLE IF NOT EXISTS " + tablePrefix + "_server_activity (" +
                    "server_name VARCHAR(50) PRIMARY KEY," +
                    "last_activity BIGINT NOT NULL," +
                    "auction_count INT DEFAULT 0," +
                    "updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP" +
                    ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";

            // Every column except id and transaction_time may be null, and transaction_type
            // accepts only the five listed names.
            String createTransactionLog = "CREATE TABLE IF NOT EXISTS " + tablePrefix + "_transaction_log (" +
                    "id INT AUTO_INCREMENT PRIMARY KEY," +
                    "auction_id VARCHAR(36)," +
                    "buyer_uuid VARCHAR(36)," +
                    "buyer_name VARCHAR(16)," +
                    "buyer_server VARCHAR(50)," +
                    "seller_uuid VARCHAR(36)," +
                    "seller_name VARCHAR(16)," +
                    "seller_server VARCHAR(50)," +
                    "item_server VARCHAR(50)," +
                    "price DECIMAL(15,2)," +
                    "transaction_type ENUM('PURCHASE', 'CANCEL', 'EXPIRE', 'LISTING', 'CROSS_SERVER_PURCHASE')," +
                    "transaction_time BIGINT NOT NULL," +
                    "created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP," +
                    "INDEX idx_time (transaction_time)," +
                    "INDEX idx_servers (buyer_server, seller_server)" +
                    ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";

            // Pending payments table
            String createPendingPayments = "CREATE TABLE IF NOT EXISTS " + tablePrefix + "_pending_payments (" +
                    "id INT AUTO_INCREMENT PRIMARY KEY," +
                    "player_uuid VARCHAR(36) NOT NULL," +
                    "player_name VARCHAR(16) NOT NULL," +
                    "amount DECIMAL(15,2) NOT NULL," +
                    "from_server VARCHAR(50) NOT NULL," +
                    "payment_time BIGINT NOT NULL," +
                    "delivered BOOLEAN DEFAULT FALSE," +
                    "created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP," +
                    "INDEX idx_player (player_uuid)," +
                    "INDEX idx_delivered (delivered)" +
                    ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";

            // IF NOT EXISTS lets every startup run these again; a table that already exists keeps
            // its old columns, which is why the ALTER step follows.
            stmt.executeUpdate(createAuctionsTable);
            stmt.executeUpdate(createCrossServerQueue);
            stmt.executeUpdate(createServerActivity);
            stmt.executeUpdate(createTransactionLog);
            stmt.executeUpdate(createPendingPayments);
            // Closing again at the end of the try block has no further effect, because closing a
            // closed JDBC Statement does nothing.
            stmt.close();

            logger.info("Database tables created/verified successfully with prefix: " + tablePrefix);

            // Add missing columns to tables created without them
            try {
                // A separate statement, used only for the column additions.
                Statement fixStmt = database.createStatement();

                // Try to add item_name column if missing
                try {
                    // Fails with SQLException when the column is already present, which is the
                    // usual case after the first startup, and the catch ignores it.
                    fixStmt.executeUpdate("ALTER TABLE " + tablePrefix + "_auctions ADD COLUMN item_name VARCHAR(255) AFTER item_data");
                    logger.info("Added item_name column to " + tablePrefix + "_auctions");
                } catch (SQLException e) {
                    // Column already exists, that's fine
                }

                // Try to add item_amount column if missing
                try {
                    // Placed AFTER item_name, so it must run after the item_name step, which
                    // guarantees that column exists.
                    fixStmt.executeUpdate("ALTER TABLE " + tablePrefix + "_auctions ADD COLUMN item_amount INT DEFAULT 1 AFTER item_name");
                    logger.info("Added item_amount column to " + tablePrefix + "_auctions");
                } catch (SQLException e) {
                    // Column already exists, that's fine
                }

                fixStmt.close();
            } catch (SQLException e) {
                // Reached only if the statement itself cannot be created; failures of the single
                // ALTERs are caught inside.
                logger.warn("Failed to verify item_name/item_amount columns on " + tablePrefix + "_auctions: " + e.getMessage());
            }

        } catch (SQLException e) {
            // A failing CREATE skips the remaining creates and the column step; startup still goes
            // on.
            logger.error("Failed to create database tables: " + e.getMessage());
        }
    }

    // Getters
    public ProxyServer getProxy() { return proxy; }
    public Logger getLogger() { return logger; }
    public Path getDataDirectory() { return dataDirectory; }
    // Returns null when connecting failed; onProxyShutdown closes this connection at shutdown.
    public Connection getDatabase() { return database; }
    // Other components must use this prefix to reach the tables created above.
    public String getTablePrefix() { return tablePrefix; }
}
