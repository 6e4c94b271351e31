// Stand-in for the Minecraft server's API (not the real server): only what the casino plugin calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;

public abstract class Entity {
    private final int id;
    private final UUID uniqueId;
    private final PersistentDataContainer data = new PersistentDataContainer();
    private Location location;
    private String customName;
    private boolean customNameVisible;
    private boolean invulnerable;
    private boolean persistent;
    private boolean silent;
    private boolean removed;

    protected Entity(Location location, UUID uniqueId) {
        this.location = location;
        this.uniqueId = uniqueId;
        this.id = location.getWorld().nextEntityId();
    }

    public int getEntityId() { return id; }
    public UUID getUniqueId() { return uniqueId; }
    public World getWorld() { return location.getWorld(); }
    public Location getLocation() { return location.clone(); }
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    public boolean teleport(Location to) {
        // This stub always moves the entity and returns true, whereas a server returns false for a
        // removed entity or one carrying passengers.
        location = to.clone();
        return true;
    }

    public void remove() { removed = true; }
    public boolean isValid() { return !removed; }

    public String getCustomName() { return customName; }
    public void setCustomName(String name) { customName = name; }
    public boolean isCustomNameVisible() { return customNameVisible; }
    public void setCustomNameVisible(boolean visible) { customNameVisible = visible; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean flag) { invulnerable = flag; }
    public boolean isPersistent() { return persistent; }
    public void setPersistent(boolean flag) { persistent = flag; }
    public boolean isSilent() { return silent; }
    public void setSilent(boolean flag) { silent = flag; }
}
