// Stand-in for the Minecraft server's API (not the real server): only what the casino plugin calls.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(UUID id);

    World getWorld(UUID id);

    int broadcastMessage(String message);

    /**
     * Bukkit's version also takes trailing bar flags, but this stub takes none.
     */
    BossBar createBossBar(String title, BarColor color, BarStyle style);

    Inventory createInventory(InventoryHolder holder, int size, String title);

    boolean addRecipe(Recipe recipe);

    boolean removeRecipe(NamespacedKey key);
}
