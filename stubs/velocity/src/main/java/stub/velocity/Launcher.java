// Stand-in for the Velocity proxy: starts the proxy plugin from its jar, takes backend server
// stand-ins on a loopback port, and reads console lines until "stop".
//   java -jar stub-velocity.jar [--dir DIR] [--port PORT] plugin.jar
// Link frames (DataOutputStream): HELLO name | JOIN uuid name | QUIT uuid | MSG uuid channel bytes.
package stub.velocity;

import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

public class Launcher {

    private static void serve(Proxy proxy, Socket socket) {
        Backend backend = null;
        try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                String kind = in.readUTF();
                switch (kind) {
                    case "HELLO" -> backend = proxy.addBackend(in.readUTF(), (player, channel, data) -> {
                        try {
                            synchronized (out) {
                                out.writeUTF("MSG");
                                out.writeUTF(player.toString());
                                out.writeUTF(channel);
                                out.writeInt(data.length);
                                out.write(data);
                                out.flush();
                            }
                        } catch (IOException e) {
                            System.err.println("Backend link write failed: " + e.getMessage());
                        }
                    });
                    // Players arrive through a backend's JOIN frame; on Velocity they log in to
                    // the proxy itself and are then sent to a backend.
                    case "JOIN" -> proxy.join(backend, UUID.fromString(in.readUTF()), in.readUTF());
                    case "QUIT" -> proxy.quit(backend, UUID.fromString(in.readUTF()));
                    case "MSG" -> {
                        UUID player = UUID.fromString(in.readUTF());
                        String channel = in.readUTF();
                        byte[] data = new byte[in.readInt()];
                        in.readFully(data);
                        proxy.onBackendMessage(backend, player, channel, data);
                    }
                    default -> throw new IOException("Unknown frame " + kind);
                }
            }
        } catch (IOException e) {
            if (backend != null) proxy.removeBackend(backend);
        }
    }

    public static void main(String[] args) throws Exception {
        String dir = ".";
        int port = 25577;
        String jar = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--dir" -> dir = args[++i];
                case "--port" -> port = Integer.parseInt(args[++i]);
                default -> jar = args[i];
            }
        }
        if (jar == null) {
            System.err.println("Usage: java -jar stub-velocity.jar [--dir DIR] [--port PORT] plugin.jar");
            System.exit(2);
        }
        Proxy proxy = new Proxy();
        URLClassLoader loader = new URLClassLoader(new URL[]{new File(jar).toURI().toURL()}, Launcher.class.getClassLoader());
        // Loads one plugin, from the jar named on the command line; Velocity loads every jar in
        // its plugins folder.
        proxy.loadPlugin(loader, Path.of(dir));
        proxy.fire(new ProxyInitializeEvent());

        ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = listener.accept();
                    Thread t = new Thread(() -> serve(proxy, socket), "Backend link");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "Backend listener");
        acceptor.setDaemon(true);
        acceptor.start();
        System.out.println("Proxy ready; backends connect to 127.0.0.1:" + port
                + ". Lines: as NAME vah [ARGS] | tab NAME vah [ARGS] | stop");

        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        // Only stop and the as/tab lines are understood; Velocity's console runs any registered
        // command.
        while ((line = console.readLine()) != null && !line.trim().equals("stop")) {
            String[] words = line.trim().split("\\s+", 3);
            ProxyPlayer player = words.length > 2 ? proxy.getPlayer(words[1]) : null;
            if ((words[0].equals("as") || words[0].equals("tab")) && player == null) {
                System.out.println("No player on the proxy named " + (words.length > 1 ? words[1] : ""));
            } else if (words[0].equals("as")) {
                if (!proxy.runCommand(player, words[2])) System.out.println("Unknown command");
            } else if (words[0].equals("tab")) {
                System.out.println("Suggestions: " + proxy.suggest(player, words[2]));
            } else if (!line.isBlank()) {
                System.out.println("Lines: as NAME vah [ARGS] | tab NAME vah [ARGS] | stop");
            }
        }
        proxy.fire(new ProxyShutdownEvent());
        listener.close();
        System.out.println("Proxy stopped");
        System.exit(0);
    }
}
