// Stand-in for the Minecraft server's Bukkit API: the few materials that runs use.
package org.bukkit;

public enum Material {
    AIR, STONE, DIRT, COBBLESTONE, OAK_LOG, DIAMOND, EMERALD, GOLD_INGOT, IRON_INGOT, BREAD, APPLE,
    DIAMOND_SWORD, DIAMOND_PICKAXE, SHULKER_BOX
}
