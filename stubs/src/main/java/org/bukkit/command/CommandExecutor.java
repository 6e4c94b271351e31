// Stand-in for the Minecraft server's API (not the real server): only what the casino plugin calls.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
