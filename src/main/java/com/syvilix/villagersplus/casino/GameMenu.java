/*
 * Base for the casino's chest menus. Each menu is the holder of its own inventory, which lets a
 * listener recognise a casino menu from the top inventory's holder and pass raw slot clicks to
 * onClick. A subclass must call create before fill, open, isOpenFor or getInventory use the
 * inventory. The item helpers build named items with lore, with colour codes translated.
 */
package com.syvilix.villagersplus.casino;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** A chest-style casino menu; MenuListener hands it the clicks on its own slots. */
abstract class GameMenu implements InventoryHolder {

    protected final CasinoPlugin plugin;
    /**
     * This is null until create runs.
     */
    protected Inventory inventory;

    GameMenu(CasinoPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    protected void create(int size, String title) {
        // Passing this as the holder is what lets an inventory event lead back to the menu.
        inventory = Bukkit.createInventory(this, size, CasinoPlugin.c(title));
    }

    /** Every slot a blank-named filler. */
    protected void fill(Material material) {
        // One filler is built, and each slot gets its own clone so no two slots share a stack
        // object.
        ItemStack filler = item(material, " ");
        for (int i = 0; i < inventory.getSize(); i++) {
            inventory.setItem(i, filler.clone());
        }
    }

    protected ItemStack item(Material material, String name, String... lore) {
        return item(material, 1, name, Arrays.asList(lore));
    }

    protected ItemStack item(Material material, int amount, String name, List<String> lore) {
        ItemStack stack = new ItemStack(material, amount);
        ItemMeta meta = stack.getItemMeta();
        // getItemMeta is null for materials without meta such as AIR. The stack is then returned
        // with no name or lore.
        if (meta != null) {
            meta.setDisplayName(CasinoPlugin.c(name));
            List<String> lines = new ArrayList<>();
            for (String line : lore) {
                lines.add(CasinoPlugin.c(line));
            }
            meta.setLore(lines);
            stack.setItemMeta(meta);
        }
        return stack;
    }

    protected ItemStack glow(ItemStack stack) {
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            // This adds the enchantment shimmer without adding any enchantment.
            meta.setEnchantmentGlintOverride(true);
            stack.setItemMeta(meta);
        }
        return stack;
    }

    void open(Player player) {
        player.openInventory(inventory);
    }

    boolean isOpenFor(Player player) {
        // This compares references, so it is true only when this exact inventory is on top, not
        // another menu with the same title.
        return player.getOpenInventory().getTopInventory() == inventory;
    }

    /**
     * MenuListener calls this only for raw slots below this menu's size, and never for the
     * DOUBLE_CLICK repeat of a click.
     */
    abstract void onClick(Player player, int slot, ClickType click);
}
