// Stand-in for the Velocity proxy's API: names a plugin message channel.
package com.velocitypowered.api.proxy.messages;

public interface ChannelIdentifier {
    String getId();
}
