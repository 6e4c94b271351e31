// Stand-in for the Minecraft server's API (not the real server): only what the casino plugin calls.
package org.bukkit;

import java.util.Locale;

/** A small palette: S a solid block, P a passable block, L a liquid, I an item that is no block. */
public enum Material {
    AIR('P'), STONE('S'), GRASS_BLOCK('S'), DIRT('S'), OAK_PLANKS('S'), GLASS('S'), TORCH('P'),
    WATER('L'), LAVA('L'),
    CHEST('S'), TRAPPED_CHEST('S'), HOPPER('S'), BARRIER('S'), OAK_DOOR('S'),
    OAK_SHELF('S'), SPRUCE_SHELF('S'), BIRCH_SHELF('S'), JUNGLE_SHELF('S'), ACACIA_SHELF('S'),
    DARK_OAK_SHELF('S'), MANGROVE_SHELF('S'), CHERRY_SHELF('S'), PALE_OAK_SHELF('S'),
    BAMBOO_SHELF('S'), CRIMSON_SHELF('S'), WARPED_SHELF('S'),
    EMERALD_BLOCK('S'), IRON_BLOCK('S'), GOLD_BLOCK('S'), REDSTONE_BLOCK('S'), DIAMOND_BLOCK('S'),
    COAL_BLOCK('S'), RED_CONCRETE('S'), BLACK_CONCRETE('S'), LIME_CONCRETE('S'), YELLOW_CONCRETE('S'),
    GRAY_CONCRETE('S'), RED_WOOL('S'), BLACK_WOOL('S'),
    BLACK_STAINED_GLASS_PANE('S'), GREEN_STAINED_GLASS_PANE('S'),
    EMERALD('I'), REDSTONE('I'), GOLD_INGOT('I'), IRON_INGOT('I'), DIAMOND('I'), APPLE('I'),
    NETHER_STAR('I'), CLOCK('I'), PAPER('I'), BOOK('I'), WRITABLE_BOOK('I'), NAME_TAG('I'), LIME_DYE('I');

    private final char kind;

    Material(char kind) {
        this.kind = kind;
    }

    public boolean isBlock() { return kind != 'I'; }

    public boolean isItem() { return kind != 'L' && this != AIR; }

    public boolean isSolid() { return kind == 'S'; }

    /** Whether a block of this material faces a direction (chests and shelves). */
    public boolean isDirectional() {
        return this == CHEST || this == TRAPPED_CHEST || name().endsWith("_SHELF");
    }

    public int getMaxStackSize() {
        return this == WRITABLE_BOOK ? 1 : 64;
    }

    public static Material matchMaterial(String name) {
        String wanted = name.trim().toUpperCase(Locale.ROOT).replace("MINECRAFT:", "").replace(' ', '_');
        try {
            return valueOf(wanted);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
