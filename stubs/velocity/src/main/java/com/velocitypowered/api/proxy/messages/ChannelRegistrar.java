// Stand-in for the Velocity proxy's API: the channels the proxy listens on.
package com.velocitypowered.api.proxy.messages;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ChannelRegistrar {
    private final Set<ChannelIdentifier> channels = ConcurrentHashMap.newKeySet();

    public void register(ChannelIdentifier... identifiers) {
        channels.addAll(java.util.Arrays.asList(identifiers));
    }

    public boolean isRegistered(String id) {
        return channels.stream().anyMatch(c -> c.getId().equals(id));
    }
}
