// Stand-in for the Minecraft server's API (not the real server): only what the casino plugin calls.
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT, RIGHT, DOUBLE_CLICK;

    public boolean isRightClick() { return this == RIGHT; }
}
