package com.syvilix.villagersplus.casino;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Starts the stand-in server in a fresh folder, which loads and enables the plugin from plugin.yml. */
abstract class ServerTest {

    @TempDir
    File folder;
    StandInServer server;
    CasinoPlugin plugin;
    /** Every line the console would have shown. */
    final List<String> console = new ArrayList<>();

    @BeforeEach
    void startServer() throws Exception {
        server = new StandInServer(folder, console::add);
        plugin = (CasinoPlugin) server.start();
    }

    @AfterEach
    void stopServer() {
        if (server.plugin() != null) server.stop();
    }

    /** A file in the plugin's data folder. */
    File dataFile(String name) {
        return new File(plugin.getDataFolder(), name);
    }

    /** Stops the server and starts a new one in the same folder. */
    void restart() throws Exception {
        server.stop();
        startServer();
    }

    Player join(String name, boolean op, int emeralds) {
        Player player = server.join(name, op);
        if (emeralds > 0) server.give(name, Material.EMERALD, emeralds);
        return player;
    }

    /** The player is given a casino item by /casino give, holds it and places it at x 64 z, facing north. */
    boolean placeCasinoItem(String name, String item, int x, int z) {
        server.command(name, "casino give " + item);
        Player player = server.player(name);
        for (int slot = 0; slot < 36; slot++) {
            if (item.equals(plugin.items().typeOf(player.getInventory().getItem(slot)))) {
                player.getInventory().setHeldItemSlot(slot);
            }
        }
        return server.place(name, x, 64, z, BlockFace.NORTH);
    }

    /** Plain emeralds in the player's inventory, counted here rather than by the plugin. */
    static int emeralds(Player player) {
        int total = 0;
        for (ItemStack stack : player.getInventory().getContents()) {
            if (stack != null && stack.getType() == Material.EMERALD && !stack.hasItemMeta()) total += stack.getAmount();
        }
        return total;
    }

    static boolean saw(Player player, String text) {
        return player.seen().stream().anyMatch(line -> line.contains(text));
    }
}
