// Stand-in for the Minecraft server's API (not the real server): only what the casino plugin calls.
package org.bukkit;

import org.bukkit.entity.Villager;

public interface Registry<T> {
    Registry<Villager.Profession> VILLAGER_PROFESSION = key -> {
        for (Villager.Profession profession : Villager.Profession.values()) {
            if (profession.getKey().equals(key)) return profession;
        }
        return null;
    };

    T get(NamespacedKey key);
}
