/*
 * Provides the proxy-side command for players, dispatching on the first argument to one of three
 * actions. The session action asks the web manager for a new session and builds its URL, then
 * forwards it as a plugin message on the auctionhouse:websession channel to the player's current
 * backend server. The status action assembles a chat report from web manager settings, a live
 * auction count read from the shared database connection, and the proxy's server list. The help
 * action lists the subcommands, and tab completion offers the same three subcommand names filtered
 * by the typed prefix.
 */
package com.miveria.velocity;

import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

/**
 * Command handler for AuctionHouse Velocity proxy commands
 */
public class VelocityCommand implements SimpleCommand {

    /**
     * Supplies the logger, the database connection, the table prefix and the proxy used by the
     * handlers below.
     */
    private final VelocityAuctionHouse plugin;
    /**
     * May be null; handleSession then refuses with a red message, and handleStatus reports
     * DISABLED with port 8080.
     */
    private final VelocityWebManager webManager;

    public VelocityCommand(VelocityAuctionHouse plugin, VelocityWebManager webManager) {
        this.plugin = plugin;
        this.webManager = webManager;
    }

    @Override
    public void execute(Invocation invocation) {
        CommandSource source = invocation.source();
        String[] args = invocation.arguments();

        // Only players can use web session commands
        if (!(source instanceof Player player)) {
            source.sendMessage(Component.text("This command can only be used by players!")
                .color(NamedTextColor.RED));
            return;
        }

        if (args.length == 0) {
            // Default behavior: generate web session
            handleSession(player);
            return;
        }

        // Lower-casing makes subcommands case-insensitive, so "STATUS" reaches handleStatus; any
        // arguments after the first are ignored.
        String subcommand = args[0].toLowerCase();

        switch (subcommand) {
            case "session" -> handleSession(player);
            case "status" -> handleStatus(player);
            case "help" -> sendHelp(player);
            default -> {
                player.sendMessage(Component.text("Unknown command. Use /vah help")
                    .color(NamedTextColor.RED));
            }
        }
    }

    private void handleSession(Player player) {
        if (webManager == null) {
            player.sendMessage(Component.text("Web interface is not enabled!")
                .color(NamedTextColor.RED));
            return;
        }

        // Generate session
        String sessionId = webManager.generateSession(
            player.getUniqueId().toString(),
            player.getUsername()
        );

        String url = webManager.getPublicBaseUrl() + "/session/" + sessionId;
        // The lifetime sent to the backend is fixed at 30 minutes here rather than read from
        // configuration.
        int expiresMinutes = 30;

        // Send plugin message to Bukkit server
        try {
            // Payload layout is UTF action tag, UTF player UUID, UTF URL, then a 4-byte int of
            // minutes; a receiver must read the same types in the same order.
            ByteArrayDataOutput out = ByteStreams.newDataOutput();
            out.writeUTF("SESSION_URL");
            out.writeUTF(player.getUniqueId().toString());
            out.writeUTF(url);
            out.writeInt(expiresMinutes);

            // Get current server
            player.getCurrentServer().ifPresent(serverConnection ->
                serverConnection.sendPluginMessage(
                    MinecraftChannelIdentifier.from("auctionhouse:websession"),
                    out.toByteArray()
                )
            );

            plugin.getLogger().info("Sent web session URL to Bukkit for " + player.getUsername());
        } catch (Exception e) {
            // Only an exception while building or sending the message reaches this branch, which
            // then shows the URL directly in aqua chat text.
            plugin.getLogger().error("Failed to send session via plugin messaging", e);
            // Fallback: send directly if possible
            player.sendMessage(Component.text("Session URL: " + url)
                .color(NamedTextColor.AQUA));
        }
    }

