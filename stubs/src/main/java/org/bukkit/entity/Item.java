// Stand-in for the Minecraft server's API (not the real server): only what the casino plugin calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

/** An item lying in the world. */
public final class Item extends Entity {
    private final ItemStack stack;

    public Item(Location location, ItemStack stack) {
        super(location, UUID.randomUUID());
        this.stack = stack;
    }

    public ItemStack getItemStack() { return stack; }
}
