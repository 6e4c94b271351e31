// Stand-in for the Minecraft server's API (not the real server): only what the casino plugin calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public abstract class LivingEntity extends Entity {
    private boolean ai = true;
    private boolean collidable = true;
    private boolean removeWhenFarAway = true;

    protected LivingEntity(Location location, UUID uniqueId) {
        super(location, uniqueId);
    }

    public boolean hasAI() { return ai; }
    public void setAI(boolean flag) { ai = flag; }
    public boolean isCollidable() { return collidable; }
    public void setCollidable(boolean flag) { collidable = flag; }
    public boolean getRemoveWhenFarAway() { return removeWhenFarAway; }
    public void setRemoveWhenFarAway(boolean flag) { removeWhenFarAway = flag; }

    public void swingMainHand() {
        // No animation is sent, and the swing is only written to the world's effects sink.
        getWorld().effect("swing " + getClass().getSimpleName() + " " + getEntityId());
    }
}
