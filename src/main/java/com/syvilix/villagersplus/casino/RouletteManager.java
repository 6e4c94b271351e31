package com.syvilix.villagersplus.casino;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * Owns every roulette table. Tables are keyed by the block location of
 * the table chest: opening the same chest always reaches the same table,
 * its round timer, its bets and its history.
 */
final class RouletteManager {

    /**
     * Tables are keyed by CasinoPlugin.key(chest), so every lookup, creation and removal must use
     * that same key or a chest would get two tables.
     */
    private final CasinoPlugin plugin;
    private final Map<String, RouletteTable> tables = new HashMap<>();

    RouletteManager(CasinoPlugin plugin) {
        this.plugin = plugin;
    }

    /** The table at this chest, if one was ever opened there. */
    RouletteTable peek(Block chest) {
        return tables.get(CasinoPlugin.key(chest));
    }

    private RouletteTable table(Block chest) {
        // Created lazily on the first open; the table keeps the Block it was created with.
        return tables.computeIfAbsent(CasinoPlugin.key(chest), k -> new RouletteTable(plugin, chest));
    }

    /** Right-click on the table: open the player's betting view. */
    void open(Player player, Block chest) {
        if (!plugin.isTableChest(chest)) {
            plugin.tell(player, "&cThis table is gone.");
            return;
        }
        table(chest).open(player);
    }

    /** True while the wheel at this chest is spinning. */
    boolean isSpinning(Block chest) {
        RouletteTable t = peek(chest);
        return t != null && t.isSpinning();
    }

    /** A table chest was removed: dissolve its table. */
    void tableRemoved(Block chest) {
        // Removing before dissolving means a later open on the same spot builds a fresh table
        // rather than reusing the dissolved one.
        RouletteTable t = tables.remove(CasinoPlugin.key(chest));
        if (t != null) {
            t.dissolve();
        }
    }

    /**
     * Only views and boss bar membership are dropped; the player's bets stay on the felt and are
     * settled or refunded with the round.
     */
    void onQuit(Player player) {
        for (var t : tables.values()) {
            t.forget(player);
        }
    }

    void shutdown() {
        for (var t : tables.values()) {
            t.dissolve();
        }
        // Cleared after every table is dissolved, so each table refunds its live bets before the
        // map forgets it.
        tables.clear();
    }
}
