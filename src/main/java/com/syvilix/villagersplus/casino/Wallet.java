/*
 * Treats plain emeralds in a player's storage slots as currency. count sums them, take removes an
 * amount only after confirming the total is enough, and addToInventory hands out emeralds stack by
 * stack, reporting how many did not fit.
 */
package com.syvilix.villagersplus.casino;

import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** Emeralds are the casino's coins: they sit in the player's own inventory. */
final class Wallet {

    /**
     * Only static helpers; never instantiated.
     */
    private Wallet() { }

    /** A "coin" is a plain emerald stack (emeralds with any item meta don't count). */
    private static boolean isMoney(ItemStack stack) {
        // Emeralds carrying any item meta, such as a renamed stack, are not counted or taken.
        return stack != null && stack.getType() == Material.EMERALD && !stack.hasItemMeta();
    }

    static int count(Player player) {
        int total = 0;
        // getStorageContents covers only the main storage, so armour and off-hand slots are
        // ignored.
        for (ItemStack stack : player.getInventory().getStorageContents()) {
            if (isMoney(stack)) total += stack.getAmount();
        }
        return total;
    }

    /** Removes coins from the inventory; false — nothing is removed — if short. */
    static boolean take(Player player, int amount) {
        // Zero or a negative amount succeeds without touching the inventory.
        if (amount <= 0) return true;
        // Checked before anything changes, so a failed take never removes part of the amount.
        if (count(player) < amount) return false;
        PlayerInventory inv = player.getInventory();
        ItemStack[] contents = inv.getStorageContents();
        int left = amount;
        // Drains stacks in slot order: taking 70 from stacks of 64 and 10 empties the first and
        // leaves 4 in the second.
        for (int i = 0; i < contents.length && left > 0; i++) {
            ItemStack stack = contents[i];
            if (!isMoney(stack)) continue;
            int remove = Math.min(left, stack.getAmount());
            left -= remove;
            if (remove == stack.getAmount()) {
                contents[i] = null;
            } else {
                stack.setAmount(stack.getAmount() - remove);
            }
        }
        // Writes the edited array back so that emptied slots take effect.
        inv.setStorageContents(contents);
        return true;
    }

    /**
     * Adds coins to the inventory in stacks of up to 64; returns how many
     * did not fit.
     */
    static int addToInventory(Player player, int amount) {
        int left = amount;
        while (left > 0) {
            // Adds at most 64 per call; a zero or negative amount skips the loop and returns 0.
            int stackSize = Math.min(64, left);
            Map<Integer, ItemStack> overflow = player.getInventory().addItem(
                    new ItemStack(Material.EMERALD, stackSize));
            if (!overflow.isEmpty()) {
                int notAdded = 0;
                for (ItemStack extra : overflow.values()) notAdded += extra.getAmount();
                // Stops at the first overflow: the amount not yet tried plus the part of this
                // stack that failed. For 150 with 20 left over on the second stack, that gives 86
                // - 64 + 20 = 42.
                return left - stackSize + notAdded;
            }
            left -= stackSize;
        }
        return 0;
    }
}
