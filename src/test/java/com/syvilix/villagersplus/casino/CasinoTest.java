package com.syvilix.villagersplus.casino;

import java.nio.file.Files;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/** Shared steps of the casino tests: machines placed the way a player does it, and the plugin's files. */
abstract class CasinoTest extends ServerTest {

    void writeConfig(String yaml) throws Exception {
        Files.writeString(dataFile("config.yml").toPath(), yaml);
    }

    /** What pending.yml holds for a player, 0 for nothing. */
    int pending(UUID id) {
        return YamlConfiguration.loadConfiguration(dataFile("pending.yml")).getInt("pending." + id, 0);
    }

    /** The admin places a slot machine at x 64 z; a tick later its reels show. */
    void placeMachine(String admin, int x, int z) {
        placeCasinoItem(admin, "slot_machine", x, z);
        server.tick(1);
    }

    ItemStack reel(int x, int z, int reel) {
        return server.world().getBlockAt(x, 64, z).inventory().getItem(reel);
    }

    /** The symbol id the plugin stored in a reel item. */
    String symbolOn(int x, int z, int reel) {
        return reel(x, z, reel).getItemMeta().getPersistentDataContainer().get(plugin.symbolKey(), PersistentDataType.STRING);
    }

    /** The configured slot symbol of that id. */
    Settings.Symbol symbol(String id) {
        return plugin.settings().symbols.stream().filter(s -> s.id().equals(id)).findFirst().orElseThrow();
    }
}
