// Stand-in for the Velocity proxy: a backend server that has connected, and its players.
package stub.velocity;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Backend implements RegisteredServer {
    /** Carries a plugin message to the backend, through one of its players' connections. */
    public interface Link {
        void send(UUID player, String channel, byte[] data);
    }

    private final ServerInfo info;
    private final Link link;
    final Map<UUID, ProxyPlayer> players = new ConcurrentHashMap<>();

    public Backend(String name, Link link) {
        this.info = new ServerInfo(name);
        this.link = link;
    }

    @Override
    public ServerInfo getServerInfo() {
        return info;
    }

    @Override
    public Collection<Player> getPlayersConnected() {
        return new ArrayList<>(players.values());
    }

    /** As on a real proxy, a message reaches a backend only through a connected player. */
    @Override
    public boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data) {
        if (players.isEmpty()) return false;
        link.send(players.keySet().iterator().next(), identifier.getId(), data);
        return true;
    }

    boolean sendThrough(UUID player, ChannelIdentifier identifier, byte[] data) {
        link.send(player, identifier.getId(), data);
        return true;
    }
}
