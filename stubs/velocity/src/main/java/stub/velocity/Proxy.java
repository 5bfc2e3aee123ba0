// Stand-in for the Velocity proxy: loads the plugin from velocity-plugin.json, injects it with Guice,
// delivers events to its @Subscribe methods, keeps the backends that connected and runs commands.
package stub.velocity;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.velocitypowered.api.command.Command;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Proxy implements ProxyServer {
    private final ChannelRegistrar channels = new ChannelRegistrar();
    private final CommandManager commands = new CommandManager();
    private final Map<String, Backend> backends = new ConcurrentHashMap<>();
    private Object plugin;

    @Override
    public ChannelRegistrar getChannelRegistrar() {
        return channels;
    }

    @Override
    public CommandManager getCommandManager() {
        return commands;
    }

    @Override
    public Optional<RegisteredServer> getServer(String name) {
        return Optional.ofNullable(backends.get(name.toLowerCase()));
    }

    @Override
    public Collection<RegisteredServer> getAllServers() {
        return new ArrayList<>(backends.values());
    }

    private static String jsonField(String json, String field) {
        Matcher m = Pattern.compile("\"" + field + "\"\\s*:\\s*\"([^\"]+)\"").matcher(json);
        if (!m.find()) throw new IllegalArgumentException("velocity-plugin.json has no " + field);
        return m.group(1);
    }

    /** Creates the plugin's main class with its @Inject fields filled; plugins/<id>/ is its data directory. */
    public Object loadPlugin(ClassLoader loader, Path root) throws Exception {
        String json;
        try (InputStream in = loader.getResourceAsStream("velocity-plugin.json")) {
            if (in == null) throw new IllegalArgumentException("No velocity-plugin.json");
            json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String id = jsonField(json, "id");
        Class<?> main = Class.forName(jsonField(json, "main"), true, loader);
        Path dataDirectory = root.resolve("plugins").resolve(id);
        plugin = Guice.createInjector(new AbstractModule() {
            @Override
            protected void configure() {
                // Binds only a logger, the proxy and the data directory; Velocity also injects its
                // event, command and plugin managers and the plugin's container and description.
                bind(Logger.class).toInstance(LoggerFactory.getLogger(id));
                bind(ProxyServer.class).toInstance(Proxy.this);
                bind(Path.class).annotatedWith(DataDirectory.class).toInstance(dataDirectory);
            }
        }).getInstance(main);
        return plugin;
    }

    /** Calls each of the plugin's @Subscribe methods that takes this event. */
    public void fire(Object event) {
        for (Method method : plugin.getClass().getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1
                    && method.getParameterTypes()[0].isInstance(event)) {
                try {
                    // Handlers run at once on the caller's thread, and only public methods of the
                    // main class are found; Velocity runs them on its event executor and also
                    // calls listeners registered with its event manager.
                    method.invoke(plugin, event);
                } catch (ReflectiveOperationException e) {
                    System.err.println("Event handler failed: " + e.getCause());
                    e.printStackTrace();
                }
            }
        }
    }

    public Backend addBackend(String name, Backend.Link link) {
        Backend backend = new Backend(name, link);
        backends.put(name.toLowerCase(), backend);
        System.out.println("Server " + name + " connected");
        return backend;
    }

    public void removeBackend(Backend backend) {
        backends.remove(backend.getServerInfo().getName().toLowerCase(), backend);
        System.out.println("Server " + backend.getServerInfo().getName() + " disconnected");
    }

    public ProxyPlayer join(Backend backend, UUID uuid, String name) {
        ProxyPlayer player = new ProxyPlayer(uuid, name, backend);
        backend.players.put(uuid, player);
        return player;
    }

    public void quit(Backend backend, UUID uuid) {
        backend.players.remove(uuid);
    }

    public ProxyPlayer getPlayer(String name) {
        for (Backend backend : backends.values()) {
            for (ProxyPlayer player : backend.players.values()) {
                if (player.getUsername().equalsIgnoreCase(name)) return player;
            }
        }
        return null;
    }

    /** A plugin message from a backend, sent through one of its players' connections. */
    public void onBackendMessage(Backend backend, UUID uuid, String channel, byte[] data) {
        ProxyPlayer player = backend.players.get(uuid);
        if (player == null) return;
        // The event gets no target and its result is never read, so nothing goes on to the player;
        // Velocity sets the player as target and forwards the message to the client unless a
        // handler marks it handled.
        fire(new PluginMessageEvent(player.connection(), null, MinecraftChannelIdentifier.from(channel), data));
    }

    private SimpleCommand.Invocation invocation(CommandSource source, String[] words) {
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        return new SimpleCommand.Invocation() {
            @Override
            public CommandSource source() {
                return source;
            }

            @Override
            public String alias() {
                return words[0];
            }

            @Override
            public String[] arguments() {
                return args;
            }
        };
    }

    /** Runs a registered command as the source; false when there is no such command. */
    public boolean runCommand(CommandSource source, String line) {
        String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
        Command command = commands.getCommand(words[0]);
        if (!(command instanceof SimpleCommand)) return false;
        SimpleCommand.Invocation invocation = invocation(source, words);
        if (((SimpleCommand) command).hasPermission(invocation)) ((SimpleCommand) command).execute(invocation);
        return true;
    }

    public List<String> suggest(CommandSource source, String line) {
        String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
        Command command = commands.getCommand(words[0]);
        return command instanceof SimpleCommand ? ((SimpleCommand) command).suggest(invocation(source, words)) : List.of();
    }
}
