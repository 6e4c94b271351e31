/*
 * Ties each Casino Table chest to a villager dealer standing beside it. Placement runs in two
 * steps. At HIGH priority, onPlaceCheck cancels a table placed beside another chest or with
 * nowhere for a dealer to stand. At MONITOR priority, onPlace tags the chest and spawns the
 * dealer. A dealer stores its chest's position string, which findDealer matches and tableOf parses
 * back into a block. A click on either the chest or the dealer goes through openMenu, which checks
 * permission, delivers payouts, makes sure a dealer exists and faces the player, then opens the
 * menu. onTableBroken stops the games at a chest and removes its dealer.
 */
package com.syvilix.villagersplus.casino;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Directional;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/**
 * The table module. A Casino Table is a chest with a dealer villager
 * waiting beside it; right-clicking the table or the dealer opens the game menu.
 */
final class DealerManager implements Listener {

    /**
     * Only the four horizontal neighbours are checked, because only those can join with a chest;
     * chests above or below do not matter.
     */
    private static final BlockFace[] SIDES =
            {BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST};

    private final CasinoPlugin plugin;

    DealerManager(CasinoPlugin plugin) {
        this.plugin = plugin;
    }

    // ---------------------------------------------------------------- Placing

    /**
     * Stop a table being placed next to another chest or somewhere a dealer
     * cannot stand.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlaceCheck(BlockPlaceEvent event) {
        // Only stacks tagged as a table are handled; ordinary chests pass through untouched.
        if (!CasinoItems.TABLE.equals(plugin.items().typeOf(event.getItemInHand()))) {
            return;
        }
        Block chest = event.getBlockPlaced();
        if (chest.getType() != Material.CHEST) {
            return;
        }
        // A table must stay a single chest.
        if (touchesOtherChest(chest)) {
            event.setCancelled(true);
            plugin.tell(event.getPlayer(), "&cA Casino Table can't touch another chest.");
            return;
        }
        // The chest is already in the world when this event fires, so findSpot reads the facing
        // the chest was actually placed with.
        if (findSpot(chest) == null) {
            event.setCancelled(true);
            plugin.tell(event.getPlayer(), "&cThe dealer needs 2 free blocks of height next to the table.");
        }
    }

    /**
     * MONITOR with ignoreCancelled means this runs only when the checks above, and any other
     * plugin, have let the placement stand.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        if (!CasinoItems.TABLE.equals(plugin.items().typeOf(event.getItemInHand()))) {
            return;
        }
        Block chest = event.getBlockPlaced();
        if (chest.getType() != Material.CHEST) {
            return;
        }
        // Tagging may be put off by a tick, but the dealer below is spawned straight away either
        // way.
        plugin.tag(chest, plugin.tableKey());

        // The spot is looked up again, not carried over from the check; if room has vanished since
        // then, the table stays without a dealer until openMenu calls ensureDealer.
        Location spot = findSpot(chest);
        if (spot == null) {
            return;
        }
        spawnDealer(chest, spot);
        Location pad = Fx.center(chest, 1.2);
        plugin.fx().sound(pad, "entity.villager.celebrate", 1.0F, 1.0F);
        plugin.fx().sound(pad, "block.amethyst_block.chime", 1.0F, 1.2F);
        plugin.fx().particle(pad, Particle.HAPPY_VILLAGER, 20, 0.6, 0.5, 0.6, 0.0);
        plugin.tell(event.getPlayer(), "&aCasino Table ready! &7Right-click the dealer to play Roulette or Blackjack.");
    }

    private boolean touchesOtherChest(Block chest) {
        for (BlockFace face : SIDES) {
            Material near = chest.getRelative(face).getType();
            // Trapped chests count too, so neither kind of chest may sit beside a table.
            if (near == Material.CHEST || near == Material.TRAPPED_CHEST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Find standing room for the dealer: first behind the table, then to its
     * sides, then in front, then on top of it. Null when there is no room anywhere.
     */
    Location findSpot(Block chest) {
        // SOUTH is only a fallback for block data that does not report a direction.
        BlockFace facing = BlockFace.SOUTH;
        if (chest.getBlockData() instanceof Directional directional) {
            facing = directional.getFacing();
        }
        BlockFace behind = facing.getOppositeFace();
        // For a chest facing NORTH, behind is SOUTH, right is EAST and left is WEST, so the sides
        // are tried in the order SOUTH, WEST, EAST, NORTH.
        BlockFace rightSide = rotateRight(facing);
        BlockFace leftSide = rightSide.getOppositeFace();

        BlockFace[] order = {behind, leftSide, rightSide, facing};
        for (BlockFace face : order) {
            Block feet = chest.getRelative(face);
            if (standable(feet)) {
                // In front of the chest the dealer turns back toward it; behind or beside it, the
                // dealer looks the same way as the chest's front. faceToward later turns the
                // dealer toward the player.
                BlockFace looking = (face == facing) ? behind : facing;
                return standLocation(feet, looking);
            }
        }
        // On top of the chest no floor test is needed, since the chest itself is the floor; only
        // the two blocks of height are checked.
        Block above = chest.getRelative(BlockFace.UP);
        if (above.isPassable() && !above.isLiquid()
                && above.getRelative(BlockFace.UP).isPassable()
                && !above.getRelative(BlockFace.UP).isLiquid()) {
            return standLocation(above, facing);
        }
        return null;
    }

