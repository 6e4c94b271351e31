// Stand-in for the Minecraft server's API (not the real server): only what the casino plugin calls.
package org.bukkit.event;

/** Handlers run in this order, LOWEST first. */
public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
