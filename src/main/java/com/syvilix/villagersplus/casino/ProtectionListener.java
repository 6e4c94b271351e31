/*
 * Event handlers that guard the plugin's slot machines, casino tables and dealer villagers.
 * Breaking is handled in two passes: at HIGHEST priority a break is refused while a game runs
 * there, or else normal drops are turned off; at MONITOR, once the break has survived every other
 * handler, the game is told and the casino item is dropped. Explosions, fire, entity changes,
 * pistons and hoppers are blocked through plugin.isProtected or the slot check. Further handlers
 * stop tagged fireworks from hurting anything and stop dealers from being hurt or transformed.
 */
package com.syvilix.villagersplus.casino;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/**
 * Keeps casino tables and slot machines intact.
 *
 * Explosions, fire, entities and pistons may not change them. Breaking one
 * hands back the casino item instead of the normal drops. An ordinary chest
 * placed beside a table is refused, so the two cannot fuse into a double
 * chest.
 */
final class ProtectionListener implements Listener
{
	/** The four sides a neighbouring chest could actually fuse with. */
	private static final BlockFace[] SIDES = {
			BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST };

	private final CasinoPlugin plugin;

	ProtectionListener(CasinoPlugin plugin)
	{
		this.plugin = plugin;
	}


	/**
	 * Refuses to break a machine or table while a game is running there;
	 * otherwise turns off the normal drops so onBreak can hand back the
	 * casino item.
	 */
	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
	public void onBreakCheck(BlockBreakEvent event)
	{
		Block block = event.getBlock();
		boolean slot = isSlot(block);
		// The table is only checked when the block is not a slot, sparing the second lookup.
		boolean table = !slot && isTable(block);
		if (!slot && !table) return;

		if (plugin.isGameRunning(block))
		{
			event.setCancelled(true);
			plugin.tell(event.getPlayer(), "&cSomeone is in the middle of a game. Wait until it finishes.");
			return;
		}
		// Turns off the block's normal drop, leaving onBreak to hand back the casino item in its
		// place.
		event.setDropItems(false);
	}

	/**
	 * MONITOR with ignoreCancelled means this runs only for breaks that really go through, so the
	 * game cleanup and the returned item never happen for a refused break.
	 */
	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
	public void onBreak(BlockBreakEvent event)
	{
		Block block = event.getBlock();
		if (isSlot(block))
		{
			plugin.slots().onBroken(block);
			giveBack(event, block, plugin.items().slotMachine(1));
		}
		else if (isTable(block))
		{
			plugin.dealers().onTableBroken(block);
			giveBack(event, block, plugin.items().casinoTable(1));
		}
	}

	/** A slot is a shelf that a machine was actually built on. */
	private boolean isSlot(Block block)
	{
		// Both checks must pass: the block must still be a shelf type and must be recorded as a
		// machine.
		return plugin.isShelf(block.getType()) && plugin.isSlotMachine(block);
	}

	/** An unbound table block is just a chest; only recorded ones count. */
	private boolean isTable(Block block)
	{
		return block.getType() == Material.CHEST && plugin.isTableChest(block);
	}

	private void giveBack(BlockBreakEvent event, Block block, ItemStack item)
	{
		// Creative players get no item back.
		if (event.getPlayer().getGameMode() == GameMode.CREATIVE) return;
		// The item drops from the block's centre, half a block up.
		block.getWorld().dropItemNaturally(Fx.center(block, 0.5), item);
	}


	/** Protected blocks are taken off the explosion's block list. */
	@EventHandler(ignoreCancelled = true)
	public void onEntityExplode(EntityExplodeEvent event)
	{
		// The explosion still goes off; protected blocks are just taken out of what it destroys.
		event.blockList().removeIf(plugin::isProtected);
	}

	@EventHandler(ignoreCancelled = true)
	public void onBlockExplode(BlockExplodeEvent event)
	{
		event.blockList().removeIf(plugin::isProtected);
	}

	@EventHandler(ignoreCancelled = true)
	public void onBurn(BlockBurnEvent event)
	{
		if (plugin.isProtected(event.getBlock())) event.setCancelled(true);
	}