    /** Two open blocks to stand in and a solid floor under the feet. */
    private boolean standable(Block feet) {
        // The dealer needs its feet and head blocks passable and dry, and a solid block beneath.
        Block head = feet.getRelative(BlockFace.UP);
        Block floor = feet.getRelative(BlockFace.DOWN);
        return feet.isPassable() && !feet.isLiquid()
                && head.isPassable() && !head.isLiquid()
                && floor.getType().isSolid();
    }

    private Location standLocation(Block feet, BlockFace looking) {
        // Adding 0.5 on x and z centres the dealer on the block, with its feet at the block's
        // bottom.
        Location spot = feet.getLocation().add(0.5, 0.0, 0.5);
        spot.setYaw(yawOf(looking));
        spot.setPitch(0.0F);
        return spot;
    }

    private static BlockFace rotateRight(BlockFace face) {
        // WEST and any non-horizontal face fall through to NORTH, which makes the turn from WEST
        // correct.
        return switch (face) {
            case NORTH -> BlockFace.EAST;
            case EAST -> BlockFace.SOUTH;
            case SOUTH -> BlockFace.WEST;
            default -> BlockFace.NORTH;
        };
    }

    private static float yawOf(BlockFace face) {
        // These values follow Minecraft yaw, where 0 looks south, 90 west, 180 north and 270 east,
        // so SOUTH takes the default.
        return switch (face) {
            case NORTH -> 180.0F;
            case EAST -> 270.0F;
            case WEST -> 90.0F;
            default -> 0.0F;
        };
    }

    // ---------------------------------------------------------------- Dealers

    /** Spawn a dealer for a table at the given spot. */
    Villager spawnDealer(Block chest, Location where) {
        // Returns null when the location has no world, so callers must treat a null dealer as no
        // dealer.
        World world = where.getWorld();
        if (world == null) {
            return null;
        }
        Settings settings = plugin.settings();
        Villager.Profession profession = settings.professionOrDefault();
        String id = CasinoPlugin.key(chest);

        Villager dealer = world.spawn(where, Villager.class);
        // The stored value is the chest's position string, the only link between this villager and
        // its table.
        dealer.getPersistentDataContainer().set(plugin.dealerKey(), PersistentDataType.STRING, id);
        // With AI off the dealer stays exactly where it was spawned; it moves only when faceToward
        // teleports it in place.
        dealer.setAI(false);
        dealer.setInvulnerable(true);
        dealer.setPersistent(true);
        dealer.setRemoveWhenFarAway(false);
        dealer.setSilent(true);
        dealer.setCollidable(false);
        dealer.setCustomName(CasinoPlugin.c(settings.dealerName));
        dealer.setCustomNameVisible(true);
        dealer.setProfession(profession);
        return dealer;
    }

    /** The dealer standing over a table, if it is still around. */
    Villager findDealer(Block chest) {
        // The search covers 4 blocks either side horizontally and 3 vertically around the chest
        // centre, which takes in every spot findSpot can choose; the first villager whose stored
        // string matches is returned.
        String id = CasinoPlugin.key(chest);
        Location centre = Fx.center(chest, 0.5);
        for (Entity near : chest.getWorld().getNearbyEntities(centre, 4.0, 3.0, 4.0)) {
            if (near instanceof Villager villager
                    && id.equals(villager.getPersistentDataContainer()
                    .get(plugin.dealerKey(), PersistentDataType.STRING))) {
                return villager;
            }
        }
        return null;
    }

    /** Return the table's dealer, bringing a fresh one if it wandered off. */
    Villager ensureDealer(Block chest) {
        Villager existing = findDealer(chest);
        if (existing != null) {
            return existing;
        }
        Location spot = findSpot(chest);
        // A dealer is spawned only when findSpot finds room; otherwise the result is null.
        return spot == null ? null : spawnDealer(chest, spot);
    }

    boolean isDealer(Entity entity) {
        // Any villager carrying the key counts, even one whose table no longer exists;
        // onDealerClick handles that case.
        return entity instanceof Villager
                && entity.getPersistentDataContainer().has(plugin.dealerKey(), PersistentDataType.STRING);
    }

