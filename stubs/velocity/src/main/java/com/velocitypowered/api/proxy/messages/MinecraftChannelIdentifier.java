// Stand-in for the Velocity proxy's API: a "namespace:name" channel.
package com.velocitypowered.api.proxy.messages;

public final class MinecraftChannelIdentifier implements ChannelIdentifier {
    private final String id;

    private MinecraftChannelIdentifier(String id) {
        this.id = id;
    }

    public static MinecraftChannelIdentifier from(String identifier) {
        // Only checks for a colon past index 0; Velocity also rejects an empty name and disallowed
        // characters.
        if (identifier.indexOf(':') <= 0) throw new IllegalArgumentException("Not namespace:name: " + identifier);
        return new MinecraftChannelIdentifier(identifier);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MinecraftChannelIdentifier && ((MinecraftChannelIdentifier) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
