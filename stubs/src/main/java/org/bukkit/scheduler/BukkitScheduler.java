// Stand-in for the Minecraft server's API (not the real server): only what the casino plugin calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Tasks run only when the host advances ticks, in the order they fall due. */
public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);
}
