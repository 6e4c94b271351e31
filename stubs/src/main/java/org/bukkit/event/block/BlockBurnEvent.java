// Stand-in for the Minecraft server's API (not the real server): only what the casino plugin calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockBurnEvent extends BlockEvent implements Cancellable {
    public BlockBurnEvent(Block block) {
        super(block);
    }
}
