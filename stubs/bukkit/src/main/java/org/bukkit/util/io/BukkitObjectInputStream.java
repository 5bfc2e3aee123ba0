// Stand-in for the Minecraft server's Bukkit API: reads what BukkitObjectOutputStream wrote.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

import org.bukkit.configuration.serialization.ConfigurationSerialization;

public class BukkitObjectInputStream extends ObjectInputStream {

    public BukkitObjectInputStream(InputStream in) throws IOException {
        super(in);
        enableResolveObject(true);
    }

    @Override
    protected Object resolveObject(Object obj) throws IOException {
        if (obj instanceof BukkitObjectOutputStream.Wrapper) {
            // Null or failing deserialization is not wrapped in an IOException here, unlike
            // Bukkit.
            return ConfigurationSerialization.deserializeObject(((BukkitObjectOutputStream.Wrapper) obj).map);
        }
        return super.resolveObject(obj);
    }
}
