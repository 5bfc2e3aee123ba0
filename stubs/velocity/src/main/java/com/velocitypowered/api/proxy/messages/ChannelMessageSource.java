// Stand-in for the Velocity proxy's API: where a plugin message comes from.
package com.velocitypowered.api.proxy.messages;

public interface ChannelMessageSource {
}
