// Stand-in for the Minecraft server's API (not the real server): only what the casino plugin calls.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.inventory.ItemStack;

/** One flat world: solid ground at y 63 and below, air above. */
public final class World {
    private final UUID uid = UUID.randomUUID();
    private final Map<String, Block> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final List<Player> players = new ArrayList<>();
    /** Where sounds, particles, fireworks and lightning go; the host decides whether to show them. */
    private Consumer<String> effects = line -> { };
    private int nextEntityId = 1;
    private Firework lastFirework;

    public UUID getUID() { return uid; }

    public Block getBlockAt(int x, int y, int z) {
        // Blocks are made on first lookup from their height alone and then kept, whereas a server
        // reads them from saved chunks.
        return blocks.computeIfAbsent(x + ":" + y + ":" + z, k -> new Block(this, x, y, z,
                y > 63 ? Material.AIR : y == 63 ? Material.GRASS_BLOCK : Material.STONE));
    }

    public List<Player> getPlayers() { return players; }

    public List<Entity> getEntities() {
        entities.removeIf(entity -> !entity.isValid());
        return new ArrayList<>(entities);
    }

    public int nextEntityId() { return nextEntityId++; }

    /** The last firework set off here, even once it has burst. */
    public Firework lastFirework() { return lastFirework; }

    public void setEffects(Consumer<String> sink) { effects = sink; }

    public void effect(String line) { effects.accept(line); }

    @SuppressWarnings("unchecked")
    public <T extends Entity> T spawn(Location at, Class<T> type) {
        Entity entity;
        // Only villagers and fireworks can be spawned, and any other class throws, whereas a
        // server spawns any spawnable entity class.
        if (type == Villager.class) entity = new Villager(at.clone());
        else if (type == Firework.class) entity = lastFirework = new Firework(at.clone());
        else throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName());
        entities.add(entity);
        return (T) entity;
    }

    public List<Entity> getNearbyEntities(Location at, double dx, double dy, double dz) {
        List<Entity> out = new ArrayList<>();
        for (Entity entity : getEntities()) {
            Location l = entity.getLocation();
            if (Math.abs(l.getX() - at.getX()) <= dx && Math.abs(l.getY() - at.getY()) <= dy
                    && Math.abs(l.getZ() - at.getZ()) <= dz) {
                out.add(entity);
            }
        }
        return out;
    }

    /** Drops an item entity, unless a listener cancels its spawn. */
    public Item dropItemNaturally(Location at, ItemStack stack) {
        // The item lands exactly at the given spot, without the small random scatter that Bukkit
        // adds.
        Item item = new Item(at.clone(), stack.clone());
        ItemSpawnEvent event = new ItemSpawnEvent(item);
        Bukkit.getServer().getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            item.remove();
        } else {
            entities.add(item);
        }
        return item;
    }

    public void playSound(Location at, String sound, float volume, float pitch) {
        // Volume and pitch are ignored, and the sound is only written to the effects sink.
        effect("sound " + sound + " at " + at);
    }

    public void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz, double speed) {
        effect("particle " + particle + " x" + count + " at " + at);
    }

    public <T> void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz,
            double speed, T data) {
        // The particle data is ignored.
        spawnParticle(particle, at, count, dx, dy, dz, speed);
    }

    public void strikeLightningEffect(Location at) {
        effect("lightning at " + at);
    }
}
