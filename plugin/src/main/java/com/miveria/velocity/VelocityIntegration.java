/*
 * Keeps a shared MySQL database through which several servers running the auction plugin share one
 * set of listings and pass items and money between servers. The constructor only reads
 * configuration, and initialize() must then connect and create or patch the tables, because every
 * public database method first checks the initialized flag and does nothing, returns an empty
 * result or throws until that flag is set. Listings are stored in the auctions table as
 * Bukkit-serialized item bytes. Purchases, cancelled listings and expired listings become rows in
 * the cross-server purchases queue, and money owed to sellers becomes rows in the pending payments
 * queue. The delivery methods read these queues on an async task and hand out items or money on
 * the main thread, after claiming each row through markDelivered. All methods share the single
 * Connection held in the database field.
 */
package com.miveria.velocity;

import com.miveria.AuctionHouse;
import com.miveria.util.MessageManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemoryConfiguration;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * Handles integration with Velocity plugin for cross-server functionality
 */
public class VelocityIntegration {

    /**
     * Gives access to logging, config, the server name and the plugin instance, which owns the
     * scheduled tasks.
     */
    public interface PluginLogger {
        void info(String message);
        void warning(String message);
        void severe(String message);
        FileConfiguration getConfig();
        /**
         * The value returned here is compared with the buyer_server column to decide which queued
         * rows this server may deliver, and it is sent as the buyer's server with cross-server
         * payment requests.
         */
        String getServerName();
        Plugin getPlugin();
    }

    /**
     * Supplies the configuration for the prefix, the table prefix and the database settings, and
     * names the plugin that owns every scheduled task; currencySymbol is read from the
     * AuctionHouse config instead.
     */
    private final PluginLogger pluginLogger;
    private final AuctionHouse plugin;
    /**
     * Read once at construction and used for purchase messages; deliverPendingPayments reads the
     * symbol again on each run from pluginLogger's config.
     */
    private final String currencySymbol;  
    private final MessageManager msg;

    /**
     * The one connection shared by the main thread and all async tasks. It stays null until
     * connectToDatabase succeeds, and its autocommit mode is changed only inside
     * cancelListingFromWeb.
     */
    private Connection database;
    /**
     * Becomes true only after both the connection and the table step have succeeded, and never
     * goes back to false in the shown code.
     */
    private boolean initialized = false;
    private String prefix;

    /**
     * Filled by loadDatabaseConfig during construction and used only to build the JDBC URL and the
     * login properties.
     */
    private String dbHost;
    private int dbPort;
    private String dbName;
    private String dbUsername;
    private String dbPassword;
    /**
     * Joined to a fixed suffix for every table name. For example, "ah" gives ah_auctions and
     * ah_pending_payments, so two plugin setups that use different prefixes can share one schema.
     */
    private String tablePrefix;

    public VelocityIntegration(AuctionHouse plugin, PluginLogger pluginLogger) {
        this.plugin = plugin;
        this.currencySymbol = plugin.getConfig().getString("currency-symbol", "$");
        this.msg = plugin.getMessageManager();
        this.pluginLogger = pluginLogger;
        this.prefix = pluginLogger.getConfig().getString("prefix", "&8[&6AuctionHouse&8] &r").replace("&", "§");
        // Defaults to "ah" when the key is absent. The value is concatenated straight into the SQL
        // text, not bound as a parameter.
        this.tablePrefix = pluginLogger.getConfig().getString("table-prefix", "ah");

        // Only the settings are read here. No connection exists until initialize() is called, so
        // config changes made after construction do not affect the connection.
        loadDatabaseConfig();
    }

