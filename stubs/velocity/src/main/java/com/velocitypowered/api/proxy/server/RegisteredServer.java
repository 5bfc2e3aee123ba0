// Stand-in for the Velocity proxy's API: a backend server known to the proxy.
package com.velocitypowered.api.proxy.server;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.messages.ChannelMessageSink;

import java.util.Collection;

public interface RegisteredServer extends ChannelMessageSink {
    ServerInfo getServerInfo();

    Collection<Player> getPlayersConnected();
}
