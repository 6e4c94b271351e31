// Stand-in for the Minecraft server's API (not the real server): only what the casino plugin calls.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.persistence.PersistentDataContainer;

public class Shelf extends TileState {
    Shelf(Block block, PersistentDataContainer data) {
        super(block, data);
    }

    /** The shelf's own three slots. */
    public Inventory getInventory() { return block.inventory(); }
}
