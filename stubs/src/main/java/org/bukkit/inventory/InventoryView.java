// Stand-in for the Minecraft server's API (not the real server): only what the casino plugin calls.
package org.bukkit.inventory;

/** What a player looks at: the open inventory on top. */
public final class InventoryView {
    private final Inventory top;

    public InventoryView(Inventory top) {
        this.top = top;
    }

    public Inventory getTopInventory() { return top; }
}
