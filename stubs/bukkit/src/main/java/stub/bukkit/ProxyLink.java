// Stand-in for the link between a Minecraft server and its Velocity proxy: framed messages over a
// loopback socket. Out: HELLO name, JOIN uuid name, QUIT uuid, MSG uuid channel bytes. In: MSG.
package stub.bukkit;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;

public class ProxyLink {
    private final Socket socket;
    private final DataOutputStream out;

    /** A link that a subclass carries itself. */
    protected ProxyLink() {
        socket = null;
        out = null;
    }

    public ProxyLink(Server server, String host, int port) throws IOException {
        socket = new Socket(host, port);
        out = new DataOutputStream(socket.getOutputStream());
        synchronized (out) {
            out.writeUTF("HELLO");
            out.writeUTF(server.getName());
            out.flush();
        }
        Thread reader = new Thread(() -> read(server), "Proxy link");
        reader.setDaemon(true);
        reader.start();
    }

    private void read(Server server) {
        try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
            while (true) {
                String kind = in.readUTF();
                if (!kind.equals("MSG")) continue;
                UUID uuid = UUID.fromString(in.readUTF());
                String channel = in.readUTF();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                Bukkit.getScheduler().runTask(null, () -> {
                    Player player = server.getPlayer(uuid);
                    // A message for a player who is not on this server goes to the first online
                    // player, or to listeners with a null player when nobody is online. On a real
                    // server such messages arrive through one connected player's own connection.
                    if (player == null && !server.getOnlinePlayers().isEmpty()) {
                        player = server.getOnlinePlayers().iterator().next();
                    }
                    server.getMessenger().dispatchIncomingMessage(player, channel, data);
                });
            }
        } catch (IOException e) {
            System.out.println("Proxy link closed");
        }
    }

    private void write(String... fields) {
        write(fields, null);
    }

    private void write(String[] fields, byte[] data) {
        try {
            synchronized (out) {
                for (String field : fields) out.writeUTF(field);
                if (data != null) {
                    out.writeInt(data.length);
                    out.write(data);
                }
                out.flush();
            }
        } catch (IOException e) {
            System.err.println("Proxy link write failed: " + e.getMessage());
        }
    }

    public void join(Player player) {
        write("JOIN", player.getUniqueId().toString(), player.getName());
    }

    public void quit(Player player) {
        write("QUIT", player.getUniqueId().toString());
    }

    public void send(Player player, String channel, byte[] message) {
        write(new String[]{"MSG", player.getUniqueId().toString(), channel}, message);
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