    private void handleStatus(Player player) {
        int port = webManager != null ? webManager.getPort() : 8080;
        // The database query runs inside this call, before the message is built.
        int activeAuctions = getActiveAuctionCount();

        Component message = Component.text()
            .append(Component.text("━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━\n")
                .color(NamedTextColor.DARK_GRAY))
            .append(Component.text("AuctionHouse Velocity Status\n")
                .color(NamedTextColor.GOLD))
            .append(Component.text("\n"))
            .append(Component.text("Web Interface: ").color(NamedTextColor.YELLOW))
            .append(Component.text(webManager != null ? "ENABLED" : "DISABLED")
                .color(webManager != null ? NamedTextColor.GREEN : NamedTextColor.RED))
            .append(Component.text("\n"))
            .append(Component.text("Web Port: ").color(NamedTextColor.YELLOW))
            .append(Component.text(String.valueOf(port)).color(NamedTextColor.WHITE))
            .append(Component.text("\n"))
            .append(Component.text("Active Auctions: ").color(NamedTextColor.YELLOW))
            .append(Component.text(String.valueOf(activeAuctions)).color(NamedTextColor.WHITE))
            .append(Component.text("\n"))
            .append(Component.text("Connected Servers: ").color(NamedTextColor.YELLOW))
            .append(Component.text(String.valueOf(plugin.getProxy().getAllServers().size()))
                .color(NamedTextColor.WHITE))
            .append(Component.text("\n"))
            .append(Component.text("━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
                .color(NamedTextColor.DARK_GRAY))
            .build();

        player.sendMessage(message);
    }

    private void sendHelp(Player player) {
        Component message = Component.text()
            .append(Component.text("━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━\n")
                .color(NamedTextColor.DARK_GRAY))
            .append(Component.text("AuctionHouse Velocity Commands\n")
                .color(NamedTextColor.GOLD))
            .append(Component.text("\n"))
            .append(Component.text("/vah").color(NamedTextColor.YELLOW))
            .append(Component.text(" - Generate web session link\n").color(NamedTextColor.GRAY))
            .append(Component.text("/vah session").color(NamedTextColor.YELLOW))
            .append(Component.text(" - Same as /vah\n").color(NamedTextColor.GRAY))
            .append(Component.text("/vah status").color(NamedTextColor.YELLOW))
            .append(Component.text(" - Show system status\n").color(NamedTextColor.GRAY))
            .append(Component.text("/vah help").color(NamedTextColor.YELLOW))
            .append(Component.text(" - Show this help\n").color(NamedTextColor.GRAY))
            .append(Component.text("━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
                .color(NamedTextColor.DARK_GRAY))
            .build();

        player.sendMessage(message);
    }

    /**
     * Returns 0 when the connection is null or closed, when the query yields no row, or when any
     * exception occurs (logged as a warning), so the status line cannot tell an empty table from a
     * failure.
     */
    private int getActiveAuctionCount() {
        try {
            Connection db = plugin.getDatabase();
            if (db == null || db.isClosed()) return 0;

            // The table name is the prefix plus "_auctions", so prefix "ah" gives "ah_auctions";
            // expires_at is compared with the current epoch milliseconds, so only rows expiring
            // later than now are counted.
            String query = "SELECT COUNT(*) FROM " + plugin.getTablePrefix() + "_auctions WHERE expires_at > ?";
            try (PreparedStatement stmt = db.prepareStatement(query)) {
                stmt.setLong(1, System.currentTimeMillis());
                ResultSet rs = stmt.executeQuery();
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warn("Could not get auction count: " + e.getMessage());
        }
        return 0;
    }

    @Override
    public List<String> suggest(Invocation invocation) {
        String[] args = invocation.arguments();

        // Only the first argument gets completions; with one partial argument, names not starting
        // with its lower-cased form are removed, so "St" leaves only "status".
        if (args.length == 0 || args.length == 1) {
            List<String> suggestions = new ArrayList<>();
            suggestions.add("session");
            suggestions.add("status");
            suggestions.add("help");

            if (args.length == 1) {
                String partial = args[0].toLowerCase();
                suggestions.removeIf(s -> !s.startsWith(partial));
            }

            return suggestions;
        }

        // Past the first argument, an empty immutable list disables completion.
        return List.of();
    }

    @Override
    public boolean hasPermission(Invocation invocation) {
        // All players may use the command
        return true;
    }
}