	/** Stops endermen and other entities from changing a protected block. */
	@EventHandler(ignoreCancelled = true)
	public void onEntityChangeBlock(EntityChangeBlockEvent event)
	{
		if (plugin.isProtected(event.getBlock())) event.setCancelled(true);
	}

	@EventHandler(ignoreCancelled = true)
	public void onPistonExtend(BlockPistonExtendEvent event)
	{
		// One protected block anywhere in the moved set cancels the whole piston move.
		for (Block block : event.getBlocks())
		{
			if (plugin.isProtected(block))
			{
				event.setCancelled(true);
				return;
			}
		}
	}

	@EventHandler(ignoreCancelled = true)
	public void onPistonRetract(BlockPistonRetractEvent event)
	{
		for (Block block : event.getBlocks())
		{
			if (plugin.isProtected(block))
			{
				event.setCancelled(true);
				return;
			}
		}
	}


	/** Hoppers and the like may not move items into or out of a slot machine. */
	@EventHandler(ignoreCancelled = true)
	public void onMoveItem(InventoryMoveItemEvent event)
	{
		if (isSlotInventory(event.getSource()) || isSlotInventory(event.getDestination()))
			event.setCancelled(true);
	}

	private boolean isSlotInventory(Inventory inventory)
	{
		Location location = inventory.getLocation();
		// Inventories with no location never count as a slot machine.
		if (location == null) return false;
		Block block = location.getBlock();
		return plugin.isShelf(block.getType()) && plugin.isSlotMachine(block);
	}


	/** Casino symbol items never drop into the world. */
	@EventHandler(ignoreCancelled = true)
	public void onItemSpawn(ItemSpawnEvent event)
	{
		ItemStack stack = event.getEntity().getItemStack();
		// Items without meta cannot carry the symbol tag and are let through.
		if (!stack.hasItemMeta() || stack.getItemMeta() == null) return;
		if (stack.getItemMeta().getPersistentDataContainer()
				.has(plugin.symbolKey(), PersistentDataType.STRING))
			event.setCancelled(true);
	}


	/**
	 * Refuses a chest or trapped chest placed directly beside a table, unless
	 * the placed item is itself a casino table.
	 */
	@EventHandler(ignoreCancelled = true)
	public void onPlaceNextToTable(BlockPlaceEvent event)
	{
		Block placed = event.getBlockPlaced();
		Material type = placed.getType();
		if (type != Material.CHEST && type != Material.TRAPPED_CHEST) return;
		// A casino table item is exempt, so tables can still be placed beside each other.
		if (CasinoItems.TABLE.equals(plugin.items().typeOf(event.getItemInHand()))) return;

		// A table on any of the four sides refuses the placement and ends the search.
		for (BlockFace face : SIDES)
		{
			if (plugin.isTableChest(placed.getRelative(face)))
			{
				event.setCancelled(true);
				plugin.tell(event.getPlayer(), "&cYou can't put a chest right next to a Casino Table.");
				return;
			}
		}
	}


	/** Fireworks tagged by Fx deal no damage. */
	@EventHandler(ignoreCancelled = true)
	public void onFireworkDamage(EntityDamageByEntityEvent event)
	{
		// Only fireworks carrying the tag set in Fx.firework are affected; other fireworks hurt as
		// usual.
		if (event.getDamager() instanceof Firework firework
				&& firework.getPersistentDataContainer().has(plugin.fireworkKey(), PersistentDataType.BYTE))
			event.setCancelled(true);
	}


	/** The dealer villager takes no damage of any cause. */
	@EventHandler(ignoreCancelled = true)
	public void onDealerDamage(EntityDamageEvent event)
	{
		// Listening to the base EntityDamageEvent covers attacks too, as EntityDamageByEntityEvent
		// is a subtype of it.
		if (plugin.dealers().isDealer(event.getEntity())) event.setCancelled(true);
	}

	/**
	 * Keeps the dealer from transforming, for example into a witch when
	 * struck by lightning.
	 */
	@EventHandler(ignoreCancelled = true)
	public void onDealerTransform(EntityTransformEvent event)
	{
		Entity entity = event.getEntity();
		if (plugin.dealers().isDealer(entity)) event.setCancelled(true);
	}
}
