// Stand-in for the Minecraft server's Bukkit API: turns a serialized map back into its object
// through the class's static deserialize(Map) method.
package org.bukkit.configuration.serialization;

import java.util.Map;

public final class ConfigurationSerialization {
    public static final String SERIALIZED_TYPE_KEY = "==";

    private ConfigurationSerialization() {
    }

    public static ConfigurationSerializable deserializeObject(Map<String, ?> args) {
        Object type = args.get(SERIALIZED_TYPE_KEY);
        try {
            // Any class loads here; Bukkit needs it registered.
            Class<?> clazz = Class.forName(String.valueOf(type));
            return (ConfigurationSerializable) clazz.getMethod("deserialize", Map.class).invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot deserialize " + type, e);
        }
    }
}
