// Stand-in for the Minecraft server's API (not the real server): only what the casino plugin calls.
package org.bukkit.event;

/** Every event can carry a cancelled flag here; only Cancellable ones are skipped by ignoreCancelled. */
public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
