// Stand-in for the Minecraft server's API (not the real server): only what the casino plugin calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.inventory.Inventory;
import org.bukkit.persistence.PersistentDataContainer;

/** One position of the world and what stands there: material, facing, tile data and inventory. */
public final class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;
    private Material type;
    private BlockFace facing;
    private PersistentDataContainer data;
    private Inventory inventory;

    public Block(World world, int x, int y, int z, Material type) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        setType(type);
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Material getType() { return type; }

    public Location getLocation() { return new Location(world, x, y, z); }

    /** Replaces the block: a chest gets an empty 27-slot inventory, a shelf 3 slots. */
    public void setType(Material material) {
        setType(material, BlockFace.NORTH);
    }

    public void setType(Material material, BlockFace face) {
        type = material;
        facing = material.isDirectional() ? face : null;
        boolean chest = material == Material.CHEST || material == Material.TRAPPED_CHEST;
        boolean tile = chest || material.name().endsWith("_SHELF");
        data = tile ? new PersistentDataContainer() : null;
        inventory = tile ? new Inventory(null, chest ? 27 : 3, material.name(), getLocation()) : null;
    }

    public Block getRelative(BlockFace face) {
        return world.getBlockAt(x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }

    public boolean isPassable() { return !type.isSolid(); }

    public boolean isLiquid() { return type == Material.WATER || type == Material.LAVA; }

    public BlockData getBlockData() {
        BlockFace face = facing;
        return face == null ? new BlockData() { } : (Directional) () -> face;
    }

    /** The block's own inventory, for chests and shelves; null for other blocks. */
    public Inventory inventory() { return inventory; }

    /** A snapshot of the block; tile data is written back only by update(). */
    public BlockState getState() {
        if (data == null) return new BlockState(this);
        if (type.name().endsWith("_SHELF")) return new Shelf(this, data.copy());
        return new TileState(this, data.copy());
    }

    /** Moves what stands here to another block, as a piston does, leaving air. */
    public void moveTo(Block dest) {
        dest.setType(type, facing == null ? BlockFace.NORTH : facing);
        dest.data = data;
        if (inventory != null) dest.inventory.setContents(inventory.getContents());
        setType(Material.AIR);
    }

    void writeBack(PersistentDataContainer snapshot) {
        data = snapshot.copy();
    }

    @Override
    public String toString() { return type + " at " + x + " " + y + " " + z; }
}