    /**
     * Initialize Velocity integration
     */
    public boolean initialize() {
        // Returns false without throwing when the connection fails. An exception from createTables
        // is also turned into false, and in both cases initialized stays false, so the rest of the
        // class stays inert.
        try {
            if (!connectToDatabase()) {
                return false;
            }

            createTables();
            initialized = true;
            pluginLogger.info("Velocity integration initialized successfully");
            return true;
        } catch (Exception e) {
            pluginLogger.severe("Failed to initialize Velocity integration: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Each key falls back to its own default. For example, a config without velocity.database.port
     * connects to port 3306.
     */
    private void loadDatabaseConfig() {
        FileConfiguration config = pluginLogger.getConfig();
        this.dbHost = config.getString("velocity.database.host", "localhost");
        this.dbPort = config.getInt("velocity.database.port", 3306);
        this.dbName = config.getString("velocity.database.name", "auctionhouse");
        this.dbUsername = config.getString("velocity.database.username", "auctionhouse_user");
        this.dbPassword = config.getString("velocity.database.password", "password");
    }

    /**
     * Loads the bundled MySQL driver and opens the database connection
     */
    private boolean connectToDatabase() {
        // Class.forName loads the relocated driver class, and loading it registers the driver with
        // DriverManager. The newer class name is tried first and the legacy name second; if
        // neither is present, the method gives up before any URL is built.
        try {
            pluginLogger.info("Connecting to MySQL database...");

            try {
                Class.forName("com.miveria.libs.mysql.cj.jdbc.Driver");
                pluginLogger.info("MySQL driver loaded successfully");
            } catch (ClassNotFoundException e) {
                pluginLogger.warning("MySQL driver not found, trying alternative...");
                try {
                    Class.forName("com.miveria.libs.mysql.jdbc.Driver");
                    pluginLogger.info("Legacy MySQL driver loaded");
                } catch (ClassNotFoundException ex) {
                    pluginLogger.severe("No MySQL driver found!");
                    return false;
                }
            }

            // autoReconnect lets the single shared connection recover after the server drops it
            // while idle. The connection is encrypted whenever the database server offers TLS.
            String url = String.format(
                    "jdbc:mysql://%s:%d/%s?" +
                            "sslMode=PREFERRED&" +
                            "serverTimezone=UTC&" +
                            "autoReconnect=true",
                    dbHost, dbPort, dbName
            );

            // Only the URL and the username are logged; the password goes only into the Properties
            // object.
            pluginLogger.info("Connecting to: " + url);
            pluginLogger.info("Username: " + dbUsername);

            Properties props = new Properties();
            props.setProperty("user", dbUsername);
            props.setProperty("password", dbPassword);

            // DriverManager selects the registered driver that accepts a jdbc:mysql URL, and the
            // user and password are passed as connection properties rather than inside the URL.
            this.database = DriverManager.getConnection(url, props);

            // A closed or null connection counts as failure, so the test query below runs only on
            // an open connection.
            if (database == null || database.isClosed()) {
                return false;
            }

            pluginLogger.info("✓ Successfully connected to MySQL database!");

            // A round trip that proves the connection answers queries. If the query returns no row
            // the method still returns true; only a thrown SQLException fails it.
            try (Statement stmt = database.createStatement();
                 ResultSet rs = stmt.executeQuery("SELECT 1 as test")) {
                if (rs.next()) {
                    pluginLogger.info("✓ Database test query successful");
                }
            }

            return true;

        } catch (SQLException e) {
            pluginLogger.severe("SQL Exception during connection:");
            pluginLogger.severe("Message: " + e.getMessage());
            pluginLogger.severe("Error Code: " + e.getErrorCode());
            pluginLogger.severe("SQL State: " + e.getSQLState());
            return false;
        } catch (Exception e) {
            pluginLogger.severe("Unexpected error: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Run on every successful initialize. Each CREATE uses IF NOT EXISTS, so existing tables and
     * rows are left as they are and only missing tables are made.
     */
    private void createTables() throws SQLException {
        Statement stmt = database.createStatement();

        // Listings, one row each, keyed by the string id the callers pass in. The insert methods
        // store the listing server in both server and seller_server, and expires_at holds epoch
        // milliseconds compared with System.currentTimeMillis().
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

        // The item hand-over queue. It holds purchases, cancelled listings and expired listings. A
        // price of 0 marks a returned listing, and a buyer_server of 'ANY' lets whichever server
        // the player joins deliver the item.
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

        // One row per server name, updated by updateServerActivity each time a listing is added.
        String createServerActivity = "CREATE TABLE IF NOT EXISTS " + tablePrefix + "_server_activity (" +
                "server_name VARCHAR(50) PRIMARY KEY," +
                "last_activity BIGINT NOT NULL," +
                "auction_count INT DEFAULT 0," +
                "updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP" +
                ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";

        // An append-only history written by logTransaction. The shown code writes only the LISTING
        // and EXPIRE types; a type outside the ENUM list cannot be stored.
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

        // Money owed to players. Rows are delivered on any server, because the payment query
        // filters on nothing but the delivered flag.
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

        // All five tables must exist before the ALTER statements below run, since those statements
        // refer to them.
        stmt.executeUpdate(createAuctionsTable);
        stmt.executeUpdate(createCrossServerQueue);
        stmt.executeUpdate(createServerActivity);
        stmt.executeUpdate(createTransactionLog);
        stmt.executeUpdate(createPendingPayments);

        stmt.close();
        pluginLogger.info("Database tables created/verified successfully with prefix: " + tablePrefix);


        // Adds columns that tables created before those columns existed do not have. On a table
        // that already has the column MySQL raises a duplicate-column error, which each empty
        // catch swallows, so each ALTER succeeds or fails on its own.
        try {
            Statement fixStmt = database.createStatement();

            try {
                fixStmt.executeUpdate("ALTER TABLE " + tablePrefix + "_auctions ADD COLUMN item_name VARCHAR(255) AFTER item_data");
                pluginLogger.info("✓ Added item_name column to " + tablePrefix + "_auctions");
            } catch (SQLException e) {
            }

            try {
                fixStmt.executeUpdate("ALTER TABLE " + tablePrefix + "_auctions ADD COLUMN item_amount INT DEFAULT 1 AFTER item_name");
                pluginLogger.info("✓ Added item_amount column to " + tablePrefix + "_auctions");
            } catch (SQLException e) {
            }

            try {
                fixStmt.executeUpdate("ALTER TABLE " + tablePrefix + "_cross_server_purchases ADD COLUMN seller_name VARCHAR(16) AFTER seller_uuid");
                pluginLogger.info("✓ Added seller_name column to " + tablePrefix + "_cross_server_purchases");
            } catch (SQLException e) {
            }

            fixStmt.close();

            fixStmt = database.createStatement();
            // Removes queued and listed rows whose item blob is missing or shorter than 10 bytes.
            // That is the same threshold deserializeItemStackBukkit rejects, so such rows could
            // never become an item. This runs at every startup.
            fixStmt.executeUpdate("DELETE FROM " + tablePrefix + "_cross_server_purchases WHERE item_data IS NULL OR LENGTH(item_data) < 10");
            fixStmt.executeUpdate("DELETE FROM " + tablePrefix + "_auctions WHERE item_data IS NULL OR LENGTH(item_data) < 10");
            fixStmt.close();
            pluginLogger.info("✓ Cleaned up corrupted item data from database");

        } catch (SQLException e) {
            pluginLogger.warning("Could not auto-fix database schema: " + e.getMessage());
        }
    }

    /**
     * Serialize ItemStack using Bukkit serialization
     */
    public byte[] serializeItemStackBukkit(ItemStack item) {
        // Returns null for a null item, which the callers treat as a serialization failure and
        // stop on. BukkitObjectOutputStream writes ConfigurationSerializable objects such as
        // ItemStack, so item metadata is kept in the bytes.
        if (item == null || item.getType() == null) return null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            BukkitObjectOutputStream boos = new BukkitObjectOutputStream(baos);
            boos.writeObject(item);
            // Closing flushes the object stream's internal buffer into baos; reading toByteArray
            // before that could return incomplete data.
            boos.close();
            return baos.toByteArray();
        } catch (Exception e) {
            pluginLogger.severe("Error serializing item: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Removes a listing only when it belongs to playerUuid, and queues its item back to that
     * player. The delete and the queue insert share one transaction, so both happen or neither
     * does. Returns false when the integration is not initialized, when no listing matches, when
     * the listing is already gone, or on any SQL error.
     */
    public boolean cancelListingFromWeb(String auctionId, String playerUuid) {
        if (!initialized) {
            return false;
        }

        // The driver runs every statement under the connection's own lock, so holding it keeps
        // other threads' statements out of this transaction until it ends.
        synchronized (database) {
            try {
          
                // Starts a manual transaction. Every exit path resets autocommit to true, because
                // the same connection serves all other methods, and those expect each statement to
                // commit on its own.
                database.setAutoCommit(false);

                String selectQuery = "SELECT * FROM " + tablePrefix + "_auctions WHERE id = ? AND seller_uuid = ?";
                PreparedStatement selectStmt = database.prepareStatement(selectQuery);
                selectStmt.setString(1, auctionId);
                selectStmt.setString(2, playerUuid);

                ResultSet rs = selectStmt.executeQuery();
                // No row means the id does not exist or the listing belongs to another seller.
                // Both cases end the same way, with nothing changed.
                if (!rs.next()) {
                    rs.close();
                    selectStmt.close();
                    database.rollback();
                    database.setAutoCommit(true);
                    return false;
                }

                // The stored bytes are copied to the return row unchanged; they are not decoded
                // here, so decoding problems appear only at delivery.
                byte[] itemData = rs.getBytes("item_data");
                String sellerName = rs.getString("seller_name");
                rs.close();
                selectStmt.close();

         
                String deleteQuery = "DELETE FROM " + tablePrefix + "_auctions WHERE id = ?";
                PreparedStatement deleteStmt = database.prepareStatement(deleteQuery);
                deleteStmt.setString(1, auctionId);
                int deletedRows = deleteStmt.executeUpdate();
                deleteStmt.close();

                // A purchase that took the listing meanwhile leaves nothing to return.
                if (deletedRows == 0) {
                    database.rollback();
                    database.setAutoCommit(true);
                    return false;
                }

          
                String insertReturn = "INSERT INTO " + tablePrefix + "_cross_server_purchases " +
                        "(auction_id, buyer_uuid, buyer_name, buyer_server, seller_uuid, seller_name, seller_server, " +
                        "item_data, price, purchase_time, delivered) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

                PreparedStatement insertStmt = database.prepareStatement(insertReturn);
                insertStmt.setString(1, auctionId);
                insertStmt.setString(2, playerUuid);
                // The seller is also the recipient, so the seller's name fills buyer_name and
                // seller_name.
                insertStmt.setString(3, sellerName);
                // 'ANY' lets the seller receive the item on whichever server they are next seen
                // on, rather than on the server the listing came from.
                insertStmt.setString(4, "ANY");
                insertStmt.setString(5, playerUuid);
                insertStmt.setString(6, sellerName);
                // 'web' is stored as the origin server and is shown to the player as the server
                // name in the returned-item message.
                insertStmt.setString(7, "web");
                insertStmt.setBytes(8, itemData);
                // The zero price is what the delivery code reads as a cancellation, so the player
                // sees the returned-item message rather than the purchase message.
                insertStmt.setDouble(9, 0.0);
                insertStmt.setLong(10, System.currentTimeMillis());
                insertStmt.setBoolean(11, false);
                insertStmt.executeUpdate();
                insertStmt.close();

           
                // Only here do the delete and the insert become visible to other connections, and
                // they become visible together.
                database.commit();
                database.setAutoCommit(true);

                pluginLogger.info("✓ WEB CANCEL: " + auctionId + " -> buyer_server='ANY' for " + sellerName);
                return true;

            } catch (SQLException e) {
                pluginLogger.severe("✗ Web cancel failed: " + e.getMessage());
                e.printStackTrace();
                try {
                    database.rollback();
                    database.setAutoCommit(true);
                } catch (SQLException ex) {
                    pluginLogger.severe("Rollback error: " + ex.getMessage());
                }
                return false;
            }
        }
    }

    /**
     * Returns null, after logging a warning or an error, for null or empty data, data under 10
     * bytes, a failed read, a null object or an AIR item. Callers treat null as "undeliverable" or
     * "skip this listing".
     */
    private ItemStack deserializeItemStackBukkit(byte[] data) {
        if (data == null || data.length == 0) {
            pluginLogger.warning("Attempted to deserialize null or empty item data");
            return null;
        }

        // The 10-byte minimum is the same threshold that createTables and
        // deliverCrossServerPurchases use to find corrupted rows.
        if (data.length < 10) {
            pluginLogger.warning("Item data too small to be valid (" + data.length + " bytes)");
            return null;
        }

        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            BukkitObjectInputStream bois = new BukkitObjectInputStream(bais);
            // If the stored object is not an ItemStack, the cast throws ClassCastException, which
            // the general catch below logs before returning null.
            ItemStack item = (ItemStack) bois.readObject();
            bois.close();

            if (item == null) {
                pluginLogger.warning("Deserialized item is null");
                return null;
            }

            // AIR is compared by its enum name, and an AIR stack is rejected because it cannot be
            // placed in an inventory or shown as a listing.
            if (item.getType() == null || item.getType().name().equals("AIR")) {
                pluginLogger.warning("Deserialized item is null or AIR");
                return null;
            }

            return item;
        } catch (Exception e) {
            pluginLogger.severe("Error deserializing item (" + data.length + " bytes): " + e.getMessage());
            // Shows at most the first 20 bytes in hex for diagnosis. Data of 10 to 19 bytes is
            // printed in full, and longer data is cut at 20.
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < Math.min(20, data.length); i++) {
                hex.append(String.format("%02X ", data[i]));
            }
            pluginLogger.severe("Item data start (hex): " + hex);
            return null;
        }
    }

    /**
     * Runs on the caller's thread and throws instead of logging, so the caller learns whether the
     * delete worked. A missing id is not an error; it just logs 0 deleted rows.
     */
    public void removeAuctionFromDatabaseDirectly(String auctionId) throws SQLException {
        if (!initialized) {
            throw new SQLException("VelocityIntegration not initialized");
        }

        String deleteAuction = "DELETE FROM " + tablePrefix + "_auctions WHERE id = ?";
        PreparedStatement stmt = database.prepareStatement(deleteAuction);
        stmt.setString(1, auctionId);
        int deleted = stmt.executeUpdate();
        stmt.close();

        pluginLogger.info("[DB-SYNC] Deleted " + deleted + " auction(s) with ID: " + auctionId);
    }

    /**
     * Cross-server purchase: the buyer gets the item here, the payment is routed to the seller's server
     */
    public boolean purchaseItemCrossServer(Player buyer, UUID sellerUuid, double price, ItemStack item, String itemName, String sellerServerName) {
        // Does not write to the database. The order is: check the balance, withdraw, give the
        // item, then ask the payment handler to pay the seller on sellerServerName. Any failure
        // before the item is given leaves the buyer's money where it started.
        try {
            // For example, a price of 12.5 shows as "12.50" together with the configured currency
            // symbol.
            if (!plugin.getEconomy().has(buyer, price)) {
                Map<String, String> p = new HashMap<>();
                p.put("price", String.format("%.2f", price));
                p.put("currency", currencySymbol);
                msg.send(buyer, msg.getMessage("buy.not-enough-money", p));
                return false;
            }

            // When the economy refuses the withdrawal, nothing has been taken and no item is
            // given.
            if (!plugin.getEconomy().withdrawPlayer(buyer, price).transactionSuccess()) {
                msg.send(buyer, msg.getMessage("errors.transaction-failed"));
                return false;
            }

            pluginLogger.info(String.format("Withdrew %.2f from %s for cross-server purchase", price, buyer.getName()));

            // The item is checked only after the money is taken, so a null item leads to a deposit
            // of the same amount back to the buyer.
            if (item == null) {
                plugin.getEconomy().depositPlayer(buyer, price);
                msg.send(buyer, msg.getMessage("velocity.delivery-failed-refunded"));
                return false;
            }

            
            // Items that do not fit are dropped at the buyer's feet, as in the other deliveries.
            for (ItemStack leftover : buyer.getInventory().addItem(item).values()) {
                buyer.getWorld().dropItemNaturally(buyer.getLocation(), leftover);
            }
            msg.send(buyer, msg.getMessage("velocity.item-purchased-transferring"));

            String buyerServerName = pluginLogger.getServerName();

            // With no payment handler the buyer is told, but the method still returns true because
            // the item has already been handed over.
            if (plugin.getCrossServerPaymentHandler() != null) {
                plugin.getCrossServerPaymentHandler().requestCrossServerPayment(
                        buyer.getUniqueId(),
                        sellerUuid,
                        price,
                        sellerServerName,
                        itemName,
                        buyerServerName
                );
                pluginLogger.info(String.format("Sent cross-server payment request: %.2f to %s on server %s",
                        price, sellerUuid, sellerServerName));
            } else {
                pluginLogger.warning("Cross-server payment handler not available!");
                msg.send(buyer, msg.getMessage("velocity.payment-system-unavailable"));
            }

            return true;

        } catch (Exception e) {
            pluginLogger.severe("Error in cross-server purchase: " + e.getMessage());
            e.printStackTrace();
            msg.send(buyer, msg.getMessage("errors.transaction-failed"));
            return false;
        }
    }

    /**
     * Writes one undelivered payment row for playerUuid. deliverPendingPayments later deposits it
     * on whichever server runs first, because its query does not filter by server. The amount is
     * stored as DECIMAL(15,2), so it keeps two decimal places.
     */
    public void queuePayment(String playerUuid, String playerName, double amount, String fromServer) {
        if (!initialized) {
            return;
        }

        try {
            String insertPayment = "INSERT INTO " + tablePrefix + "_pending_payments " +
                    "(player_uuid, player_name, amount, from_server, payment_time, delivered) " +
                    "VALUES (?, ?, ?, ?, ?, ?)";

            PreparedStatement stmt = database.prepareStatement(insertPayment);
            stmt.setString(1, playerUuid);
            stmt.setString(2, playerName);
            stmt.setDouble(3, amount);
            stmt.setString(4, fromServer);
            stmt.setLong(5, System.currentTimeMillis());
            stmt.setBoolean(6, false);
            stmt.executeUpdate();
            stmt.close();

            pluginLogger.info("Queued payment: " + playerName + " will receive $" + amount + " on any AuctionHouse server (sold from: " + fromServer + ")");

        } catch (SQLException e) {
            pluginLogger.severe("Failed to queue payment: " + e.getMessage());
        }
    }

    /**
     * Returns a map from row id to amount for the player's undelivered payments. It is empty when
     * the integration is not initialized, when nothing is owed, or after an SQL error, and callers
     * cannot tell these cases apart. Reading does not mark anything, so pair this with
     * markPaymentsDelivered.
     */
    public Map<Integer, Double> getPendingPayments(String playerUuid) {
        Map<Integer, Double> payments = new HashMap<>();

        if (!initialized) {
            return payments;
        }

        try {
            String selectPayments = "SELECT id, amount FROM " + tablePrefix + "_pending_payments " +
                    "WHERE player_uuid = ? AND delivered = FALSE";

            PreparedStatement stmt = database.prepareStatement(selectPayments);
            stmt.setString(1, playerUuid);

            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                int id = rs.getInt("id");
                double amount = rs.getDouble("amount");
                payments.put(id, amount);
            }

            rs.close();
            stmt.close();
        } catch (SQLException e) {
            pluginLogger.severe("Failed to get pending payments: " + e.getMessage());
        }

        return payments;
    }

    public void markPaymentsDelivered(List<Integer> paymentIds) {
        // The early return for an empty list avoids building "IN ()", which MySQL rejects as a
        // syntax error.
        if (!initialized || paymentIds.isEmpty()) {
            return;
        }

        try {
            // One placeholder per id. For example, ids [4, 7, 9] produce "IN (?,?,?)", bound in
            // list order from index 1.
            String update = "UPDATE " + tablePrefix + "_pending_payments SET delivered = TRUE WHERE id IN (" +
                    String.join(",", Collections.nCopies(paymentIds.size(), "?")) + ")";

            PreparedStatement stmt = database.prepareStatement(update);
            for (int i = 0; i < paymentIds.size(); i++) {
                stmt.setInt(i + 1, paymentIds.get(i));
            }

            stmt.executeUpdate();
            stmt.close();
        } catch (SQLException e) {
            pluginLogger.severe("Failed to mark payments as delivered: " + e.getMessage());
        }
    }


    /**
     * The strict variant of adding a listing: every failure throws SQLException instead of being
     * logged and ignored. It checks that the item decodes, and replaces a colliding id with a
     * random UUID before inserting. The id actually stored may therefore differ from auctionId;
     * only the log shows the new one.
     */
    public void addAuctionToDatabaseSync(String auctionId, ItemStack item, double price, Player seller, long listedAt, long expiresAt, String serverName) throws SQLException {
        if (!initialized) {
            throw new SQLException("Velocity integration not initialized");
        }

        byte[] itemData = serializeItemStackBukkit(item);
        if (itemData == null || itemData.length == 0) {
            pluginLogger.severe("FAILED: Item serialization returned null/empty");
            throw new SQLException("Failed to serialize item");
        }

     
        pluginLogger.info("Serialized item data: " + itemData.length + " bytes");


        // The bytes are decoded before anything is written, so an item that could not be read back
        // is never stored as a listing.
        ItemStack testItem = deserializeItemStackBukkit(itemData);
        if (testItem == null || testItem.getType() == null) {
            pluginLogger.severe("FAILED: Test deserialization failed");
            throw new SQLException("Item serialization test failed");
        }
        pluginLogger.info("Test deserialization: SUCCESS - " + testItem.getType() + " x" + testItem.getAmount());

     
        // The stored name comes from the material, not the display name. For example,
        // DIAMOND_SWORD becomes "DIAMOND SWORD".
        String itemName = item.getType().name().replace("_", " ");
        int itemAmount = item.getAmount();

        String finalAuctionId = auctionId;
        int attempts = 0;
        // Each collision replaces the id with a random UUID and counts one attempt. Five
        // collisions in a row leave attempts at 5, which ends the loop, and the check below turns
        // that into an exception.
        while (attempts < 5) {
            try {
                String checkQuery = "SELECT id FROM " + tablePrefix + "_auctions WHERE id = ?";
                PreparedStatement checkStmt = database.prepareStatement(checkQuery);
                checkStmt.setString(1, finalAuctionId);
                ResultSet rs = checkStmt.executeQuery();

                if (rs.next()) {
                    rs.close();
                    checkStmt.close();
                    finalAuctionId = UUID.randomUUID().toString();
                    attempts++;
                    pluginLogger.warning("Auction ID collision detected, generated new ID: " + finalAuctionId);
                } else {
                    rs.close();
                    checkStmt.close();
                    break;
                }
            } catch (SQLException e) {
                pluginLogger.severe("Error checking auction ID: " + e.getMessage());
                throw e;
            }
        }

        if (attempts >= 5) {
            throw new SQLException("Could not generate unique auction ID after 5 attempts");
        }

      
        // The same server name fills both the server and the seller_server columns.
        String insertAuction = "INSERT INTO " + tablePrefix + "_auctions " +
                "(id, server, item_data, item_name, item_amount, price, seller_uuid, seller_name, seller_server, listed_at, expires_at) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        PreparedStatement stmt = database.prepareStatement(insertAuction);
        stmt.setString(1, finalAuctionId);
        stmt.setString(2, serverName);
        stmt.setBytes(3, itemData);
        stmt.setString(4, itemName);
        stmt.setInt(5, itemAmount);
        stmt.setDouble(6, price);
        stmt.setString(7, seller.getUniqueId().toString());
        stmt.setString(8, seller.getName());
        stmt.setString(9, serverName);
        stmt.setLong(10, listedAt);
        stmt.setLong(11, expiresAt);

        int rowsAffected = stmt.executeUpdate();
        stmt.close();

        // A zero count is treated as failure, so a caller that catches nothing cannot assume a
        // listing was stored.
        if (rowsAffected == 0) {
            throw new SQLException("No rows affected when inserting auction");
        }

        // These follow-up writes report their own failures only in the log and do not undo the
        // listing that was just inserted.
        updateServerActivity(serverName);
        logTransaction(finalAuctionId, null, null, null, seller.getUniqueId().toString(),
                seller.getName(), serverName, serverName, price, "LISTING", System.currentTimeMillis());

        pluginLogger.info("Successfully added auction " + finalAuctionId + " to database (SYNC)");
    }

    /**
     * Add auction to database with proper error handling
     */
    public void addAuctionToDatabase(String auctionId, ItemStack item, double price, Player seller, long listedAt, long expiresAt, String serverName) {
        // Performs the same insert as addAuctionToDatabaseSync, but uses the id as given, with no
        // collision check or decode test, and reports every failure only in the log. An id that
        // already exists fails on the primary key and is logged.
        if (!initialized) {
            pluginLogger.severe("Cannot add auction - Velocity integration not initialized!");
            return;
        }

        try {
            byte[] itemData = serializeItemStackBukkit(item);

            // serializeItemStackBukkit returns null for a null item too, so the item.getType()
            // call below never sees a null item.
            if (itemData == null) {
                pluginLogger.warning("Failed to serialize item for auction " + auctionId);
                return;
            }

            String itemName = item.getType().name().replace("_", " ");
            int itemAmount = item.getAmount();

            String insertAuction = "INSERT INTO " + tablePrefix + "_auctions " +
                    "(id, server, item_data, item_name, item_amount, price, seller_uuid, seller_name, seller_server, listed_at, expires_at) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

            PreparedStatement stmt = database.prepareStatement(insertAuction);
            stmt.setString(1, auctionId);
            stmt.setString(2, serverName);
            stmt.setBytes(3, itemData);
            stmt.setString(4, itemName);
            stmt.setInt(5, itemAmount);
            stmt.setDouble(6, price);
            stmt.setString(7, seller.getUniqueId().toString());
            stmt.setString(8, seller.getName());
            stmt.setString(9, serverName);
            stmt.setLong(10, listedAt);
            stmt.setLong(11, expiresAt);
            stmt.executeUpdate();
            stmt.close();

            updateServerActivity(serverName);
            logTransaction(auctionId, null, null, null, seller.getUniqueId().toString(),
                    seller.getName(), serverName, serverName, price, "LISTING", System.currentTimeMillis());

            pluginLogger.info("Added auction " + auctionId + " to database for server " + serverName);

        } catch (SQLException e) {
            pluginLogger.severe("Failed to add auction to database: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Queue cross-server purchase with proper error handling
     */
    public void queueCrossServerPurchase(String auctionId, String buyerUuid, String buyerName, String buyerServer,
                                         String sellerUuid, String sellerName, String sellerServer, ItemStack item, double price) {
        // Queues a bought item for buyerUuid. It is delivered on buyerServer, or on any server
        // when buyerServer is 'ANY'. A price above zero makes the delivery show the purchase
        // message, while a price of 0 would be shown as a returned listing.
        if (!initialized) {
            pluginLogger.severe("Cannot queue cross-server purchase - not initialized");
            return;
        }

        try {
            byte[] itemData = serializeItemStackBukkit(item);

            if (itemData == null) {
                pluginLogger.severe("Failed to serialize item for cross-server purchase");
                return;
            }

            String insertPurchase = "INSERT INTO " + tablePrefix + "_cross_server_purchases " +
                    "(auction_id, buyer_uuid, buyer_name, buyer_server, seller_uuid, seller_name, seller_server, " +
                    "item_data, price, purchase_time, delivered) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

            PreparedStatement stmt = database.prepareStatement(insertPurchase);
            stmt.setString(1, auctionId);
            stmt.setString(2, buyerUuid);
            stmt.setString(3, buyerName);
            stmt.setString(4, buyerServer);
            stmt.setString(5, sellerUuid);
            stmt.setString(6, sellerName);
            stmt.setString(7, sellerServer);
            stmt.setBytes(8, itemData);
            stmt.setDouble(9, price);
            stmt.setLong(10, System.currentTimeMillis());
            stmt.setBoolean(11, false);
            stmt.executeUpdate();
            stmt.close();

            pluginLogger.info("Queued cross-server purchase: " + buyerName + " bought " + item.getType() + " (will deliver on server: " + buyerServer + ")");

        } catch (SQLException e) {
            pluginLogger.severe("Failed to queue cross-server purchase: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Queues a cancelled listing's item back to its owner, who is stored as both buyer and seller.
     * The price of 0 makes the delivery show the return message, and a targetServer of 'ANY' lets
     * any server deliver it.
     */
    public void queueCrossServerReturn(String auctionId, String playerUuid, String playerName, String targetServer, ItemStack item) {
        if (!initialized) {
            pluginLogger.severe("Cannot queue cross-server return - not initialized");
            return;
        }

        try {
            byte[] itemData = serializeItemStackBukkit(item);

            if (itemData == null) {
                pluginLogger.severe("Failed to serialize item for cross-server return");
                return;
            }

            String insertReturn = "INSERT INTO " + tablePrefix + "_cross_server_purchases " +
                    "(auction_id, buyer_uuid, buyer_name, buyer_server, seller_uuid, seller_name, seller_server, " +
                    "item_data, price, purchase_time, delivered) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

            PreparedStatement stmt = database.prepareStatement(insertReturn);
            stmt.setString(1, auctionId);
            stmt.setString(2, playerUuid);
            stmt.setString(3, playerName);
            stmt.setString(4, targetServer);  
            stmt.setString(5, playerUuid);  
            stmt.setString(6, playerName);
            stmt.setString(7, targetServer);
            stmt.setBytes(8, itemData);
            stmt.setDouble(9, 0);
            stmt.setLong(10, System.currentTimeMillis());
            stmt.setBoolean(11, false);
            stmt.executeUpdate();
            stmt.close();

            if ("ANY".equals(targetServer)) {
                pluginLogger.info("Queued cross-server return: " + playerName + " cancelled listing of " + item.getType() + " (will deliver on ANY server)");
            } else {
                pluginLogger.info("Queued cross-server return: " + playerName + " cancelled listing of " + item.getType() + " (will deliver on server: " + targetServer + ")");
            }

        } catch (SQLException e) {
            pluginLogger.severe("Failed to queue cross-server return: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Sets one queued row's delivered flag, only if it is not set so already. True when this call
     * changed it, so a row that another server or an earlier run has taken is skipped.
     */
    private boolean markDelivered(String table, int id, boolean delivered) {
        // The table argument is a suffix joined to tablePrefix; for example, "_pending_payments"
        // gives ah_pending_payments. Matching on the opposite old value makes this a
        // compare-and-set: with delivered true the row changes only if it is still false, so
        // exactly one caller gets true. Passing false gives a claimed row back. An SQL error
        // returns false, and callers then skip the row.
        try (PreparedStatement stmt = database.prepareStatement(
                "UPDATE " + tablePrefix + table + " SET delivered = ? WHERE id = ? AND delivered = ?")) {
            stmt.setBoolean(1, delivered);
            stmt.setInt(2, id);
            stmt.setBoolean(3, !delivered);
            return stmt.executeUpdate() == 1;
        } catch (SQLException e) {
            pluginLogger.severe("Failed to mark row " + id + " of " + tablePrefix + table + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Delivers a joining player's queued items. The read and the cleanup of corrupted rows run off
     * the main thread, inventory changes run on the main thread, and the final flag and delete
     * statements run off it again, so no database call holds up the server tick.
     */
    public void deliverCrossServerPurchases(Player player) {
        if (!initialized) {
            return;
        }

        // The player object is captured here and used later on the main thread. If the player has
        // left by then, nothing is delivered and the rows wait for the next join.
        Bukkit.getScheduler().runTaskAsynchronously(pluginLogger.getPlugin(), () -> {
            try {
                String selectPurchases = "SELECT id, auction_id, item_data, price, seller_server, seller_name FROM " +
                        tablePrefix + "_cross_server_purchases " +
                        "WHERE buyer_uuid = ? AND (buyer_server = ? OR buyer_server = 'ANY') AND delivered = FALSE";

                PreparedStatement stmt = database.prepareStatement(selectPurchases);
                stmt.setString(1, player.getUniqueId().toString());
                stmt.setString(2, pluginLogger.getServerName());

                ResultSet rs = stmt.executeQuery();
                List<CrossServerPurchase> purchases = new ArrayList<>();
                List<Integer> corruptedIds = new ArrayList<>();

                while (rs.next()) {
                    int id = rs.getInt("id");
                    byte[] itemData = rs.getBytes("item_data");

                    // Rows with missing or too-short data are collected for deletion instead of
                    // being delivered; this is the same 10-byte threshold used at startup.
                    if (itemData == null || itemData.length < 10) {
                        pluginLogger.warning("Found corrupted purchase ID " + id + " - marking for cleanup");
                        corruptedIds.add(id);
                        continue;
                    }

                    CrossServerPurchase purchase = new CrossServerPurchase();
                    purchase.id = id;
                    purchase.auctionId = rs.getString("auction_id");
                    purchase.itemData = itemData;
                    purchase.price = rs.getDouble("price");
                    purchase.sellerServer = rs.getString("seller_server");
                    purchase.sellerName = rs.getString("seller_name");
                    purchases.add(purchase);
                }

                rs.close();
                stmt.close();

                // One placeholder per corrupted id, so for example three bad rows give "IN
                // (?,?,?)".
                if (!corruptedIds.isEmpty()) {
                    pluginLogger.warning("Removing " + corruptedIds.size() + " corrupted purchase entries");
                    StringBuilder deleteQuery = new StringBuilder("DELETE FROM " + tablePrefix + "_cross_server_purchases WHERE id IN (");
                    for (int i = 0; i < corruptedIds.size(); i++) {
                        if (i > 0) deleteQuery.append(",");
                        deleteQuery.append("?");
                    }
                    deleteQuery.append(")");

                    PreparedStatement deleteStmt = database.prepareStatement(deleteQuery.toString());
                    for (int i = 0; i < corruptedIds.size(); i++) {
                        deleteStmt.setInt(i + 1, corruptedIds.get(i));
                    }
                    deleteStmt.executeUpdate();
                    deleteStmt.close();
                }

                if (!purchases.isEmpty()) {
                    pluginLogger.info("Found " + purchases.size() + " pending deliveries for " + player.getName() + " on " + pluginLogger.getServerName());

                    // Inventory and world changes must happen on the main thread, so the collected
                    // rows are handed to a synchronous task.
                    Bukkit.getScheduler().runTask(pluginLogger.getPlugin(), () -> {
                        if (!player.isOnline()) return;
                        List<Integer> deliveredIds = new ArrayList<>();
                        List<Integer> failedIds = new ArrayList<>();

                        for (CrossServerPurchase purchase : purchases) {
                            // Each row is taken before its item is given, so two runs never both give it
                            if (!markDelivered("_cross_server_purchases", purchase.id, true)) continue;
                            // The row is already marked delivered at this point. If decoding
                            // fails, the id goes to failedIds and the row is deleted below instead
                            // of being put back.
                            ItemStack item = deserializeItemStackBukkit(purchase.itemData);
                            if (item != null) {
                                HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(item);

                                // A zero price marks a returned listing rather than a purchase
                                boolean isCancellation = purchase.price == 0.0;

                                // An item that fits completely gets the "received" message;
                                // otherwise the stacks that did not fit are dropped at the
                                // player's location. Both count as delivered.
                                if (leftover.isEmpty()) {
                                    deliveredIds.add(purchase.id);
                                    if (isCancellation) {
                                        Map<String, String> p = new HashMap<>();
                                        p.put("server", purchase.sellerServer);
                                        msg.send(player, msg.getMessage("cancel.item-returned-from-web", p));
                                    } else {
                                        Map<String, String> p = new HashMap<>();
                                        // seller_name can be null in rows created before that
                                        // column was added, so "Unknown" is shown instead.
                                        p.put("seller", purchase.sellerName != null ? purchase.sellerName : "Unknown");
                                        p.put("server", purchase.sellerServer);
                                        msg.send(player, msg.getMessage("velocity.item-received-from", p));
                                    }
                                } else {
                                    for (ItemStack leftoverItem : leftover.values()) {
                                        player.getWorld().dropItemNaturally(player.getLocation(), leftoverItem);
                                    }
                                    deliveredIds.add(purchase.id);
                                    if (isCancellation) {
                                        Map<String, String> p = new HashMap<>();
                                        p.put("server", purchase.sellerServer);
                                        msg.send(player, msg.getMessage("cancel.item-dropped-from-web", p));
                                    } else {
                                        Map<String, String> p = new HashMap<>();
                                        p.put("server", purchase.sellerServer);
                                        msg.send(player, msg.getMessage("velocity.item-dropped-from", p));
                                    }
                                }
                            } else {
                                pluginLogger.warning("Failed to deserialize purchase ID " + purchase.id);
                                failedIds.add(purchase.id);
                            }
                        }

                        // The ids handed out in this pass are set to delivered in one statement
                        // built with one placeholder per id, run off the main thread.
                        if (!deliveredIds.isEmpty()) {
                            Bukkit.getScheduler().runTaskAsynchronously(pluginLogger.getPlugin(), () -> {
                                try {
                                    StringBuilder updateQuery = new StringBuilder("UPDATE " + tablePrefix + "_cross_server_purchases SET delivered = TRUE WHERE id IN (");
                                    for (int i = 0; i < deliveredIds.size(); i++) {
                                        if (i > 0) updateQuery.append(",");
                                        updateQuery.append("?");
                                    }
                                    updateQuery.append(")");

                                    PreparedStatement updateStmt = database.prepareStatement(updateQuery.toString());
                                    for (int i = 0; i < deliveredIds.size(); i++) {
                                        updateStmt.setInt(i + 1, deliveredIds.get(i));
                                    }
                                    updateStmt.executeUpdate();
                                    updateStmt.close();

                                    pluginLogger.info("Marked " + deliveredIds.size() + " purchases as delivered");
                                } catch (SQLException e) {
                                    pluginLogger.severe("Failed to mark purchases as delivered: " + e.getMessage());
                                }
                            });
                        }

                        // Rows whose item could not be decoded are deleted, so they are not tried
                        // again on every join.
                        if (!failedIds.isEmpty()) {
                            Bukkit.getScheduler().runTaskAsynchronously(pluginLogger.getPlugin(), () -> {
                                try {
                                    StringBuilder deleteQuery = new StringBuilder("DELETE FROM " + tablePrefix + "_cross_server_purchases WHERE id IN (");
                                    for (int i = 0; i < failedIds.size(); i++) {
                                        if (i > 0) deleteQuery.append(",");
                                        deleteQuery.append("?");
                                    }
                                    deleteQuery.append(")");

                                    PreparedStatement deleteStmt = database.prepareStatement(deleteQuery.toString());
                                    for (int i = 0; i < failedIds.size(); i++) {
                                        deleteStmt.setInt(i + 1, failedIds.get(i));
                                    }
                                    deleteStmt.executeUpdate();
                                    deleteStmt.close();

                                    pluginLogger.warning("Removed " + failedIds.size() + " failed purchases");
                                } catch (SQLException e) {
                                    pluginLogger.severe("Failed to delete failed purchases: " + e.getMessage());
                                }
                            });
                        }
                    });
                }

            } catch (SQLException e) {
                pluginLogger.severe("Failed to get cross-server purchases: " + e.getMessage());
                e.printStackTrace();
            }
        });
    }

    /**
     * A copy of one queue row, built on the async thread so the main-thread task needs no
     * ResultSet.
     */
    private static class CrossServerPurchase {
        int id;
        String auctionId;
        byte[] itemData;
        double price;
        String sellerServer;
        String sellerName;
    }

    /**
     * Upserts a row keyed by server name. The first listing inserts a count of 1, and each later
     * one adds 1 and refreshes last_activity, so a server's third listing leaves the count at 3.
     * Nothing in the shown code lowers the count.
     */
    private void updateServerActivity(String serverName) {
        try {
            String updateActivity = "INSERT INTO " + tablePrefix + "_server_activity (server_name, last_activity, auction_count) VALUES (?, ?, 1) " +
                    "ON DUPLICATE KEY UPDATE last_activity = ?, auction_count = auction_count + 1";
            PreparedStatement stmt = database.prepareStatement(updateActivity);
            long currentTime = System.currentTimeMillis();
            stmt.setString(1, serverName);
            stmt.setLong(2, currentTime);
            stmt.setLong(3, currentTime);
            stmt.executeUpdate();
            stmt.close();
        } catch (SQLException e) {
            pluginLogger.warning("Failed to update server activity: " + e.getMessage());
        }
    }

    /**
     * Runs on the caller's thread. It returns null when the integration is not initialized or the
     * query fails, and an empty section when nothing matches. Each listing becomes a key named by
     * its auction id, with child paths such as "<id>.price".
     */
    public ConfigurationSection getAuctionsFromDatabase() {
        if (!initialized) {
            pluginLogger.severe("getAuctionsFromDatabase called but not initialized!");
            return null;
        }

        try {
            MemoryConfiguration configuration = new MemoryConfiguration();

            // Only listings whose expiry lies after the current time are loaded. A row that
            // expires exactly now is excluded here and is picked up by cleanupExpiredAuctions,
            // which uses <=.
            String selectAuctions = "SELECT * FROM " + tablePrefix + "_auctions WHERE expires_at > ?";
            PreparedStatement stmt = database.prepareStatement(selectAuctions);
            stmt.setLong(1, System.currentTimeMillis());
            ResultSet rs = stmt.executeQuery();

            int successCount = 0;
            int failCount = 0;

            while (rs.next()) {
                String auctionId = rs.getString("id");

                try {
                    String server = rs.getString("server");
                    byte[] itemData = rs.getBytes("item_data");
                    double price = rs.getDouble("price");
                    String sellerUuid = rs.getString("seller_uuid");
                    String sellerName = rs.getString("seller_name");
                    String sellerServer = rs.getString("seller_server");
                    long listedAt = rs.getLong("listed_at");
                    long expiresAt = rs.getLong("expires_at");

                    ItemStack item = deserializeItemStackBukkit(itemData);

                    // A listing whose item cannot be decoded is left out of the section and
                    // counted as failed; the row stays in the database.
                    if (item != null) {
                        configuration.set(auctionId + ".server", server);
                        configuration.set(auctionId + ".item", item);
                        configuration.set(auctionId + ".price", price);
                        configuration.set(auctionId + ".seller", sellerUuid);
                        configuration.set(auctionId + ".sellerName", sellerName);
                        configuration.set(auctionId + ".sellerServer", sellerServer);
                        configuration.set(auctionId + ".listedAt", listedAt);
                        configuration.set(auctionId + ".expiresAt", expiresAt);
                        successCount++;
                    } else {
                        failCount++;
                        pluginLogger.warning("Failed to deserialize item for auction " + auctionId);
                    }
                } catch (Exception e) {
                    failCount++;
                    pluginLogger.severe("Error loading auction " + auctionId + ": " + e.getMessage());
                }
            }

            rs.close();
            stmt.close();

            pluginLogger.info("Loaded " + successCount + " auctions from database" +
                    (failCount > 0 ? " (" + failCount + " failed)" : ""));

            return configuration;

        } catch (SQLException e) {
            pluginLogger.severe("Failed to get auctions from database: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Deletes the listing on an async task and returns at once, so the caller never learns whether
     * the delete happened; removeAuctionFromDatabaseDirectly is the synchronous form that throws.
     */
    public void removeAuctionFromDatabase(String auctionId) {
        if (!initialized) {
            return;
        }

        Bukkit.getScheduler().runTaskAsynchronously(pluginLogger.getPlugin(), () -> {
            try {
                String deleteAuction = "DELETE FROM " + tablePrefix + "_auctions WHERE id = ?";
                PreparedStatement stmt = database.prepareStatement(deleteAuction);
                stmt.setString(1, auctionId);
                stmt.executeUpdate();
                stmt.close();

            } catch (SQLException e) {
                pluginLogger.severe("Failed to remove auction from database: " + e.getMessage());
            }
        });
    }

    /**
     * The periodic counterpart to delivery on join. The online UUIDs are collected on the calling
     * thread before the async task starts, and each run delivers at most 10 rows.
     */
    public void deliverPendingPurchases() {
        if (!initialized) {
            return;
        }

        // Only rows of players online here are read, so offline players' rows never fill the batch.
        List<String> online = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) online.add(player.getUniqueId().toString());
        if (online.isEmpty()) {
            return;
        }

        Bukkit.getScheduler().runTaskAsynchronously(pluginLogger.getPlugin(), () -> {
            try {
                String selectPending = "SELECT * FROM " + tablePrefix + "_cross_server_purchases " +
                        "WHERE (buyer_server = ? OR buyer_server = 'ANY') AND delivered = FALSE AND buyer_uuid IN (" +
                        String.join(",", Collections.nCopies(online.size(), "?")) + ") LIMIT 10";

                PreparedStatement stmt = database.prepareStatement(selectPending);
                stmt.setString(1, pluginLogger.getServerName());
                for (int i = 0; i < online.size(); i++) {
                    stmt.setString(i + 2, online.get(i));
                }
                ResultSet rs = stmt.executeQuery();

                List<PendingDelivery> deliveries = new ArrayList<>();

                while (rs.next()) {
                    PendingDelivery delivery = new PendingDelivery();
                    delivery.id = rs.getInt("id");
                    delivery.buyerUuid = rs.getString("buyer_uuid");
                    delivery.buyerName = rs.getString("buyer_name");
                    delivery.itemData = rs.getBytes("item_data");
                    delivery.sellerServer = rs.getString("seller_server");
                    deliveries.add(delivery);
                }

                rs.close();
                stmt.close();

                if (!deliveries.isEmpty()) {
                    Bukkit.getScheduler().runTask(pluginLogger.getPlugin(), () -> {
                        List<Integer> deliveredIds = new ArrayList<>();

                        for (PendingDelivery delivery : deliveries) {
                            // The player may have left between the read and this task; such rows
                            // are skipped without being claimed and remain queued.
                            Player player = Bukkit.getPlayer(UUID.fromString(delivery.buyerUuid));
                            if (player != null && player.isOnline()) {
                                // Taken first, so a delivery on join at the same time can't give it too
                                if (!markDelivered("_cross_server_purchases", delivery.id, true)) continue;
                                ItemStack item = deserializeItemStackBukkit(delivery.itemData);
                                if (item != null) {
                                    HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(item);

                                    if (leftover.isEmpty()) {
                                        deliveredIds.add(delivery.id);
                                        Map<String, String> p = new HashMap<>();
                                        p.put("server", delivery.sellerServer);
                                        msg.send(player, msg.getMessage("velocity.item-received-server", p));
                                    } else {
                                        for (ItemStack leftoverItem : leftover.values()) {
                                            player.getWorld().dropItemNaturally(player.getLocation(), leftoverItem);
                                        }
                                        deliveredIds.add(delivery.id);
                                        // Unlike delivery on join, a partly delivered item gets
                                        // the generic inventory-full message, with no origin
                                        // server.
                                        msg.send(player, msg.getMessage("buy.inventory-full"));
                                    }
                                } else {
                                    // An item that cannot be decoded is counted as delivered here,
                                    // so the claimed row stays marked and is not tried again;
                                    // delivery on join deletes such rows instead.
                                    deliveredIds.add(delivery.id);
                                }
                            }
                        }

                        if (!deliveredIds.isEmpty()) {
                            Bukkit.getScheduler().runTaskAsynchronously(pluginLogger.getPlugin(), () -> {
                                try {
                                    StringBuilder updateQuery = new StringBuilder("UPDATE " + tablePrefix + "_cross_server_purchases SET delivered = TRUE WHERE id IN (");
                                    for (int i = 0; i < deliveredIds.size(); i++) {
                                        if (i > 0) updateQuery.append(",");
                                        updateQuery.append("?");
                                    }
                                    updateQuery.append(")");

                                    PreparedStatement updateStmt = database.prepareStatement(updateQuery.toString());
                                    for (int i = 0; i < deliveredIds.size(); i++) {
                                        updateStmt.setInt(i + 1, deliveredIds.get(i));
                                    }
                                    updateStmt.executeUpdate();
                                    updateStmt.close();

                                    pluginLogger.info("Delivered " + deliveredIds.size() + " pending purchases");
                                } catch (SQLException e) {
                                    pluginLogger.severe("Failed to mark deliveries: " + e.getMessage());
                                }
                            });
                        }
                    });
                }

            } catch (SQLException e) {
                pluginLogger.severe("Failed to deliver pending purchases: " + e.getMessage());
            }
        });
    }

    /**
     * Gives direct access to the shared connection, which is null before a successful connect;
     * statements run through it share the autocommit state used by this class.
     */
    public Connection getDatabase() {
        return database;
    }

    /**
     * Deposits queued money to any player, online or not, through OfflinePlayer, on whichever
     * server runs this first. Each run takes at most 10 rows, and with no ORDER BY, MySQL decides
     * which rows come first.
     */
    public void deliverPendingPayments() {
        if (!initialized) {
            return;
        }

        Bukkit.getScheduler().runTaskAsynchronously(pluginLogger.getPlugin(), () -> {
            try {
                String selectPending = "SELECT * FROM " + tablePrefix + "_pending_payments " +
                        "WHERE delivered = FALSE LIMIT 10";

                PreparedStatement stmt = database.prepareStatement(selectPending);
                ResultSet rs = stmt.executeQuery();

                List<PendingPayment> payments = new ArrayList<>();

                while (rs.next()) {
                    PendingPayment payment = new PendingPayment();
                    payment.id = rs.getInt("id");
                    payment.playerUuid = rs.getString("player_uuid");
                    payment.playerName = rs.getString("player_name");
                    payment.amount = rs.getDouble("amount");
                    payment.fromServer = rs.getString("from_server");
                    payments.add(payment);
                }

                rs.close();
                stmt.close();

                if (!payments.isEmpty()) {
                    Bukkit.getScheduler().runTask(pluginLogger.getPlugin(), () -> {
                        List<Integer> deliveredIds = new ArrayList<>();

                        for (PendingPayment payment : payments) {
                            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(UUID.fromString(payment.playerUuid));
                            // The row is taken before the deposit, so no other server or later run
                            // pays it again; a failed deposit puts it back for the next run.
                            if (!markDelivered("_pending_payments", payment.id, true)) continue;
                            // A failed deposit sets the flag back to false, so the row is tried
                            // again on a later run rather than being lost or paid twice.
                            if (!plugin.getEconomy().depositPlayer(offlinePlayer, payment.amount).transactionSuccess()) {
                                markDelivered("_pending_payments", payment.id, false);
                                continue;
                            }

                            deliveredIds.add(payment.id);

                            pluginLogger.info(String.format("Delivered pending payment: %.2f to %s from %s",
                                    payment.amount, payment.playerName, payment.fromServer));

                            Player onlinePlayer = Bukkit.getPlayer(UUID.fromString(payment.playerUuid));
                            if (onlinePlayer != null && onlinePlayer.isOnline()) {
                                // The currency symbol is read again from the config on every run,
                                // so a changed symbol appears without rebuilding this object.
                                String currencySymbol = pluginLogger.getConfig().getString("currency-symbol", "$");
                                Map<String, String> p = new HashMap<>();
                                p.put("price", String.format("%.2f", payment.amount));
                                p.put("currency", currencySymbol);
                                msg.send(onlinePlayer, msg.getMessage("velocity.item-purchased", p));
                            }
                        }

                        if (!deliveredIds.isEmpty()) {
                            Bukkit.getScheduler().runTaskAsynchronously(pluginLogger.getPlugin(), () -> {
                                try {
                                    StringBuilder updateQuery = new StringBuilder("UPDATE " + tablePrefix + "_pending_payments SET delivered = TRUE WHERE id IN (");
                                    for (int i = 0; i < deliveredIds.size(); i++) {
                                        if (i > 0) updateQuery.append(",");
                                        updateQuery.append("?");
                                    }
                                    updateQuery.append(")");

                                    PreparedStatement updateStmt = database.prepareStatement(updateQuery.toString());
                                    for (int i = 0; i < deliveredIds.size(); i++) {
                                        updateStmt.setInt(i + 1, deliveredIds.get(i));
                                    }
                                    updateStmt.executeUpdate();
                                    updateStmt.close();
                                } catch (SQLException e) {
                                    pluginLogger.severe("Failed to mark payments as delivered: " + e.getMessage());
                                }
                            });
                        }
                    });
                }

            } catch (SQLException e) {
                pluginLogger.severe("Failed to deliver pending payments: " + e.getMessage());
            }
        });
    }

    /**
     * A copy of one queue row used by deliverPendingPurchases; buyerUuid is parsed again on the
     * main thread to find the player.
     */
    private static class PendingDelivery {
        int id;
        String buyerUuid;
        String buyerName;
        byte[] itemData;
        String sellerServer;
    }

    /**
     * A copy of one payment row read on the async thread; playerUuid is parsed into a UUID for
     * both the economy call and the online-player lookup.
     */
    private static class PendingPayment {
        int id;
        String playerUuid;
        String playerName;
        double amount;
        String fromServer;
    }

    /**
     * For each listing at or past its expiry, queues the item back to the seller as a zero-price
     * row, logs an EXPIRE entry, and then deletes all the expired listings in one statement. A
     * listing that expires exactly at currentTime counts as expired.
     */
    public void cleanupExpiredAuctions() {
        if (!initialized) {
            return;
        }

        Bukkit.getScheduler().runTaskAsynchronously(pluginLogger.getPlugin(), () -> {
            try {
                long currentTime = System.currentTimeMillis();
                List<String> expiredAuctions = new ArrayList<>();

                String selectExpired = "SELECT id, seller_uuid, seller_name, seller_server, item_data FROM " + tablePrefix + "_auctions WHERE expires_at <= ?";
                PreparedStatement stmt = database.prepareStatement(selectExpired);
                stmt.setLong(1, currentTime);
                ResultSet rs = stmt.executeQuery();

                while (rs.next()) {
                    String auctionId = rs.getString("id");
                    String sellerUuid = rs.getString("seller_uuid");
                    String sellerName = rs.getString("seller_name");
                    String sellerServer = rs.getString("seller_server");
                    byte[] itemData = rs.getBytes("item_data");

                    expiredAuctions.add(auctionId);

                    String insertExpired = "INSERT INTO " + tablePrefix + "_cross_server_purchases " +
                            "(auction_id, buyer_uuid, buyer_name, buyer_server, seller_uuid, seller_name, seller_server, " +
                            "item_data, price, purchase_time, delivered) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

                    PreparedStatement expiredStmt = database.prepareStatement(insertExpired);
                    expiredStmt.setString(1, auctionId);
                    expiredStmt.setString(2, sellerUuid);
                    expiredStmt.setString(3, sellerName);
                    // Unlike a web cancel, the return targets the seller's own server, so the item
                    // is delivered only there and not on any server.
                    expiredStmt.setString(4, sellerServer);
                    expiredStmt.setString(5, sellerUuid);
                    expiredStmt.setString(6, sellerName);
                    expiredStmt.setString(7, sellerServer);
                    expiredStmt.setBytes(8, itemData);
                    expiredStmt.setDouble(9, 0);
                    expiredStmt.setLong(10, currentTime);
                    expiredStmt.setBoolean(11, false);
                    expiredStmt.executeUpdate();
                    expiredStmt.close();

                    logTransaction(auctionId, null, null, null, sellerUuid, sellerName, sellerServer, sellerServer,
                            0, "EXPIRE", currentTime);
                }

                rs.close();
                stmt.close();

                // The delete runs only after every return row has been inserted, and uses one
                // placeholder per collected id.
                if (!expiredAuctions.isEmpty()) {
                    StringBuilder deleteQuery = new StringBuilder("DELETE FROM " + tablePrefix + "_auctions WHERE id IN (");
                    for (int i = 0; i < expiredAuctions.size(); i++) {
                        if (i > 0) deleteQuery.append(",");
                        deleteQuery.append("?");
                    }
                    deleteQuery.append(")");

                    PreparedStatement deleteStmt = database.prepareStatement(deleteQuery.toString());
                    for (int i = 0; i < expiredAuctions.size(); i++) {
                        deleteStmt.setString(i + 1, expiredAuctions.get(i));
                    }
                    deleteStmt.executeUpdate();
                    deleteStmt.close();

                    pluginLogger.info("Cleaned up " + expiredAuctions.size() + " expired auctions from database");
                }

            } catch (SQLException e) {
                pluginLogger.severe("Failed to cleanup expired auctions: " + e.getMessage());
            }
        });
    }

    /**
     * Works like getAuctionsFromDatabase restricted to one server's column. Listings that fail to
     * decode are skipped without being counted, and null is returned when the integration is not
     * initialized or the query fails.
     */
    public ConfigurationSection getAuctionsFromServer(String serverName) {
        if (!initialized) {
            return null;
        }

        try {
            MemoryConfiguration configuration = new MemoryConfiguration();

            String selectAuctions = "SELECT * FROM " + tablePrefix + "_auctions WHERE expires_at > ? AND server = ?";
            PreparedStatement stmt = database.prepareStatement(selectAuctions);
            stmt.setLong(1, System.currentTimeMillis());
            stmt.setString(2, serverName);
            ResultSet rs = stmt.executeQuery();

            while (rs.next()) {
                String auctionId = rs.getString("id");
                String server = rs.getString("server");
                byte[] itemData = rs.getBytes("item_data");
                double price = rs.getDouble("price");
                String sellerUuid = rs.getString("seller_uuid");
                String sellerName = rs.getString("seller_name");
                String sellerServer = rs.getString("seller_server");
                long listedAt = rs.getLong("listed_at");
                long expiresAt = rs.getLong("expires_at");

                ItemStack item = deserializeItemStackBukkit(itemData);

                if (item != null) {
                    configuration.set(auctionId + ".server", server);
                    configuration.set(auctionId + ".item", item);
                    configuration.set(auctionId + ".price", price);
                    configuration.set(auctionId + ".seller", sellerUuid);
                    configuration.set(auctionId + ".sellerName", sellerName);
                    configuration.set(auctionId + ".sellerServer", sellerServer);
                    configuration.set(auctionId + ".listedAt", listedAt);
                    configuration.set(auctionId + ".expiresAt", expiresAt);
                }
            }

            rs.close();
            stmt.close();

            return configuration;

        } catch (SQLException e) {
            pluginLogger.severe("Failed to get auctions from server " + serverName + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Lists each server name that has at least one unexpired listing, once, via DISTINCT. The list
     * is empty when the integration is not initialized, when nothing is listed, or after an error.
     */
    public List<String> getAvailableServers() {
        if (!initialized) {
            return new ArrayList<>();
        }

        try {
            List<String> servers = new ArrayList<>();

            String selectServers = "SELECT DISTINCT server FROM " + tablePrefix + "_auctions WHERE expires_at > ?";
            PreparedStatement stmt = database.prepareStatement(selectServers);
            stmt.setLong(1, System.currentTimeMillis());
            ResultSet rs = stmt.executeQuery();

            while (rs.next()) {
                servers.add(rs.getString("server"));
            }

            rs.close();
            stmt.close();

            return servers;

        } catch (SQLException e) {
            pluginLogger.severe("Failed to get available servers: " + e.getMessage());
            return new ArrayList<>();
        }
    }

    /**
     * Adds one history row. Listing and expiry calls pass null for all buyer fields, which are
     * nullable columns, and a failed write is only logged so it never stops the operation that
     * called it.
     */
    private void logTransaction(String auctionId, String buyerUuid, String buyerName, String buyerServer,
                                String sellerUuid, String sellerName, String sellerServer, String itemServer,
                                double price, String transactionType, long transactionTime) {
        try {
            String insertLog = "INSERT INTO " + tablePrefix + "_transaction_log " +
                    "(auction_id, buyer_uuid, buyer_name, buyer_server, seller_uuid, seller_name, seller_server, " +
                    "item_server, price, transaction_type, transaction_time) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

            PreparedStatement stmt = database.prepareStatement(insertLog);
            stmt.setString(1, auctionId);
            stmt.setString(2, buyerUuid);
            stmt.setString(3, buyerName);
            stmt.setString(4, buyerServer);
            stmt.setString(5, sellerUuid);
            stmt.setString(6, sellerName);
            stmt.setString(7, sellerServer);
            stmt.setString(8, itemServer);
            stmt.setDouble(9, price);
            stmt.setString(10, transactionType);
            stmt.setLong(11, transactionTime);
            stmt.executeUpdate();
            stmt.close();
        } catch (SQLException e) {
            pluginLogger.warning("Failed to log transaction: " + e.getMessage());
        }
    }

    /**
     * Closes the shared connection, and does nothing when it was never opened or is already
     * closed.
     */
    public void shutdown() {
        try {
            if (database != null && !database.isClosed()) {
                database.close();
                pluginLogger.info("Velocity integration database connection closed");
            }
        } catch (SQLException e) {
            pluginLogger.severe("Error closing Velocity database connection: " + e.getMessage());
        }
    }

    /**
     * True only once initialize has both connected and run the table step.
     */
    public boolean isInitialized() {
        return initialized;
    }
}
