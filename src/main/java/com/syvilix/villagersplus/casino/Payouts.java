/*
 * Keeps a per-player emerald debt for winnings that could not be handed over, held in a map and
 * mirrored to pending.yml. pay tries the inventory first and defers the remainder; deliver later
 * pays out what is owed and keeps only what still does not fit. Every change rewrites the whole
 * file from the map, so load has to run before the first defer or deliver, or the next save would
 * overwrite the stored debts.
 */
package com.syvilix.villagersplus.casino;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * A record of winnings that could not be handed straight over, because the
 * player was offline or their inventory was full.
 * 
 * The residue is stored here and the player is told, then it is delivered
 * later through deliver(). Survives server restarts (pending.yml).
 */
final class Payouts
{
	private final CasinoPlugin plugin;
	private final File file;
	private final Map<UUID, Integer> pending = new HashMap<>();

	Payouts(CasinoPlugin plugin)
	{
		this.plugin = plugin;
		this.file = new File(plugin.getDataFolder(), "pending.yml");
	}


	void load()
	{
		// Cleared first so a reload replaces the map instead of merging into it.
		pending.clear();
		if (!file.exists()) return;
		YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
		ConfigurationSection section = yml.getConfigurationSection("pending");
		if (section == null) return;
		for (String key : section.getKeys(false))
		{
			try
			{
				int amount = section.getInt(key, 0);
				// Zero or negative amounts are dropped on load.
				if (amount > 0) pending.put(UUID.fromString(key), amount);
			}
			catch (IllegalArgumentException ignored)
			{
				// Not a UUID, so not one of ours
			}
		}
	}

	void save()
	{
		// Built from scratch out of the map, so entries removed from the map vanish from the file
		// too.
		YamlConfiguration yml = new YamlConfiguration();
		for (Map.Entry<UUID, Integer> entry : pending.entrySet())
			yml.set("pending." + entry.getKey(), entry.getValue());
		try
		{
			plugin.getDataFolder().mkdirs();
			yml.save(file);
		}
		catch (IOException e)
		{
			// On failure the debts still live in memory until the next save succeeds.
			plugin.getLogger().warning("Could not save pending.yml: " + e.getMessage());
		}
	}


	/**
	 * Tries to give amount emeralds to the player: inventory first; whatever
	 * does not fit is stored for later and the player is told where it is.
	 */
	void pay(UUID id, int amount)
	{
		if (amount <= 0) return;
		Player player = Bukkit.getPlayer(id);
		if (player == null)
		{
			// Offline at the moment the payout happened; deliver later
			defer(id, amount);
			return;
		}
		// The return value is what did not fit: if 100 are paid and 64 fit, 36 are deferred and
		// the player is told.
		int left = Wallet.addToInventory(player, amount);
		if (left > 0)
		{
			defer(id, left);
			plugin.tell(player, "&eYour inventory is full! &6" + left + " emeralds &ewere kept safe for you. "
					+ "Make room, then visit a slot machine or casino table (or rejoin) to collect them.");
		}
	}

	/** Stores amount for the player to collect later (no attempt to deliver now). */
	void defer(UUID id, int amount)
	{
		if (amount <= 0) return;
		// Adds to any existing debt: owing 10 and deferring 5 leaves 15.
		pending.merge(id, amount, Integer::sum);
		save();
	}


	/**
	 * Delivers anything a player is owed; what still does not fit stays
	 * pending.
	 */
	void deliver(Player player)
	{
		UUID id = player.getUniqueId();
		// Removed first and put back only as the remainder: owed 50 with room for 30, the player
		// gets 30 and 20 stay pending.
		Integer amount = pending.remove(id);
		if (amount == null || amount <= 0) return;

		int left = Wallet.addToInventory(player, amount);
		int given = amount - left;
		if (left > 0) pending.put(id, left);
		if (given > 0)
			plugin.tell(player, "&aYour casino winnings were waiting for you: &e" + given + " emeralds&a."
					+ (left > 0 ? " &e" + left + " more are still waiting, so free up some space." : ""));
		save();
	}
}
