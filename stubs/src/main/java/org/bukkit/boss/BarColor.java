// Stand-in for the Minecraft server's API (not the real server): only what the casino plugin calls.
package org.bukkit.boss;

public enum BarColor { GREEN }
