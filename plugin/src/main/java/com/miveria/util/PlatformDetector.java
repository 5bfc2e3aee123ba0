/*
 * Determines once which server platform is running by probing for marker classes on the classpath,
 * and caches the answer in a static field for later calls. The LuckPerms and Vault checks build on
 * this and only report true on Bukkit.
 */
package com.miveria.util;

public class PlatformDetector {
    
    public enum Platform {
        BUKKIT,
        VELOCITY,
        UNKNOWN
    }
    
    /**
     * Null until the first detectPlatform call.
     */
    private static Platform detectedPlatform = null;
    
    public static Platform detectPlatform() {
        if (detectedPlatform != null) {
            return detectedPlatform;
        }
        
        // Check for Velocity first
        try {
            // Velocity is probed first, so if both APIs are visible the result is VELOCITY.
            Class.forName("com.velocitypowered.api.proxy.ProxyServer");
            detectedPlatform = Platform.VELOCITY;
            return detectedPlatform;
        } catch (ClassNotFoundException e) {
            // Not Velocity, continue checking
        }
        
        // Check for Bukkit/Spigot/Paper
        try {
            Class.forName("org.bukkit.Bukkit");
            detectedPlatform = Platform.BUKKIT;
            return detectedPlatform;
        } catch (ClassNotFoundException e) {
            // Not Bukkit
        }
        
        // Cached as well, so the probes do not run again.
        detectedPlatform = Platform.UNKNOWN;
        return detectedPlatform;
    }
    
    public static boolean isBukkit() {
        return detectPlatform() == Platform.BUKKIT;
    }
    
    public static boolean isVelocity() {
        return detectPlatform() == Platform.VELOCITY;
    }
    
    /**
     * Class.forName also initializes the class when it is found.
     */
    public static boolean hasClass(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
    
    public static boolean hasLuckPerms() {
        return isBukkit() && hasClass("net.luckperms.api.LuckPermsProvider");
    }
    
    public static boolean hasVault() {
        return isBukkit() && hasClass("net.milkbowl.vault.economy.Economy");
    }
}
