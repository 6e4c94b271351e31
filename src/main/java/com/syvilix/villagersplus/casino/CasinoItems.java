/*
 * Creates the Slot Machine and Casino Table items and reads back which one a stack is. Each item
 * is a glinting stack that carries a type string under the plugin's item key in its persistent
 * data, so listeners can tell these items apart from ordinary shelves and chests. The same
 * builders supply the results of two shaped recipes. registerRecipes first removes any earlier
 * copies under the same keys, so it can run more than once, and discover unlocks both recipes for
 * a player. The builders read the plugin's item key on every call, so that key must exist before
 * this class is used.
 */
package com.syvilix.villagersplus.casino;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Builds the two casino blocks and the crafting recipes that lead to them.
 *
 *   Slot Machine  = a shelf between redstone, with rows of emeralds above and below.
 *   Casino Table  = a chest surrounded by emeralds, with gold in the corners.
 */
final class CasinoItems {

    /**
     * Each of these values is written as the item's type string and also serves as the recipe key
     * path, so one name ties the item tag and its recipe together.
     */
    static final String SLOT = "slot_machine";
    static final String TABLE = "casino_table";

    private final CasinoPlugin plugin;
    /**
     * The recipe keys are built once, so removeRecipes, registerRecipes and discover always
     * address the same two recipes.
     */
    private final NamespacedKey slotRecipe;
    private final NamespacedKey tableRecipe;

    CasinoItems(CasinoPlugin plugin) {
        this.plugin = plugin;
        this.slotRecipe = new NamespacedKey(plugin, SLOT);
        this.tableRecipe = new NamespacedKey(plugin, TABLE);
    }

    // ---------------------------------------------------------------- Items

    ItemStack slotMachine(int amount) {
        // The requested amount is clamped into 1..64, so 0 gives one item and 100 gives a stack of
        // 64.
        ItemStack item = new ItemStack(Material.OAK_SHELF, clamp(amount));
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(CasinoPlugin.c("&6&lSlot Machine"));
            meta.setLore(List.of(
                    CasinoPlugin.c("&7Place it down, then right-click to pull."),
                    CasinoPlugin.c("&7Sneak + right-click changes your bet."),
                    CasinoPlugin.c("&7Bets are paid in emeralds.")));
            meta.setEnchantmentGlintOverride(true);
            // typeOf reads this tag, not the display name or lore, so an item renamed in an anvil
            // is still recognised.
            meta.getPersistentDataContainer().set(plugin.itemKey(), PersistentDataType.STRING, SLOT);
            item.setItemMeta(meta);
        }
        return item;
    }

    ItemStack casinoTable(int amount) {
        ItemStack item = new ItemStack(Material.CHEST, clamp(amount));
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(CasinoPlugin.c("&6&lCasino Table"));
            meta.setLore(List.of(
                    CasinoPlugin.c("&7Place it down and a dealer steps up."),
                    CasinoPlugin.c("&7Right-click the dealer to play"),
                    CasinoPlugin.c("&7Roulette or Blackjack.")));
            meta.setEnchantmentGlintOverride(true);
            meta.getPersistentDataContainer().set(plugin.itemKey(), PersistentDataType.STRING, TABLE);
            item.setItemMeta(meta);
        }
        return item;
    }

    /** @return the stored item type, or {@code null} for an item without one. */
    String typeOf(ItemStack item) {
        // Stacks without meta return early, because getItemMeta would otherwise hand back a fresh
        // empty meta just to find no tag.
        if (item == null || !item.hasItemMeta()) {
            return null;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return null;
        }
        return meta.getPersistentDataContainer().get(plugin.itemKey(), PersistentDataType.STRING);
    }

    // ---------------------------------------------------------------- Recipes

    /** Every shelf variant that exists as an item. */
    List<Material> shelfMaterials() {
        List<Material> shelves = new ArrayList<>();
        // Matching by name suffix makes the recipe accept every shelf variant the running server
        // knows about, not only oak.
        for (Material material : Material.values()) {
            if (material.name().endsWith("_SHELF") && material.isItem()) {
                shelves.add(material);
            }
        }
        return shelves;
    }

    void registerRecipes() {
        // Clearing first means a repeated call replaces the recipes instead of running into keys
        // that are already in use.
        removeRecipes();
        try {
            ShapedRecipe slot = new ShapedRecipe(slotRecipe, slotMachine(1));
            slot.shape("EEE", "RSR", "EEE");
            slot.setIngredient('E', Material.EMERALD);
            slot.setIngredient('R', Material.REDSTONE);
            // An empty shelf list would make MaterialChoice reject its argument, and that error
            // lands in the catch below.
            slot.setIngredient('S', new RecipeChoice.MaterialChoice(shelfMaterials()));
            Bukkit.addRecipe(slot);

            ShapedRecipe table = new ShapedRecipe(tableRecipe, casinoTable(1));
            table.shape("GEG", "ECE", "GEG");
            table.setIngredient('G', Material.GOLD_INGOT);
            table.setIngredient('E', Material.EMERALD);
            table.setIngredient('C', Material.CHEST);
            // Both recipes share one try, so if the slot recipe fails, the table recipe is never
            // added either.
            Bukkit.addRecipe(table);
        } catch (RuntimeException exception) {
            // A failed recipe is logged instead of being thrown.
            plugin.getLogger().warning("Could not register a casino recipe: " + exception.getMessage());
        }
    }

    void removeRecipes() {
        try {
            // Failures are swallowed so that a shutdown that calls this keeps going.
            Bukkit.removeRecipe(slotRecipe);
            Bukkit.removeRecipe(tableRecipe);
        } catch (RuntimeException ignored) {
        }
    }

    void discover(Player player) {
        try {
            player.discoverRecipe(slotRecipe);
            player.discoverRecipe(tableRecipe);
        } catch (RuntimeException ignored) {
        }
    }

    private static int clamp(int amount) {
        // Works from the inside out: min caps the amount at 64, then max raises anything below 1
        // up to 1, so -5 becomes 1.
        return Math.max(1, Math.min(64, amount));
    }
}