    private Block tableOf(Villager dealer) {
        String id = dealer.getPersistentDataContainer().get(plugin.dealerKey(), PersistentDataType.STRING);
        if (id == null) {
            return null;
        }
        // A valid id has exactly four parts: world UUID, x, y and z.
        String[] parts = id.split(":");
        if (parts.length != 4) {
            return null;
        }
        try {
            // A malformed UUID or coordinate throws IllegalArgumentException
            // (NumberFormatException is a subclass), which the catch below turns into null.
            World world = Bukkit.getWorld(UUID.fromString(parts[0]));
            if (world == null) {
                return null;
            }
            Block chest = world.getBlockAt(
                    Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
            // The block must still be a tagged table chest; a chest that was replaced or untagged
            // gives null.
            return plugin.isTableChest(chest) ? chest : null;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /** Turn the dealer to face a target, so they are always looking at the player. */
    void faceToward(Villager dealer, Location target) {
        Location from = dealer.getLocation();
        double dx = target.getX() - from.getX();
        double dz = target.getZ() - from.getZ();
        // When the target is directly above or below, there is no horizontal direction to face, so
        // the yaw is left unchanged.
        if (dx == 0.0 && dz == 0.0) {
            return;
        }
        // atan2(-dx, dz) gives Minecraft yaw directly: a target due south (dz > 0, dx = 0) gives
        // 0, and one due west (dx < 0, dz = 0) gives 90.
        from.setYaw((float) Math.toDegrees(Math.atan2(-dx, dz)));
        from.setPitch(0.0F);
        // Teleporting to the dealer's own position with the new yaw rotates it without moving it.
        dealer.teleport(from);
    }

    // ---------------------------------------------------------------- Removal

    /** Remove the dealer standing over a table that is about to be broken. */
    void onTableBroken(Block chest) {
        // Stop any games running at this table first.
        plugin.roulette().tableRemoved(chest);
        // The games are stopped before the dealer goes.
        plugin.blackjack().tableRemoved(chest);

        Villager dealer = findDealer(chest);
        if (dealer != null) {
            Location at = dealer.getLocation().add(0.0, 1.0, 0.0);
            plugin.fx().particle(at, Particle.POOF, 15, 0.3, 0.5, 0.3, 0.02);
            plugin.fx().sound(at, "entity.villager.no", 0.8F, 1.2F);
            // Only the dealer found near the chest is removed; a matching villager outside the
            // search box stays.
            dealer.remove();
        }
    }

    // ---------------------------------------------------------------- Clicks

    /**
     * Right-clicking a table opens the dealer menu instead of the chest,
     * unless the player is sneaking with a block in hand.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onChestClick(PlayerInteractEvent event) {
        // Left-clicks and clicks on air are ignored.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        Block block = event.getClickedBlock();
        // The cheap type test comes before isTableChest, which reads the block state.
        if (block == null || block.getType() != Material.CHEST || !plugin.isTableChest(block)) {
            return;
        }
        Player player = event.getPlayer();
        ItemStack held = event.getItem();
        if (player.isSneaking() && held != null && held.getType().isBlock()) {
            // Let the player place a block against the table.
            return;
        }
        // Both hands' events are cancelled so neither opens the chest inventory, but only the
        // main-hand event opens the menu, so it opens once per click.
        event.setCancelled(true);
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        openMenu(player, block);
    }

    /** Right-clicking a dealer opens the menu of its table. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onDealerClick(PlayerInteractEntityEvent event) {
        Entity clicked = event.getRightClicked();
        if (!isDealer(clicked)) {
            return;
        }
        event.setCancelled(true);
        if (event instanceof PlayerInteractAtEntityEvent || event.getHand() != EquipmentSlot.HAND) {
            // The at-hit variant fires too; without this the menu opens twice.
            return;
        }
        Villager dealer = (Villager) clicked;
        Block table = tableOf(dealer);
        if (table == null) {
            // A dealer whose table is gone is removed on the first click instead of opening a
            // menu.
            plugin.tell(event.getPlayer(), "&7This dealer has no table any more and walks off.");
            dealer.remove();
            return;
        }
        openMenu(event.getPlayer(), table);
    }

    private void openMenu(Player player, Block table) {
        // The permission check comes before payouts are delivered or the dealer is touched, so a
        // refused player changes nothing.
        if (!player.hasPermission("villagerscasino.play")) {
            plugin.tell(player, "&cYou are not allowed to play.");
            return;
        }
        // Delivery runs every time the menu opens, before the dealer and menu are set up.
        plugin.payouts().deliver(player);
        // If no dealer is found, ensureDealer spawns a new one; when there is no room the menu
        // still opens without one.
        Villager dealer = ensureDealer(table);
        if (dealer != null) {
            faceToward(dealer, player.getLocation());
            plugin.fx().sound(dealer.getLocation(), "entity.villager.trade", 0.8F, 1.1F);
        }
        new DealerMenu(plugin, table, player).open(player);
    }
}
