// Stand-in for the Minecraft server's API (not the real server): only what the casino plugin calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

/**
 * Cancelling here only sets the inherited flag and puts no items back, whereas the server undoes
 * the click.
 */
public class InventoryClickEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final int rawSlot;
    private final ClickType click;
    private final HumanEntity who;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click, HumanEntity who) {
        this.view = view;
        this.rawSlot = rawSlot;
        this.click = click;
        this.who = who;
    }

    public InventoryView getView() { return view; }
    public int getRawSlot() { return rawSlot; }
    public ClickType getClick() { return click; }
    public HumanEntity getWhoClicked() { return who; }
}
