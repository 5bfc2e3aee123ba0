// Stand-in for the Velocity proxy: a player on a backend server. What the player is sent prints as
// "[NAME] text".
package stub.velocity;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

public class ProxyPlayer implements Player {
    private final UUID uuid;
    private final String name;
    private final Backend backend;
    private final List<String> chat = new ArrayList<>();
    private final ServerConnection connection;

    public ProxyPlayer(UUID uuid, String name, Backend backend) {
        this.uuid = uuid;
        this.name = name;
        this.backend = backend;
        this.connection = new ServerConnection() {
            @Override
            public RegisteredServer getServer() {
                return backend;
            }

            @Override
            public ServerInfo getServerInfo() {
                return backend.getServerInfo();
            }

            @Override
            public Player getPlayer() {
                return ProxyPlayer.this;
            }

            @Override
            public boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data) {
                return backend.sendThrough(uuid, identifier, data);
            }
        };
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public String getUsername() {
        return name;
    }

    @Override
    public Optional<ServerConnection> getCurrentServer() {
        return backend.players.containsKey(uuid) ? Optional.of(connection) : Optional.empty();
    }

    ServerConnection connection() {
        return connection;
    }

    @Override
    public void sendMessage(Component message) {
        // Colours, styles and click events are lost in the printed text; a Velocity player
        // receives the whole component.
        StringBuilder text = new StringBuilder();
        flatten(message, text);
        synchronized (chat) {
            chat.add(text.toString());
        }
        for (String line : text.toString().split("\n", -1)) {
            System.out.println("[" + name + "] " + line);
        }
    }

    /** Every message the player has been sent, as plain text. */
    public List<String> getChat() {
        synchronized (chat) {
            return new ArrayList<>(chat);
        }
    }

    private static void flatten(Component component, StringBuilder out) {
        // Only TextComponent content is kept, so translatable and other components add no text; a
        // real client renders them.
        if (component instanceof TextComponent) out.append(((TextComponent) component).content());
        for (Component child : component.children()) flatten(child, out);
    }
}
