/*
 * Issues time-limited web session links for players and checks them later. generateSession stores
 * a random 32-character id, mapped to the player's UUID, name and expiry time, in a concurrent map
 * and returns baseUrl/session/id. validateSession looks the id up and drops an expired entry on
 * access, while one background thread sweeps out expired entries every minute. shutdown stops that
 * thread and empties the map; the thread cannot be restarted afterwards.
 */
package com.miveria.sessions;

import com.miveria.AuctionHouse;
import com.miveria.util.MessageManager;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.entity.Player;

public class SessionManager {

    private final AuctionHouse plugin;
    /**
     * Length of a session in minutes.
     */
    private final int sessionDuration;
    private final String baseUrl;
    private final MessageManager msg;
    private final Map<String, SessionData> activeSessions = new ConcurrentHashMap<>();
    private final ScheduledExecutorService scheduler;

    public SessionManager(AuctionHouse plugin, int sessionDuration, String baseUrl) {
        this.plugin = plugin;
        this.sessionDuration = sessionDuration;
        // Only one trailing slash is removed: "abc/" becomes "abc", giving "abc/session/<id>", but
        // "abc//" becomes "abc/".
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.msg = plugin.getMessageManager();
        // The default thread factory makes a non-daemon thread, so shutdown is needed for it to
        // end.
        this.scheduler = Executors.newSingleThreadScheduledExecutor();

        // The first sweep runs one minute after construction; it runs off the caller's thread,
        // which is why the map is concurrent.
        scheduler.scheduleAtFixedRate(this::cleanupExpiredSessions, 1, 1, TimeUnit.MINUTES);
    }

    public String generateSession(Player player) {
        // Each of the 32 characters is picked from 62, giving 62^32 possible ids; put would
        // replace an existing session with the same id.
        String sessionId = generateRandomString(32);
        // sessionDuration * 60 is int arithmetic before the long multiply: 30 gives 1800, then
        // 1,800,000 ms added to now.
        long expiresAt = System.currentTimeMillis() + (sessionDuration * 60 * 1000L);

        SessionData sessionData = new SessionData(
                player.getUniqueId().toString(),
                player.getName(),
                expiresAt
        );

        activeSessions.put(sessionId, sessionData);
        plugin.getLogger().info("Generated web session for " + player.getName() +
                " (expires in " + sessionDuration + " minutes)");

        return baseUrl + "/session/" + sessionId;
    }

    /**
     * Returns null for an unknown or expired id. Expiry is strict, so a session is still valid at
     * exactly expiresAt; a null id makes ConcurrentHashMap.get throw.
     */
    public SessionData validateSession(String sessionId) {
        SessionData session = activeSessions.get(sessionId);
        if (session == null) return null;
        if (System.currentTimeMillis() > session.getExpiresAt()) {
            activeSessions.remove(sessionId);
            return null;
        }
        return session;
    }

    public boolean isValidSession(String sessionId) {
        // Shares validateSession's side effect of removing an expired entry.
        return validateSession(sessionId) != null;
    }

    public void invalidateSession(String sessionId) {
        // An unknown id is a no-op and logs nothing.
        SessionData session = activeSessions.remove(sessionId);
        if (session != null) {
            plugin.getLogger().info("Invalidated session for " + session.getPlayerName());
        }
    }

    private void cleanupExpiredSessions() {
        long currentTime = System.currentTimeMillis();
        List<String> expiredSessions = new ArrayList<>();

        for (Map.Entry<String, SessionData> entry : activeSessions.entrySet()) {
            if (currentTime > entry.getValue().getExpiresAt()) {
                expiredSessions.add(entry.getKey());
            }
        }

        int removedCount = 0;
        for (String sessionId : expiredSessions) {
            // Only removals that actually happen are counted, since validateSession or
            // invalidateSession may remove the same id in between.
            if (activeSessions.remove(sessionId) != null) {
                removedCount++;
            }
        }

        if (removedCount > 0) {
            plugin.getLogger().info("Cleaned up " + removedCount + " expired web sessions");
        }
    }

    public int getActiveSessionCount() {
        return activeSessions.size();
    }

    public void shutdown() {
        scheduler.shutdown();
        try {
            // Gives a sweep in progress up to five seconds before forcing it to stop; the
            // interrupt flag is restored if waiting is interrupted.
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
            Thread.currentThread().interrupt();
        }
        // After this every existing link fails validation.
        activeSessions.clear();
    }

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
     * Immutable record of one session; the player UUID is kept as a string.
     */
    public static class SessionData {
        private final String playerUuid;
        private final String playerName;
        private final long expiresAt;

        public SessionData(String playerUuid, String playerName, long expiresAt) {
            this.playerUuid = playerUuid;
            this.playerName = playerName;
            this.expiresAt = expiresAt;
        }

        public String getPlayerUuid() { return playerUuid; }
        public String getPlayerName() { return playerName; }
        public long getExpiresAt() { return expiresAt; }
        /**
         * Uses the same strict comparison as validateSession, but does not remove anything.
         */
        public boolean isExpired() { return System.currentTimeMillis() > expiresAt; }
    }
}
