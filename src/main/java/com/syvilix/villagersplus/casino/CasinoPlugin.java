/*
 * Starts the casino plugin and holds everything the other casino classes share. onEnable creates
 * the namespaced keys, then the settings and helpers, then the game managers, and registers the
 * listeners and the casino command. The keys come first because the item and dealer code reads
 * them on every call. Other classes reach the plugin through its accessors. They also use its
 * block helpers: these tag a placed block's tile state with a marker byte and later test that
 * marker to recognise slot machines and table chests. onDisable closes open casino menus, shuts
 * the games down, removes the recipes and saves payouts last.
 */
package com.syvilix.villagersplus.casino;

import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.TileState;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Villagers+ Casino.
 *
 *   - Slot machine : a special shelf. Pull the lever to spin and win emeralds.
 *   - Casino tables: a special chest with a dealer beside it, offering
 *     Roulette or Blackjack from a dealer menu.
 */
public final class CasinoPlugin extends JavaPlugin {

    private Settings settings;
    private Fx fx;
    private Payouts payouts;
    private CasinoItems items;
    private SlotMachines slots;
    private DealerManager dealers;
    private BlackjackManager blackjack;
    private RouletteManager roulette;

    private NamespacedKey machineKey;
    private NamespacedKey tableKey;
    private NamespacedKey dealerKey;
    private NamespacedKey itemKey;
    private NamespacedKey symbolKey;
    private NamespacedKey fireworkKey;

    @Override
    public void onEnable() {
        saveDefaultConfig();

        // Each key is assigned before any component is built, because CasinoItems and
        // DealerManager read these accessors whenever they tag or check something.
        machineKey = new NamespacedKey(this, "slot_machine");
        tableKey = new NamespacedKey(this, "casino_table");
        dealerKey = new NamespacedKey(this, "dealer");
        itemKey = new NamespacedKey(this, "item_type");
        symbolKey = new NamespacedKey(this, "slot_symbol");
        fireworkKey = new NamespacedKey(this, "casino_firework");

        // Settings must exist before the recipesEnabled check just below and before any dealer is
        // spawned.
        settings = new Settings(this);
        fx = new Fx(this);
        payouts = new Payouts(this);
        payouts.load();
        items = new CasinoItems(this);
        // With recipes disabled nothing is registered, but removeRecipes still runs on disable and
        // ignores its failures.
        if (settings.recipesEnabled) {
            items.registerRecipes();
        }

        // All managers are built before any listener is registered, so a handler never sees one of
        // these fields still null.
        slots = new SlotMachines(this);
        dealers = new DealerManager(this);
        blackjack = new BlackjackManager(this);
        roulette = new RouletteManager(this);

        PluginManager pm = getServer().getPluginManager();
        pm.registerEvents(new MenuListener(), this);
        pm.registerEvents(slots, this);
        pm.registerEvents(dealers, this);
        pm.registerEvents(new ProtectionListener(this), this);
        pm.registerEvents(new ConnectionListener(this), this);

        CasinoCommand command = new CasinoCommand(this);
        // getCommand returns null when the command is not declared in plugin.yml; the plugin then
        // runs without the command instead of failing.
        PluginCommand casino = getCommand("casino");
        if (casino != null) {
            casino.setExecutor(command);
            casino.setTabCompleter(command);
        }

        getLogger().info("Villagers+ Casino is open for business.");
    }

