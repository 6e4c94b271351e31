// Stand-in for the Minecraft server's API (not the real server): only what the casino plugin calls.
package org.bukkit.event.block;

public enum Action { LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK, RIGHT_CLICK_AIR }
