// Stand-in for the Minecraft server's API (not the real server): only what the casino plugin calls.
package org.bukkit.block;

import org.bukkit.persistence.PersistentDataContainer;

public class TileState extends BlockState {
    private final PersistentDataContainer data;

    TileState(Block block, PersistentDataContainer data) {
        super(block);
        this.data = data;
    }

    public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override
    public boolean update() {
        if (!super.update()) return false;
        block.writeBack(data);
        return true;
    }
}