    @Override
    public void onDisable() {
        // Close any open casino menus before the games shut down.
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Only the top inventory's holder is checked, so vanilla screens stay open and only
            // casino menus close.
            if (player.getOpenInventory().getTopInventory().getHolder() instanceof GameMenu) {
                player.closeInventory();
            }
        }
        // The null checks cover an onEnable that stopped partway, which leaves the later fields
        // unset.
        if (roulette != null) {
            roulette.shutdown();
        }
        if (blackjack != null) {
            blackjack.shutdown();
        }
        if (slots != null) {
            slots.shutdown();
        }
        if (items != null) {
            items.removeRecipes();
        }
        if (payouts != null) {
            // Payouts are saved after every game has shut down.
            payouts.save();
        }
    }

    // ---------------------------------------------------------------- Config

    void reloadAll() {
        // Only the settings object is replaced here. Recipes are not registered or removed again,
        // so changing recipesEnabled takes effect only on the next enable.
        reloadConfig();
        this.settings = new Settings(this);
    }

    // ---------------------------------------------------------------- Helpers

    static String c(String message) {
        // Turns '&' colour codes into the section-sign codes chat uses; "&6&l" becomes gold bold.
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    void tell(Player player, String message) {
        // The prefix ends in &r so its colour does not leak into the message, which is translated
        // on its own.
        player.sendMessage(c("&6[Casino] &r") + c(message));
    }

    /** A stable string for a block, safe to keep in a PersistentDataContainer. */
    static String key(Block block) {
        // Gives "worldUUID:x:y:z", for example "<uuid>:10:64:-3". A UUID holds hyphens and no
        // colons, so DealerManager.tableOf can split this on ':' into exactly four parts.
        return block.getWorld().getUID() + ":" + block.getX() + ":" + block.getY() + ":" + block.getZ();
    }

    static String pretty(Material material) {
        // OAK_SHELF becomes "oak" and "shelf", then "Oak Shelf". Empty pieces from a doubled
        // underscore are skipped, so no extra space appears.
        String[] parts = material.name().toLowerCase(Locale.ROOT).split("_");
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty()) {
                continue;
            }
            if (out.length() > 0) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return out.toString();
    }

    /** Write a marker into a block state, waiting a tick if it is not a tile entity yet. */
    void tag(Block block, NamespacedKey key) {
        // Right after placement the block may not expose a tile state yet, so one retry runs on
        // the next tick; if that also fails, the block stays untagged without any message.
        if (!tryTag(block, key)) {
            getServer().getScheduler().runTask(this, () -> tryTag(block, key));
        }
    }

    private boolean tryTag(Block block, NamespacedKey key) {
        BlockState state = block.getState();
        if (state instanceof TileState tile) {
            tile.getPersistentDataContainer().set(key, PersistentDataType.BYTE, (byte) 1);
            // update writes the snapshot back to the world; without it the marker would exist only
            // on the copy returned by getState.
            tile.update();
            return true;
        }
        return false;
    }

    /** Is a game currently in progress at this block? */
    boolean isGameRunning(Block block) {
        // Routes by block type: shelves ask the slot manager, and chests count as busy while
        // roulette is spinning or a blackjack hand is open there.
        Material type = block.getType();
        if (isShelf(type)) {
            return slots.isRunning(block);
        }
        if (type == Material.CHEST) {
            return roulette.isSpinning(block) || blackjack.hasHandAt(block);
        }
        return false;
    }

    boolean isShelf(Material material) {
        // The test goes by name, the same suffix rule shelfMaterials uses, so every shelf variant
        // counts.
        return material.name().endsWith("_SHELF");
    }

    boolean isSlotMachine(Block block) {
        // The shelf type alone is not enough; only shelves carrying the machine marker are slot
        // machines.
        return isShelf(block.getType()) && hasTag(block, machineKey);
    }

    boolean isTableChest(Block block) {
        return block.getType() == Material.CHEST && hasTag(block, tableKey);
    }

    /** Is this block part of the casino, and therefore worth stopping people breaking? */
    boolean isProtected(Block block) {
        // Gives the same answer as isSlotMachine or isTableChest, without reading the block type
        // twice.
        Material type = block.getType();
        if (isShelf(type)) {
            return hasTag(block, machineKey);
        }
        if (type == Material.CHEST) {
            return hasTag(block, tableKey);
        }
        return false;
    }

    private boolean hasTag(Block block, NamespacedKey key) {
        BlockState state = block.getState();
        // A block whose state is not a TileState can hold no marker, so it always reads as
        // untagged.
        return state instanceof TileState tile
                && tile.getPersistentDataContainer().has(key, PersistentDataType.BYTE);
    }

    // ---------------------------------------------------------------- Accessors

    Settings settings() { return settings; }
    /**
     * These return null until onEnable reaches the matching assignment; settings returns whatever
     * Settings object reloadAll last installed, so callers should fetch it again instead of
     * keeping it.
     */
    Fx fx() { return fx; }
    Payouts payouts() { return payouts; }
    CasinoItems items() { return items; }
    SlotMachines slots() { return slots; }
    DealerManager dealers() { return dealers; }
    BlackjackManager blackjack() { return blackjack; }
    RouletteManager roulette() { return roulette; }

    /**
     * The keys are fixed once onEnable has run, so markers and tags written earlier stay readable
     * afterwards.
     */
    NamespacedKey machineKey() { return machineKey; }
    NamespacedKey tableKey() { return tableKey; }
    NamespacedKey dealerKey() { return dealerKey; }
    NamespacedKey itemKey() { return itemKey; }
    NamespacedKey symbolKey() { return symbolKey; }
    NamespacedKey fireworkKey() { return fireworkKey; }
}
