// Stand-in for the Minecraft server's Bukkit API: a world that records the items dropped in it.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.ItemStack;

public class World {
    private final String name;
    private final List<ItemStack> drops = new ArrayList<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** As on a real server, an item entity is only spawned from the server thread. */
    public synchronized void dropItemNaturally(Location location, ItemStack item) {
        if (!Bukkit.isPrimaryThread()) throw new IllegalStateException("Item dropped off the server thread");
        // Nothing is returned here; Bukkit returns the spawned Item.
        drops.add(item.clone());
        System.out.println("[world] dropped " + item + " at " + location);
    }

    public synchronized List<ItemStack> getDrops() {
        return new ArrayList<>(drops);
    }
}
