// Stand-in for the Minecraft server's API (not the real server): only what the casino plugin calls.
package org.bukkit.inventory;

import java.util.Arrays;

import org.bukkit.entity.Player;

/** 36 storage slots, the first nine the hotbar. */
public final class PlayerInventory extends Inventory {
    private int held;

    public PlayerInventory(Player owner) {
        super(owner, 36, null, null);
    }

    public ItemStack[] getStorageContents() { return Arrays.copyOf(contents, 36); }

    public void setStorageContents(ItemStack[] items) { setContents(items); }

    public int getHeldItemSlot() { return held; }
    public void setHeldItemSlot(int slot) { held = slot; }
    public ItemStack getItemInMainHand() { return contents[held]; }
    public void setItemInMainHand(ItemStack item) { contents[held] = item; }
}
