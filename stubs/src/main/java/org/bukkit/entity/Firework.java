// Stand-in for the Minecraft server's API (not the real server): only what the casino plugin calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.meta.FireworkMeta;

public final class Firework extends Entity {
    private FireworkMeta meta = new FireworkMeta();

    public Firework(Location location) {
        super(location, UUID.randomUUID());
    }

    public FireworkMeta getFireworkMeta() { return meta.clone(); }
    public void setFireworkMeta(FireworkMeta meta) { this.meta = meta.clone(); }

    /** Bursts where it stands; only recorded. */
    public void detonate() {
        getWorld().effect("firework " + getEntityId() + " " + meta.getEffects() + " at " + getLocation());
        remove();
    }
}
