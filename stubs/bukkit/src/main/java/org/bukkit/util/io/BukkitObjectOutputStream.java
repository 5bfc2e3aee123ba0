// Stand-in for the Minecraft server's Bukkit API: Java serialization that writes a
// ConfigurationSerializable as its serialized map.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;

public class BukkitObjectOutputStream extends ObjectOutputStream {

    public BukkitObjectOutputStream(OutputStream out) throws IOException {
        super(out);
        enableReplaceObject(true);
    }

    @Override
    protected Object replaceObject(Object obj) throws IOException {
        if (obj instanceof ConfigurationSerializable && !(obj instanceof Serializable)) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put(ConfigurationSerialization.SERIALIZED_TYPE_KEY, obj.getClass().getName());
            map.putAll(((ConfigurationSerializable) obj).serialize());
            return new Wrapper(map);
        }
        return super.replaceObject(obj);
    }

    /** The serialized map that stands for one object in the stream. */
    static final class Wrapper implements Serializable {
        private static final long serialVersionUID = 1L;
        final Map<String, Object> map;

        Wrapper(Map<String, Object> map) {
            this.map = map;
        }
    }
}
