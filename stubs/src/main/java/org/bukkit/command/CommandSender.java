// Stand-in for the Minecraft server's API (not the real server): only what the casino plugin calls.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String permission);

    String getName();
}
