// Stand-in for the Velocity proxy's API: the proxy is stopping.
package com.velocitypowered.api.event.proxy;

public final class ProxyShutdownEvent {
}
