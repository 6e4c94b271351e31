// Stand-in for the Minecraft server's API (not the real server): only what the casino plugin calls.
package org.bukkit.inventory;

/** What a player looks at: the open inventory on top, their own below. */
public final class InventoryView {
    private final Inventory top;
    private final Inventory bottom;

    public InventoryView(Inventory top, Inventory bottom) {
        this.top = top;
        this.bottom = bottom;
    }

    public Inventory getTopInventory() { return top; }

    public Inventory getBottomInventory() { return bottom; }
}
