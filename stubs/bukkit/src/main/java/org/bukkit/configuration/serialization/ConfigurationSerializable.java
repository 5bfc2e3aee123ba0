// Stand-in for the Minecraft server's Bukkit API: an object that can be written as a map.
package org.bukkit.configuration.serialization;

import java.util.Map;

public interface ConfigurationSerializable {
    Map<String, Object> serialize();
}
