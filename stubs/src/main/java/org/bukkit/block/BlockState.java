// Stand-in for the Minecraft server's API (not the real server): only what the casino plugin calls.
package org.bukkit.block;

import org.bukkit.Material;

public class BlockState {
    protected final Block block;
    private final Material type;

    BlockState(Block block) {
        this.block = block;
        this.type = block.getType();
    }

    public Block getBlock() { return block; }

    public Material getType() { return type; }

    /** Writes the snapshot back; false when the block has become something else meanwhile. */
    public boolean update() {
        return block.getType() == type;
    }
}
