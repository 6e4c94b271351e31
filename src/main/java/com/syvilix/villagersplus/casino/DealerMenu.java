/*
 * Builds the three-row landing menu for one casino table chest and sends clicks on to the roulette
 * or blackjack game of that same chest. The constructor creates the inventory and renders it once,
 * so the status lines are a snapshot taken when the menu opens, not a live view. Clicks on the two
 * game icons play a click sound, then open the game on the next tick, but only if the player is
 * still online by then.
 */
package com.syvilix.villagersplus.casino;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;

/**
 * The landing menu of a Casino Table: lets the player pick roulette or
 * blackjack.
 */
final class DealerMenu extends GameMenu
{
	/**
	 * Slots in the 27-slot inventory, which is three rows of nine: 11 and 15 sit either side of 13
	 * on the middle row, and 22 is the centre of the bottom row.
	 */
	private static final int SLOT_ROULETTE = 11;
	private static final int SLOT_INFO = 13;
	private static final int SLOT_BLACKJACK = 15;
	private static final int SLOT_CLOSE = 22;

	/**
	 * The table block both games are looked up by, so the menu always opens the games of the table
	 * it was opened from.
	 */
	private final Block chest;
	private final Player viewer;

	DealerMenu(CasinoPlugin plugin, Block chest, Player viewer)
	{
		super(plugin);
		this.chest = chest;
		this.viewer = viewer;

		create(27, "&6&lCasino Dealer");
		render();
	}

	private void render()
	{
		fill(Material.BLACK_STAINED_GLASS_PANE);

		Settings settings = plugin.settings();

		// Roulette
		List<String> rouletteLore = new ArrayList<>();
		rouletteLore.add("&7A shared wheel. Everyone at the table");
		rouletteLore.add("&7bets on the same spin.");
		rouletteLore.add("&7");
		// A null from peek means no roulette round exists at this chest, and the lore then reads
		// open for bets.
		RouletteTable table = plugin.roulette().peek(chest);
		rouletteLore.add(table == null ? "&aOpen for bets" : table.statusLine());
		rouletteLore.add("&7");
		rouletteLore.add("&eClick to play");
		inventory.setItem(SLOT_ROULETTE, item(Material.CLOCK, 1, "&c&lRoulette", rouletteLore));

		// Blackjack
		List<String> blackjackLore = new ArrayList<>();
		blackjackLore.add("&7You against the dealer. Get closer to");
		blackjackLore.add("&721 than the dealer without going over.");
		blackjackLore.add("&7Natural blackjack pays &e" + payoutText(settings.blackjackPayout) + "&7.");
		blackjackLore.add("&7");
		// The bet range shows the first and last entries of blackjackBets, so the list must be
		// non-empty and its order decides the text.
		blackjackLore.add(plugin.blackjack().hasHandInPlay(viewer.getUniqueId())
				? "&aYou have a hand in play"
				: "&aBets from &e" + settings.blackjackBets.get(0) + " &ato &e"
				+ settings.blackjackBets.get(settings.blackjackBets.size() - 1));
		blackjackLore.add("&7");
		blackjackLore.add("&eClick to play");
		inventory.setItem(SLOT_BLACKJACK, item(Material.PAPER, 1, "&b&lBlackjack", blackjackLore));

		// Just a greeting
		inventory.setItem(SLOT_INFO, item(Material.EMERALD, 1, "&a&lWelcome!", List.of(
				"&7All bets are paid in emeralds.",
				"&7Winnings go straight to your inventory.")));

		inventory.setItem(SLOT_CLOSE, item(Material.BARRIER, "&cClose"));
	}

	private static String payoutText(double payout)
	{
		// Render the common ratios nicely: 1.5 → 3 to 2
		if (Math.abs(payout - 1.5) < 0.001) return "3 to 2";
		// Locale.ROOT keeps a dot as decimal separator whatever the server locale; a payout of 2.0
		// reads "2.00 to 1".
		return String.format(Locale.ROOT, "%.2f to 1", payout);
	}

	@Override
	void onClick(Player player, int slot, ClickType click)
	{
		if (slot == SLOT_ROULETTE)
		{
			plugin.fx().soundTo(player, "ui.button.click", 0.6f, 1.2f);
			// The game is opened on the next tick, outside the click event.
			Bukkit.getScheduler().runTask(plugin, () -> {
				if (player.isOnline()) plugin.roulette().open(player, chest);
			});
		}
		else if (slot == SLOT_BLACKJACK)
		{
			plugin.fx().soundTo(player, "ui.button.click", 0.6f, 1.2f);
			Bukkit.getScheduler().runTask(plugin, () -> {
				if (player.isOnline()) plugin.blackjack().open(player, chest);
			});
		}
		else if (slot == SLOT_CLOSE)
		{
			// Closing is deferred a tick as well, like opening the games.
			Bukkit.getScheduler().runTask(plugin, player::closeInventory);
		}
	}
}
