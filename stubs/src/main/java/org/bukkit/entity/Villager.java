// Stand-in for the Minecraft server's API (not the real server): only what the casino plugin calls.
package org.bukkit.entity;

import java.util.Locale;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;

/**
 * Bukkit's Villager is an interface whose entities are spawned through a world; this stub is a
 * class built directly.
 */
public final class Villager extends LivingEntity {

    public enum Profession {
        NONE, ARMORER, BUTCHER, CARTOGRAPHER, CLERIC, FARMER, FISHERMAN, FLETCHER, LEATHERWORKER,
        LIBRARIAN, MASON, NITWIT, SHEPHERD, TOOLSMITH, WEAPONSMITH;

        public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }
    }

    private Profession profession = Profession.NONE;

    public Villager(Location location) {
        super(location, UUID.randomUUID());
    }

    public Profession getProfession() { return profession; }
    public void setProfession(Profession profession) { this.profession = profession; }
}
