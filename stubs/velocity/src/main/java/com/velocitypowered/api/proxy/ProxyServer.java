// Stand-in for the Velocity proxy's API: the proxy.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.Collection;
import java.util.Optional;

/**
 * Declares only four of the methods that Velocity's ProxyServer offers.
 */
public interface ProxyServer {
    ChannelRegistrar getChannelRegistrar();

    CommandManager getCommandManager();

    Optional<RegisteredServer> getServer(String name);

    Collection<RegisteredServer> getAllServers();
}
