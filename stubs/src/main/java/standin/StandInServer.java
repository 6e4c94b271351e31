// Stand-in for the Minecraft server (not the real server): the host's side that loads the plugin,
// ticks its scheduler and turns player actions into the events a server fires.
package standin;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Directional;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

/** One world, its players and one plugin, all on one thread. */
public final class StandInServer implements Server {
    private final File folder;
    private final Consumer<String> out;
    private final World world = new World();
    private final PluginManager pluginManager = new PluginManager();
    private final Scheduler scheduler = new Scheduler();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<NamespacedKey, Recipe> recipes = new LinkedHashMap<>();
    private final List<BossBar> bars = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<String> grantedByDefault = new ArrayList<>();
    private final List<String> log = new ArrayList<>();
    private JavaPlugin plugin;
    private boolean effects;

    /** folder is the server's own folder; out receives every line the console shows. */
    public StandInServer(File folder, Consumer<String> out) {
        this.folder = folder;
        this.out = out;
        world.setEffects(line -> {
            if (effects) out.accept("[effect] " + line);
        });
        Bukkit.setServer(this);
    }

    // ---------------------------------------------------------------- loading

    /** Loads the plugin named by plugin.yml on the class path and enables it. */
    public JavaPlugin start() throws ReflectiveOperationException {
        InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml");
        if (in == null) throw new IllegalStateException("No plugin.yml on the class path");
        // Read as plain maps: permission names hold dots that are not paths.
        Map<String, Object> yml = new Yaml().load(new InputStreamReader(in, StandardCharsets.UTF_8));
        String name = (String) yml.get("name");
        if (yml.get("commands") instanceof Map<?, ?> declared) {
            declared.forEach((label, info) -> commands.put((String) label, new PluginCommand((String) label,
                    info instanceof Map<?, ?> m ? (String) m.get("usage") : null)));
        }
        // Only permissions whose default is true are collected; Bukkit also understands op and not
        // op as defaults, with op as its default when none is given.
        if (yml.get("permissions") instanceof Map<?, ?> perms) {
            perms.forEach((perm, info) -> {
                if (info instanceof Map<?, ?> m && "true".equalsIgnoreCase(String.valueOf(m.get("default")))) {
                    grantedByDefault.add((String) perm);
                }
            });
        }
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) {
                String line = "[" + name + "] " + (record.getLevel() == Level.INFO ? "" : record.getLevel() + ": ")
                        + record.getMessage();
                log.add(line);
                out.accept(line);
            }
            @Override public void flush() { }
            @Override public void close() { }
        });
        plugin = (JavaPlugin) Class.forName((String) yml.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(folder, "plugins/" + name), logger, commands);
        out.accept("Loading " + name + " " + yml.get("version"));
        plugin.onEnable();
        return plugin;
    }

    /** Disables the plugin, as a stopping server does. */
    public void stop() {
        // The plugin's scheduled tasks stay in the scheduler and go on running on later ticks,
        // whereas Bukkit cancels a disabled plugin's tasks.
        if (plugin != null) plugin.onDisable();
        plugin = null;
        pluginManager.clear();
    }

    public JavaPlugin plugin() { return plugin; }
    public World world() { return world; }
    public List<String> log() { return log; }
    public void setEffects(boolean on) { effects = on; }

    // ---------------------------------------------------------------- the API side

    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    @Override
    public Player getPlayer(UUID id) {
        return getOnlinePlayers().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public World getWorld(UUID id) { return world.getUID().equals(id) ? world : null; }

    @Override
    public int broadcastMessage(String message) {
        out.accept("[Broadcast] " + ChatColor.stripColor(message));
        getOnlinePlayers().forEach(p -> p.sendMessage(message));
        return getOnlinePlayers().size();
    }

    @Override
    public BossBar createBossBar(String title, BarColor color, BarStyle style) {
        // Color and style are dropped here, so the bar carries only its title, unlike Bukkit's
        // bars, which keep both.
        BossBar bar = new BossBar(title);
        bars.add(bar);
        return bar;
    }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        return new Inventory(holder, size, title, null);
    }

    @Override
    public boolean addRecipe(Recipe recipe) {
        // Only a ShapedRecipe can be added, since any other Recipe fails this cast with a
        // ClassCastException, while Bukkit takes every recipe type.
        return recipes.putIfAbsent(((ShapedRecipe) recipe).getKey(), recipe) == null;
    }

    @Override
    public boolean removeRecipe(NamespacedKey key) { return recipes.remove(key) != null; }

    public Collection<Recipe> recipes() { return recipes.values(); }

    // ---------------------------------------------------------------- players

    /** The online player of that name. */
    public Player player(String name) {
        Player p = players.get(name.toLowerCase(Locale.ROOT));
        if (p == null || !p.isOnline()) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    /** A player joins; a new one stands near 0 64 0 in survival with an empty inventory. */
    public Player join(String name, boolean op) {
        Player p = players.get(name.toLowerCase(Locale.ROOT));
        if (p != null && p.isOnline()) throw new IllegalArgumentException(name + " is online already");
        if (p == null) {
            p = new Player(new Location(world, 0.5, 64, 0.5), name, op, grantedByDefault::contains,
                    line -> out.accept("[" + name + "] " + line));
            players.put(name.toLowerCase(Locale.ROOT), p);
        }
        p.setOp(op);
        p.setOnline(true);
        world.getPlayers().add(p);
        out.accept(name + " joined the game");
        call(new PlayerJoinEvent(p));
        return p;
    }

    public void quit(String name) {
        Player p = player(name);
        call(new PlayerQuitEvent(p));
        p.closeInventory();
        p.setOnline(false);
        world.getPlayers().remove(p);
        out.accept(name + " left the game");
    }

    /** Plain items into the inventory, as the server's own /give; returns how many did not fit. */
    public int give(String name, Material material, int amount) {
        // Items that do not fit are only counted and reported, not dropped at the player's feet as
        // the game's /give does.
        int left = 0;
        for (ItemStack rest : player(name).getInventory().addItem(new ItemStack(material, amount)).values()) {
            left += rest.getAmount();
        }
        return left;
    }

    /** The player types a command; unknown commands are answered as the server does. */
    public void command(String name, String line) {
        Player p = player(name);
        String[] words = line.trim().split(" +");
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            p.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        command.execute(p, words[0], java.util.Arrays.copyOfRange(words, 1, words.length));
    }

    /** Tab completion for what the player has typed so far; a trailing space starts a new word. */
    public List<String> tab(String name, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) return List.of();
        return command.tabComplete(player(name), words[0], java.util.Arrays.copyOfRange(words, 1, words.length));
    }

    /** Matches a 3 x 3 grid (null for empty) against the recipes; the result goes into the inventory. */
    public ItemStack craft(String name, Material[] grid) {
        // No crafting event is fired and no ingredients are taken from the player, unlike Bukkit
        // crafting, which fires PrepareItemCraftEvent and CraftItemEvent through a crafting
        // inventory.
        ItemStack[] items = new ItemStack[9];
        for (int i = 0; i < 9; i++) items[i] = grid[i] == null ? null : new ItemStack(grid[i], 1);
        for (Recipe recipe : recipes.values()) {
            if (recipe instanceof ShapedRecipe shaped && shaped.matches(items)) {
                player(name).getInventory().addItem(recipe.getResult());
                return recipe.getResult();
            }
        }
        return null;
    }

    /** Places the held item's block; a cancelled place is undone and the item kept. */
    public boolean place(String name, int x, int y, int z, BlockFace facing) {
        Player p = player(name);
        ItemStack hand = p.getInventory().getItemInMainHand();
        Block block = world.getBlockAt(x, y, z);
        if (hand == null || !hand.getType().isBlock()) throw new IllegalArgumentException(name + " holds no block");
        if (block.getType().isSolid()) throw new IllegalArgumentException("that spot is taken");
        Material before = block.getType();
        block.setType(hand.getType(), facing);
        BlockPlaceEvent event = call(new BlockPlaceEvent(block, hand, p));
        if (event.isCancelled()) {
            block.setType(before);
            return false;
        }
        if (p.getGameMode() != GameMode.CREATIVE) {
            hand.setAmount(hand.getAmount() - 1);
            if (hand.getAmount() <= 0) p.getInventory().setItemInMainHand(null);
        }
        return true;
    }

    /** Right-clicks a block: the main hand, then the off hand; an untouched plain chest opens. */
    public void use(String name, int x, int y, int z) {
        Player p = player(name);
        Block block = world.getBlockAt(x, y, z);
        // The off hand is always passed as holding nothing, whatever the player has there.
        ItemStack[] hands = {p.getInventory().getItemInMainHand(), null};
        for (EquipmentSlot hand : EquipmentSlot.values()) {
            PlayerInteractEvent event = call(new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK,
                    hands[hand.ordinal()], block, hand));
            if (!event.isCancelled() && block.inventory() != null && block.getType() != Material.AIR
                    && !block.getType().name().endsWith("_SHELF")) {
                p.openInventory(block.inventory());
                return;
            }
        }
    }

    public void useEntity(String name, int id) {
        Player p = player(name);
        Entity entity = entity(id);
        call(new PlayerInteractAtEntityEvent(p, entity, EquipmentSlot.HAND));
        call(new PlayerInteractEntityEvent(p, entity, EquipmentSlot.HAND));
    }

    /** Clicks a raw slot of the open view; an uncancelled click on a top slot takes its item. */
    public void click(String name, int slot, boolean right) {
        click(name, slot, right ? ClickType.RIGHT : ClickType.LEFT);
    }

    /** A double-click as the game client sends it: two left clicks, the second once more as DOUBLE_CLICK. */
    public void doubleClick(String name, int slot) {
        click(name, slot, ClickType.LEFT);
        click(name, slot, ClickType.LEFT);
        click(name, slot, ClickType.DOUBLE_CLICK);
    }

    private void click(String name, int slot, ClickType click) {
        Player p = player(name);
        Inventory top = p.getOpenInventory().getTopInventory();
        if (top == p.getInventory()) throw new IllegalArgumentException(name + " has no inventory open");
        InventoryClickEvent event = call(new InventoryClickEvent(p.getOpenInventory(), slot, click, p));
        if (!event.isCancelled() && slot < top.getSize() && top.getItem(slot) != null) {
            // The item goes straight into the player's inventory, whereas a real click picks it up
            // onto the cursor.
            p.getInventory().addItem(top.getItem(slot));
            top.setItem(slot, null);
        }
    }

    /** Breaks a block: its contents drop, and its own item unless drops are off or the player is in creative. */
    public boolean breakBlock(String name, int x, int y, int z) {
        Player p = player(name);
        Block block = world.getBlockAt(x, y, z);
        BlockBreakEvent event = call(new BlockBreakEvent(block, p));
        if (event.isCancelled()) return false;
        Location at = block.getLocation().add(0.5, 0.5, 0.5);
        if (block.inventory() != null) {
            for (ItemStack item : block.inventory().getContents()) {
                if (item != null) world.dropItemNaturally(at, item);
            }
        }
        if (event.isDropItems() && p.getGameMode() != GameMode.CREATIVE && block.getType().isItem()) {
            world.dropItemNaturally(at, new ItemStack(block.getType(), 1));
        }
        block.setType(Material.AIR);
        return true;
    }

    // ---------------------------------------------------------------- the world acting

    /** An explosion at a block: the blocks within one block that stay in its list become air. */
    public int explode(int x, int y, int z) {
        // The blast always covers the fixed 3 x 3 x 3 cube around the block, whatever the
        // explosion's power, and destroyed blocks drop no items.
        List<Block> blocks = new ArrayList<>();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    Block b = world.getBlockAt(x + dx, y + dy, z + dz);
                    if (b.getType() != Material.AIR) blocks.add(b);
                }
            }
        }
        EntityExplodeEvent event = call(new EntityExplodeEvent(null, blocks));
        if (event.isCancelled()) return 0;
        blocks.forEach(b -> b.setType(Material.AIR));
        return blocks.size();
    }

    public boolean burn(int x, int y, int z) {
        Block block = world.getBlockAt(x, y, z);
        if (call(new BlockBurnEvent(block)).isCancelled()) return false;
        block.setType(Material.AIR);
        return true;
    }

    /** A piston to the west pushes the block one step east. */
    public boolean piston(int x, int y, int z) {
        Block block = world.getBlockAt(x, y, z);
        // The piston block is neither checked nor placed, and exactly one block moves, while a
        // real piston pushes a whole row of up to twelve.
        Block piston = block.getRelative(BlockFace.WEST);
        if (call(new BlockPistonExtendEvent(piston, new ArrayList<>(List.of(block)))).isCancelled()) return false;
        block.moveTo(block.getRelative(BlockFace.EAST));
        return true;
    }

    /** A hopper below pulls one item out of the block's inventory. */
    public boolean hopper(int x, int y, int z) {
        Block block = world.getBlockAt(x, y, z);
        Inventory source = block.inventory();
        if (source == null) throw new IllegalArgumentException("that block has no inventory");
        // This hopper inventory exists only for this event, so the item moved into it is gone once
        // the method returns.
        Inventory hopper = new Inventory(null, 5, "Hopper", block.getRelative(BlockFace.DOWN).getLocation());
        if (call(new InventoryMoveItemEvent(source, hopper)).isCancelled()) return false;
        for (int i = 0; i < source.getSize(); i++) {
            ItemStack item = source.getItem(i);
            if (item != null) {
                ItemStack one = item.clone();
                one.setAmount(1);
                hopper.addItem(one);
                item.setAmount(item.getAmount() - 1);
                if (item.getAmount() <= 0) source.setItem(i, null);
                break;
            }
        }
        return true;
    }

    /** An enderman picks the block up. */
    public boolean enderman(int x, int y, int z) {
        Block block = world.getBlockAt(x, y, z);
        // The event names no enderman (null), and the block is not held by anyone afterwards.
        if (call(new EntityChangeBlockEvent(null, block)).isCancelled()) return false;
        block.setType(Material.AIR);
        return true;
    }

    /** Damages an entity, plainly or from the last casino firework. */
    public boolean damage(int id, boolean firework) {
        Entity entity = entity(id);
        if (firework && world.lastFirework() == null) throw new IllegalArgumentException("no firework has gone off yet");
        EntityDamageEvent event = firework ? new EntityDamageByEntityEvent(world.lastFirework(), entity)
                : new EntityDamageEvent(entity);
        return !call(event).isCancelled();
    }

    /** Lightning strikes a villager, which turns into a witch unless the change is cancelled. */
    public boolean lightning(int id) {
        Entity entity = entity(id);
        if (call(new EntityTransformEvent(entity)).isCancelled()) return false;
        // No witch is spawned; the struck entity is only removed.
        entity.remove();
        return true;
    }

    public Entity entity(int id) {
        return world.getEntities().stream().filter(e -> e.getEntityId() == id).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no entity " + id));
    }

    public <T extends Event> T call(T event) {
        pluginManager.callEvent(event);
        return event;
    }

    // ---------------------------------------------------------------- time

    /** Advances n ticks at once. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) scheduler.tick();
    }

    /** Advances 20 ticks a second at the server's own pace. */
    public void waitSeconds(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 20; i++) {
            Thread.sleep(50);
            scheduler.tick();
        }
    }

    // ---------------------------------------------------------------- what is there to see

    /** The open inventory's title and its slots that are not blank filler, then the player's boss bars. */
    public List<String> show(String name) {
        Player p = player(name);
        Inventory top = p.getOpenInventory().getTopInventory();
        List<String> lines = new ArrayList<>();
        lines.add(top == p.getInventory() ? "(no inventory open)" : ChatColor.stripColor(top.getTitle()));
        if (top != p.getInventory()) lines.addAll(slots(top));
        for (BossBar bar : bars) {
            if (bar.getPlayers().contains(p)) lines.add("boss bar: " + ChatColor.stripColor(bar.getTitle()));
        }
        return lines;
    }

    public List<String> slots(Inventory inventory) {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < inventory.getSize(); i++) {
            String text = describe(inventory.getItem(i));
            if (text != null) lines.add(i + ": " + text);
        }
        return lines;
    }

    /** AMOUNT x NAME | lore, lore; null for nothing or a blank-named filler. */
    public static String describe(ItemStack item) {
        if (item == null) return null;
        ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
        String name = meta != null && meta.hasDisplayName() ? ChatColor.stripColor(meta.getDisplayName()).strip()
                : item.getType().name();
        if (name.isEmpty()) return null;
        String text = item.getAmount() + " x " + name;
        if (meta != null && meta.hasLore() && !meta.getLore().isEmpty()) {
            text += " | " + ChatColor.stripColor(String.join(", ", meta.getLore()));
        }
        return text;
    }

    public List<String> entities() {
        List<String> lines = new ArrayList<>();
        for (Entity e : world.getEntities()) {
            String what = e instanceof org.bukkit.entity.Item item ? describe(item.getItemStack())
                    : e.getCustomName() == null ? "" : "'" + ChatColor.stripColor(e.getCustomName()) + "'";
            lines.add(e.getEntityId() + " " + e.getClass().getSimpleName().toLowerCase(Locale.ROOT) + " "
                    + what + " at " + e.getLocation());
        }
        return lines;
    }

    public List<String> block(int x, int y, int z) {
        Block block = world.getBlockAt(x, y, z);
        List<String> lines = new ArrayList<>();
        lines.add(block.getType() + (block.getBlockData() instanceof Directional d ? " facing " + d.getFacing() : ""));
        if (block.inventory() != null) lines.addAll(slots(block.inventory()));
        return lines;
    }

    // ---------------------------------------------------------------- the scheduler

    private static final class Scheduler implements BukkitScheduler {
        private final List<Task> tasks = new ArrayList<>();
        private long now;
        private long made;

        private final class Task implements BukkitTask {
            final Runnable runnable;
            final long period;
            final long order = made++;
            long due;
            boolean cancelled;

            Task(Runnable runnable, long delay, long period) {
                this.runnable = runnable;
                this.period = period;
                this.due = now + Math.max(1, delay);
            }

            @Override public void cancel() { cancelled = true; }
            @Override public boolean isCancelled() { return cancelled; }
        }

        private BukkitTask add(Runnable runnable, long delay, long period) {
            Task task = new Task(runnable, delay, period);
            tasks.add(task);
            return task;
        }

        @Override
        public BukkitTask runTask(org.bukkit.plugin.Plugin plugin, Runnable task) { return add(task, 1, 0); }

        @Override
        public BukkitTask runTaskLater(org.bukkit.plugin.Plugin plugin, Runnable task, long delay) {
            return add(task, delay, 0);
        }

        @Override
        public BukkitTask runTaskTimer(org.bukkit.plugin.Plugin plugin, Runnable task, long delay, long period) {
            return add(task, delay, Math.max(1, period));
        }

        void tick() {
            now++;
            List<Task> due = tasks.stream().filter(t -> t.due <= now).sorted(Comparator.comparingLong(t -> t.order)).toList();
            for (Task task : due) {
                if (task.cancelled) continue;
                if (task.period > 0) task.due = now + task.period;
                else tasks.remove(task);
                task.runnable.run();
            }
            tasks.removeIf(t -> t.cancelled);
        }
    }
}
