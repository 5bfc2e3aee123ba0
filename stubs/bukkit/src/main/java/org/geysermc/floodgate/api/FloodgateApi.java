// Stand-in for Floodgate's API: players who joined the server as Bedrock, and the forms sent to them.
package org.geysermc.floodgate.api;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.geysermc.cumulus.form.Form;

public final class FloodgateApi {
    private static final FloodgateApi INSTANCE = new FloodgateApi();

    private FloodgateApi() {
    }

    public static FloodgateApi getInstance() {
        return INSTANCE;
    }

    public boolean isFloodgatePlayer(UUID uuid) {
        return Bukkit.getServer().isBedrock(uuid);
    }

    public boolean sendForm(UUID uuid, Form form) {
        return Bukkit.getServer().showForm(uuid, form);
    }
}
