// Stand-in for the Minecraft server's API (not the real server): only what the casino plugin calls.
package org.bukkit.block.data;

import org.bukkit.block.BlockFace;

public interface Directional extends BlockData {
    BlockFace getFacing();
}
