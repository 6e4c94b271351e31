// Stand-in for the Minecraft server's API (not the real server): only what the casino plugin calls.
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND }
