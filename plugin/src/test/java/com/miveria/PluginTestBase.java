/*
 * Starts the plugin in a stub server under a per-test temporary folder, optionally writing
 * config.yml first. Subclasses get helpers that run console lines and read players' chat,
 * balances, listing ids and item counts.
 */
package com.miveria;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import stub.bukkit.Launcher;
import stub.bukkit.StubPlayer;

/** Starts the plugin in the server stand-in, as its launcher does, in a fresh folder. */
abstract class PluginTestBase {
    @TempDir
    Path dir;
    Launcher launcher;
    AuctionHouse plugin;

    /**
     * Passing null skips config.yml, leaving the plugin on its defaults.
     */
    void start(String config) throws Exception {
        File data = dir.resolve("plugins/AuctionHouse").toFile();
        data.mkdirs();
        if (config != null) Files.writeString(new File(data, "config.yml").toPath(), config);
        launcher = Launcher.start("alpha", dir.toFile(), null, getClass().getClassLoader());
        plugin = (AuctionHouse) launcher.getPlugin();
    }

    @AfterEach
    void stopServer() throws Exception {
        // launcher is null when start was never reached.
        if (launcher != null) launcher.stop();
    }

    void run(String... lines) throws Exception {
        for (String line : lines) launcher.run(line);
    }

    StubPlayer player(String name) {
        return launcher.getServer().getPlayer(name);
    }

    String lastChat(String name) {
        List<String> chat = player(name).getChat();
        // Returns an empty string when the player has no chat yet.
        return chat.isEmpty() ? "" : chat.get(chat.size() - 1);
    }

    double balance(String name) {
        return launcher.getEconomy().getBalance(player(name));
    }

    List<String> listingIds() {
        var auctions = plugin.getAuctionData().getConfigurationSection("auctions");
        return auctions == null ? List.of() : new ArrayList<>(auctions.getKeys(false));
    }

    /**
     * Sums across every stack whose enum name matches: stacks of 64 and 3 give 67.
     */
    int count(String name, String material) {
        int total = 0;
        for (ItemStack item : player(name).getInventory().getContents()) {
            if (item != null && item.getType().name().equals(material)) total += item.getAmount();
        }
        return total;
    }
}
