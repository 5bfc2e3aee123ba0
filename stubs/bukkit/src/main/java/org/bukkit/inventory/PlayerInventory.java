// Stand-in for the Minecraft server's Bukkit API: a player's 36 slots; the main hand is slot 0.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Material;

public class PlayerInventory {
    private final ItemStack[] slots = new ItemStack[36];

    public synchronized ItemStack getItemInMainHand() {
        // The main hand is always slot 0 here; on a server it is whichever hotbar slot the player
        // has selected.
        return slots[0] != null ? slots[0] : new ItemStack(Material.AIR, 0);
    }

    public synchronized void setItemInMainHand(ItemStack item) {
        slots[0] = item == null || item.getType() == Material.AIR ? null : item;
    }

    public synchronized ItemStack[] getContents() {
        return slots.clone();
    }

    /**
     * Tops up similar stacks to 64, then fills empty slots. Returns, by argument index, what did not
     * fit.
     */
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int remaining = items[i].getAmount();
            for (int s = 0; s < slots.length && remaining > 0; s++) {
                if (slots[s] != null && slots[s].isSimilar(items[i])) {
                    int moved = Math.min(remaining, slots[s].getMaxStackSize() - slots[s].getAmount());
                    if (moved > 0) {
                        slots[s].setAmount(slots[s].getAmount() + moved);
                        remaining -= moved;
                    }
                }
            }
            for (int s = 0; s < slots.length && remaining > 0; s++) {
                if (slots[s] == null) {
                    ItemStack stack = items[i].clone();
                    stack.setAmount(Math.min(remaining, stack.getMaxStackSize()));
                    slots[s] = stack;
                    remaining -= stack.getAmount();
                }
            }
            if (remaining > 0) {
                ItemStack rest = items[i].clone();
                rest.setAmount(remaining);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }
}
