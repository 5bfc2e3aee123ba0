// Stand-in for the Minecraft server: a player it has seen, while offline.
package stub.bukkit;

import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public class StubOfflinePlayer implements OfflinePlayer {
    private final UUID uuid;
    private final String name;

    public StubOfflinePlayer(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        // Always false here; Bukkit's OfflinePlayer reports true while that player is online.
        return false;
    }

    @Override
    public Player getPlayer() {
        return null;
    }
}
