package com.miveria.util;

import java.util.logging.Logger;

/**
 * Wrapper for optional dependencies that may not be present
 */
public class DependencyWrapper {

    private static final Logger LOGGER = Logger.getLogger("AuctionHouse");

    /**
     * Safely get LuckPerms instance without direct import
     */
    public static Object getLuckPerms() {
        // The class check runs first, so LuckPermsProvider is loaded only when it is on the
        // classpath.
        if (PlatformDetector.isBukkit() && PlatformDetector.hasClass("net.luckperms.api.LuckPermsProvider")) {
            try {
                Class<?> providerClass = Class.forName("net.luckperms.api.LuckPermsProvider");
                // This is a static get() call, so the target is null. Any reflective or provider
                // failure is logged and results in null.
                return providerClass.getMethod("get").invoke(null);
            } catch (Exception e) {
                LOGGER.warning("Failed to get LuckPerms instance: " + e.getMessage());
                return null;
            }
        }
        return null;
    }

    /**
     * Economy instance; currently always null
     */
    public static Object getEconomy() {
        // Both branches return null, so callers must handle a null economy on every platform.
        if (PlatformDetector.isBukkit()) {
            return null;
        }
        return null;
    }

    /**
     * Check if Discord is enabled and available for current platform
     */
    public static boolean shouldEnableDiscord() {
        // Discord needs Bukkit and the JDA classes at this package path.
        return PlatformDetector.isBukkit() &&
                PlatformDetector.hasClass("com.miveria.libs.jda.api.JDA");
    }

    /**
     * Check if Web interface is available for current platform
     */
    public static boolean shouldEnableWeb() {
        if (PlatformDetector.isBukkit()) {
            return true;
        }
        return false;
    }

    /**
     * Get class safely by name
     */
    public static Class<?> loadClassSafely(String className) {
        try {
            // Returns null, rather than throwing, when the class is not on the classpath.
            // Class.forName also initializes the class it loads.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
