// Stand-in for the Minecraft server's API (not the real server): only what the casino plugin calls.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Location;

/**
 * Bukkit's Inventory is an interface; this stub is a plain class backed by an array.
 */
public class Inventory {
    private final InventoryHolder holder;
    private final String title;
    private final Location location;
    protected final ItemStack[] contents;

    public Inventory(InventoryHolder holder, int size, String title, Location location) {
        this.holder = holder;
        this.title = title;
        this.location = location;
        this.contents = new ItemStack[size];
    }

    public int getSize() { return contents.length; }
    public InventoryHolder getHolder() { return holder; }
    public String getTitle() { return title; }
    public Location getLocation() { return location == null ? null : location.clone(); }
    public ItemStack getItem(int slot) { return contents[slot]; }
    public void setItem(int slot, ItemStack item) { contents[slot] = item; }
    public ItemStack[] getContents() { return contents.clone(); }

    public void setContents(ItemStack[] items) {
        // A longer array has its extra entries dropped here, whereas Bukkit rejects an array
        // larger than the inventory; a shorter array clears the remaining slots in both.
        for (int i = 0; i < contents.length; i++) contents[i] = i < items.length ? items[i] : null;
    }

    public void clear() { java.util.Arrays.fill(contents, null); }

    /** Tops up similar stacks first, then fills empty slots; returns what did not fit by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            int amount = item.getAmount();
            int max = item.getMaxStackSize();
            for (int pass = 0; pass < 2 && amount > 0; pass++) {
                for (int slot = 0; slot < contents.length && amount > 0; slot++) {
                    ItemStack here = contents[slot];
                    if (pass == 0 && here != null && here.isSimilar(item) && here.getAmount() < max) {
                        int move = Math.min(amount, max - here.getAmount());
                        here.setAmount(here.getAmount() + move);
                        amount -= move;
                    } else if (pass == 1 && here == null) {
                        ItemStack put = item.clone();
                        put.setAmount(Math.min(amount, max));
                        contents[slot] = put;
                        amount -= put.getAmount();
                    }
                }
            }
            if (amount > 0) {
                // As the API says: what is left is the passed stack itself, its amount cut down.
                item.setAmount(amount);
                left.put(i, item);
            }
        }
        return left;
    }
}
