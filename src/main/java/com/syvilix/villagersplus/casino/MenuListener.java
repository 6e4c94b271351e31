package com.syvilix.villagersplus.casino;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;

/** Nothing is taken out of a casino menu; clicks on its slots go to the menu. */
final class MenuListener implements Listener {

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof GameMenu menu)) {
            return;
        }
        event.setCancelled(true);
        int slot = event.getRawSlot();
        // Raw slots past the menu's size belong to the player's own inventory below it. The second
        // click of a double-click comes again as DOUBLE_CLICK, which would act twice.
        if (slot >= 0 && slot < top.getSize() && event.getClick() != ClickType.DOUBLE_CLICK
                && event.getWhoClicked() instanceof Player player) {
            menu.onClick(player, slot, event.getClick());
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof GameMenu) {
            event.setCancelled(true);
        }
    }
}
