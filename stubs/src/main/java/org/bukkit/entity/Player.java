// Stand-in for the Minecraft server's API (not the real server): only what the casino plugin calls.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

/** A player; what they are shown is recorded, colour codes stripped, and echoed to the host. */
public final class Player extends HumanEntity implements CommandSender {
    private final String name;
    private boolean op;
    private final Predicate<String> defaults;
    private final Consumer<String> echo;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Set<NamespacedKey> recipes = new HashSet<>();
    private final List<String> seen = new ArrayList<>();
    private GameMode gameMode = GameMode.SURVIVAL;
    private Inventory open;
    private boolean sneaking;
    private boolean online = true;

    /** defaults answers for the permissions that are granted without op; echo shows a line to the host. */
    public Player(Location at, String name, boolean op, Predicate<String> defaults, Consumer<String> echo) {
        // The id comes from the name alone, as on a server in offline mode, so two players with
        // the same name share it.
        super(at, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        this.name = name;
        this.op = op;
        this.defaults = defaults;
        this.echo = echo;
    }

    @Override
    public String getName() { return name; }

    public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }

    @Override
    public boolean hasPermission(String permission) {
        Boolean set = permissions.get(permission);
        return set != null ? set : op || defaults.test(permission);
    }

    /** The host grants or takes away a permission. */
    public void setPermission(String permission, boolean value) { permissions.put(permission, value); }

    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode mode) { gameMode = mode; }
    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }
    public PlayerInventory getInventory() { return inventory; }

    public InventoryView getOpenInventory() {
        return new InventoryView(open != null ? open : inventory);
    }

    public InventoryView openInventory(Inventory inventory) {
        // No inventory open or close event is fired, and whatever was open before is simply
        // replaced.
        open = inventory;
        return getOpenInventory();
    }

    public void closeInventory() { open = null; }

    public boolean discoverRecipe(NamespacedKey key) { return recipes.add(key); }

    public boolean hasDiscoveredRecipe(NamespacedKey key) { return recipes.contains(key); }

    /** Everything this player was shown, oldest first. */
    public List<String> seen() { return seen; }

    private void show(String line) {
        seen.add(line);
        echo.accept(line);
    }

    @Override
    public void sendMessage(String message) { show("chat: " + ChatColor.stripColor(message)); }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // The fade and stay times are ignored.
        show("title: " + ChatColor.stripColor(title) + " | " + ChatColor.stripColor(subtitle));
    }

    public void playSound(Location at, String sound, float volume, float pitch) {
        // The location, volume and pitch are ignored, and the sound is only recorded through the
        // world rather than played to the player.
        getWorld().effect("sound " + sound + " to " + name);
    }

    public Spigot spigot() { return new Spigot(); }

    public final class Spigot {
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            String text = ChatColor.stripColor(TextComponent.toLegacyText(components));
            show((position == ChatMessageType.ACTION_BAR ? "action bar: " : "chat: ") + text);
        }
    }
}
