/*
 * Keeps per-player on/off flags for two kinds of notification in memory, backed by
 * notification_settings.yml in the plugin data folder. The constructor loads the file, and every
 * setEnabled call writes all in-memory flags back to it at once. A player or type with no stored
 * flag counts as enabled. Login notices for sold items and items to claim go out only when their
 * count is positive and the player's flag is on. The message manager is read once in the
 * constructor, so it must be available before this object is built.
 */
package com.miveria.notifications;

import com.miveria.AuctionHouse;
import com.miveria.util.MessageManager;

import java.io.File;
import java.io.IOException;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class NotificationManager {

    private final AuctionHouse plugin;
    private final MessageManager msg;
    public enum NotificationType {
        ITEM_SOLD,
        ITEMS_TO_CLAIM
    }

    /**
     * The outer map is concurrent but each inner EnumMap is not; an inner map holds only flags
     * that were loaded or set, and a missing type reads as true.
     */
    private final Map<UUID, Map<NotificationType, Boolean>> playerSettings = new ConcurrentHashMap<>();
    private File settingsFile;
    private FileConfiguration settingsConfig;

    public NotificationManager(AuctionHouse plugin) {
        this.plugin = plugin;
        this.msg = plugin.getMessageManager();
        load();
    }

    public void load() {
        // Creating an empty file gives save a target; a creation failure is only logged, not
        // thrown.
        settingsFile = new File(plugin.getDataFolder(), "notification_settings.yml");
        if (!settingsFile.exists()) {
            try {
                settingsFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create notification_settings.yml: " + e.getMessage());
            }
        }
        settingsConfig = YamlConfiguration.loadConfiguration(settingsFile);

        // Load existing settings, keyed by UUID string
        if (settingsConfig.isConfigurationSection("players")) {
            for (String uuidStr : settingsConfig.getConfigurationSection("players").getKeys(false)) {
                try {
                    UUID uuid = UUID.fromString(uuidStr);
                    Map<NotificationType, Boolean> prefs = new EnumMap<>(NotificationType.class);
                    for (NotificationType type : NotificationType.values()) {
                        // The key is the lower-cased enum name, for example
                        // players.<uuid>.items_to_claim, the same form save writes; a missing key
                        // defaults to true.
                        String path = "players." + uuidStr + "." + type.name().toLowerCase();
                        prefs.put(type, settingsConfig.getBoolean(path, true));
                    }
                    playerSettings.put(uuid, prefs);
                } catch (IllegalArgumentException ignored) {
                    // Ignore malformed UUIDs in config
                }
            }
        }
    }

    /**
     * The config is never cleared, so keys present only in the file survive; empty inner maps
     * created by isEnabled add nothing.
     */
    public void save() {
        for (Map.Entry<UUID, Map<NotificationType, Boolean>> entry : playerSettings.entrySet()) {
            String uuidStr = entry.getKey().toString();
            for (Map.Entry<NotificationType, Boolean> pref : entry.getValue().entrySet()) {
                settingsConfig.set("players." + uuidStr + "." + pref.getKey().name().toLowerCase(), pref.getValue());
            }
        }
        try {
            settingsConfig.save(settingsFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save notification_settings.yml: " + e.getMessage());
        }
    }

    public boolean isEnabled(UUID uuid, NotificationType type) {
        // computeIfAbsent stores an empty map for an unseen player, so even a read grows
        // playerSettings by one entry.
        return playerSettings.computeIfAbsent(uuid, k -> new EnumMap<>(NotificationType.class))
                .getOrDefault(type, true);
    }

    public void setEnabled(UUID uuid, NotificationType type, boolean enabled) {
        playerSettings.computeIfAbsent(uuid, k -> new EnumMap<>(NotificationType.class))
                .put(type, enabled);
        // Each change rewrites the whole file synchronously on the calling thread.
        save();
    }

    public void toggle(UUID uuid, NotificationType type) {
        // An unset flag reads as on, so the first toggle stores false explicitly.
        setEnabled(uuid, type, !isEnabled(uuid, type));
    }

    public void sendLoginNotifications(Player player, int soldCount, int claimCount) {
        // A count of zero or less sends nothing whatever the flag; the count fills the "count"
        // placeholder of the message.
        if (soldCount > 0 && isEnabled(player.getUniqueId(), NotificationType.ITEM_SOLD)) {
            Map<String, String> p = new HashMap<>();
            p.put("count", String.valueOf(soldCount));
            msg.send(player, msg.getMessage("notifications.login.items-sold", p));
        }
        if (claimCount > 0 && isEnabled(player.getUniqueId(), NotificationType.ITEMS_TO_CLAIM)) {
            Map<String, String> p = new HashMap<>();
            p.put("count", String.valueOf(claimCount));
            msg.send(player, msg.getMessage("notifications.login.items-to-claim", p));
        }
    }

    public String getStatusSymbol(UUID uuid, NotificationType type) {
        return isEnabled(uuid, type) ? msg.getMessage("settings.status-on") : msg.getMessage("settings.status-off");
    }
}
