// Stand-in for the Minecraft server's API (not the real server): only what the casino plugin calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.InventoryHolder;

public abstract class HumanEntity extends LivingEntity implements InventoryHolder {
    protected HumanEntity(Location location, UUID uniqueId) {
        super(location, uniqueId);
    }
}
