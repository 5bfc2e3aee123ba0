package com.miveria.web;

import com.miveria.AuctionHouse;
import com.miveria.velocity.VelocityIntegration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.bukkit.entity.Player;

/**
 * Bukkit side of the proxy's web interface: what the web queued for a player in the network table.
 */
public class WebManager {

    private final AuctionHouse plugin;
    private final VelocityIntegration integration;

    public WebManager(AuctionHouse plugin, VelocityIntegration integration) {
        this.plugin = plugin;
        this.integration = integration;
    }

    /** Undelivered rows for the player that this server may deliver; 0 when the query fails. */
    public int getPendingItemCount(Player player) {
        // Table names cannot be bound as parameters, so the configured prefix (default "ah") is
        // joined into the text. Buyer and server go through placeholders. Rows for this server or
        // for 'ANY' count, and only those not yet delivered.
        String query = "SELECT COUNT(*) FROM " + plugin.getConfig().getString("table-prefix", "ah")
                + "_cross_server_purchases WHERE buyer_uuid = ? AND (buyer_server = ? OR buyer_server = 'ANY')"
                + " AND delivered = FALSE";
        try (PreparedStatement stmt = integration.getDatabase().prepareStatement(query)) {
            stmt.setString(1, player.getUniqueId().toString());
            stmt.setString(2, plugin.getServerName());
            try (ResultSet rs = stmt.executeQuery()) {
                // COUNT(*) returns one row even when nothing matches. The 0 branch only covers an
                // empty result set.
                return rs.next() ? rs.getInt(1) : 0;
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Could not count pending web deliveries: " + e.getMessage());
            // A failed query reads as "nothing pending", so callers cannot tell it apart from an
            // empty queue.
            return 0;
        }
    }
}
