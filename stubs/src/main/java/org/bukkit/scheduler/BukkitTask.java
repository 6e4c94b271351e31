// Stand-in for the Minecraft server's API (not the real server): only what the casino plugin calls.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();

    boolean isCancelled();
}
