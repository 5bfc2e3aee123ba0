// Stand-in for the Minecraft server's Bukkit API: a root configuration that may have defaults.
package org.bukkit.configuration;

public interface Configuration extends ConfigurationSection {
    Configuration getDefaults();

    void setDefaults(Configuration defaults);
}
