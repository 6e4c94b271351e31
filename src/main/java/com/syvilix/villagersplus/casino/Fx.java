/*
 * Plays the casino's sounds, particles, titles and fireworks, either at a location or to one
 * player. Most effects check the location's world first and do nothing without one. Timed effects
 * are built on the plugin's scheduler: later delays one task, notes staggers pitches, fireworkShow
 * staggers bursts, and spiral runs a repeating task that cancels itself. celebrate combines these
 * helpers into four win levels, while the slot and table methods are single short cues for the
 * games to call.
 */
package com.syvilix.villagersplus.casino;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * All sounds, particles and visual effects go through here.
 */
final class Fx
{
	/** How big a win is, which decides just how loud and bright the celebration gets. */
	enum Tier { PUSH, SMALL, BIG, JACKPOT }

	private static final Color GOLD = Color.fromRGB(0xFF, 0xC4, 0x26);
	private static final Color EMERALD = Color.fromRGB(0x26, 0xD6, 0x60);

	/** Possible firework color combinations, varied so every celebration looks different. */
	private static final Color[][] PALETTES = {
			{ Color.YELLOW, Color.ORANGE },
			{ Color.LIME, Color.GREEN },
			{ Color.AQUA, Color.WHITE },
			{ Color.FUCHSIA, Color.PURPLE },
			{ Color.RED, Color.ORANGE }
	};

	/**
	 * Needed as owner of every scheduled task and as the source of the firework tag key.
	 */
	private final CasinoPlugin plugin;

	Fx(CasinoPlugin plugin)
	{
		this.plugin = plugin;
	}

	// Sound

	void sound(Location at, String id, float volume, float pitch)
	{
		World world = at.getWorld();
		if (world != null) world.playSound(at, id, volume, pitch);
	}

	void soundTo(Player player, String id, float volume, float pitch)
	{
		player.playSound(player.getLocation(), id, volume, pitch);
	}

	/**
	 * The delay is in server ticks, twenty to a second at normal speed.
	 */
	void later(long ticks, Runnable task)
	{
		Bukkit.getScheduler().runTaskLater(plugin, task, ticks);
	}

	/** Plays a sequence of notes, gap ticks apart. */
	void notes(Location at, String id, float volume, long gap, float... pitches)
	{
		// The first pitch plays at once and each later one i times gap ticks after it; with gap 3
		// and three pitches the notes land at ticks 0, 3 and 6.
		for (int i = 0; i < pitches.length; i++)
		{
			// Copied to a local so each delayed lambda keeps its own pitch.
			float pitch = pitches[i];
			if (i == 0) sound(at, id, volume, pitch);
			else later(gap * i, () -> sound(at, id, volume, pitch));
		}
	}

	// Particles

	void particle(Location at, Particle type, int count, double dx, double dy, double dz, double speed)
	{
		World world = at.getWorld();
		if (world != null) world.spawnParticle(type, at, count, dx, dy, dz, speed);
	}

	void dust(Location at, Color color, float size, int count, double spread)
	{
		World world = at.getWorld();
		if (world == null) return;
		world.spawnParticle(Particle.DUST, at, count, spread, spread, spread, 0,
				new Particle.DustOptions(color, size));
	}

	// Big messages

	void actionBar(Player player, String message)
	{
		player.spigot().sendMessage(
				ChatMessageType.ACTION_BAR,
				TextComponent.fromLegacyText(CasinoPlugin.c(message)));
	}

	void title(Player player, String title, String subtitle)
	{
		// The numbers are fade-in, stay and fade-out in ticks, so a title is on screen for about
		// three and a half seconds.
		player.sendTitle(CasinoPlugin.c(title), CasinoPlugin.c(subtitle), 5, 50, 15);
	}

	/** All players standing near the origin, within radius blocks. */
	List<Player> playersNear(Location at, double radius)
	{
		List<Player> out = new ArrayList<>();
		World world = at.getWorld();
		if (world == null) return out;
		// Squared distances are compared to avoid a square root; only players in the point's own
		// world are checked, since the loop walks that world's list.
		double sq = radius * radius;
		for (Player p : world.getPlayers()) if (p.getLocation().distanceSquared(at) <= sq) out.add(p);
		return out;
	}

	void titleNear(Location at, double radius, String title, String subtitle)
	{
		for (Player p : playersNear(at, radius)) title(p, title, subtitle);
	}

	/** Center point of a block, raised by up. */
	static Location center(Block block, double up)
	{
		return block.getLocation().add(0.5, up, 0.5);
	}

	// Fireworks

	/**
	 * Fireworks tagged with a PDC byte so ProtectionListener.onFireworkDamage
	 * can cancel their damage.
	 */
	void firework(Location at, int palette, FireworkEffect.Type type)
	{
		World world = at.getWorld();
		if (world == null) return;
		Firework fw = world.spawn(at, Firework.class);
		// The tag is set before detonate so it is present when the burst deals damage, which lets
		// the damage listener recognise the firework.
		fw.getPersistentDataContainer().set(plugin.fireworkKey(), PersistentDataType.BYTE, (byte) 1);
		FireworkMeta meta = fw.getFireworkMeta();
		// floorMod wraps any palette number into range, negatives included: 7 picks index 2 and -1
		// picks index 4.
		meta.addEffect(FireworkEffect.builder()
				.with(type)
				.withColor(PALETTES[Math.floorMod(palette, PALETTES.length)])
				.withFade(Color.WHITE)
				.flicker(true)
				.trail(true)
				.build());
		fw.setFireworkMeta(meta);
		// Explodes straight away at the spawn point instead of flying up first.
		fw.detonate();
	}

	/** A sequence of tagged fireworks in the air near the given point. */
	void fireworkShow(Location at, int bursts)
	{
		for (int i = 0; i < bursts; i++)
		{
			final int n = i;
			// Bursts go off 5 ticks apart starting at once, so 8 bursts span 35 ticks.
			later(i * 5L, () -> {
				ThreadLocalRandom r = ThreadLocalRandom.current();
				// Each burst lands up to 1.5 blocks sideways and 1 to 3 blocks above the point.
				Location l = at.clone().add(r.nextDouble(-1.5, 1.5), 1 + r.nextDouble(2.0), r.nextDouble(-1.5, 1.5));
				// Passing the burst index as palette cycles through the colour sets; every third
				// burst, starting with the first, is a star.
				firework(l, n, n % 3 == 0 ? FireworkEffect.Type.STAR : FireworkEffect.Type.BALL_LARGE);
			});
		}
	}

	/** Purely visual lightning. */
	void lightning(Location at)
	{
		World world = at.getWorld();
		if (world != null) world.strikeLightningEffect(at);
	}

	/** A dust spiral rising around a point, used for the big and jackpot wins. */
	void spiral(Location base, int iterations, Color first, Color second)
	{
		new BukkitRunnable()
		{
			int t = 0;

			@Override
			public void run()
			{
				// Runs once per tick for iterations ticks, then cancels itself; t counts the ticks
				// already drawn.
				if (t >= iterations)
				{
					cancel();
					return;
				}
				// Three points 120 degrees apart, alternating colors
				for (int k = 0; k < 3; k++)
				{
					// Each tick turns the pattern by 0.6 radians and lifts it by 0.07 blocks, so a
					// 20-iteration spiral ends about 1.33 blocks above its base, on a 0.7-block
					// radius.
					double angle = t * 0.6 + k * (2 * Math.PI / 3);
					Location l = base.clone().add(Math.cos(angle) * 0.7, t * 0.07, Math.sin(angle) * 0.7);
					// With three points the colour order is first, second, first.
					dust(l, k % 2 == 0 ? first : second, 1.2f, 1, 0);
				}
				t++;
			}
		}.runTaskTimer(plugin, 0L, 1L);
	}

	/** A flat ring of dust around a point, one particle per color. */
	void ring(Location center, double radius, double offset, Color[] colors, float size)
	{
		for (int i = 0; i < colors.length; i++)
		{
			// Points are spread evenly by the number of colours, starting at offset; four colours
			// sit 90 degrees apart.
			double angle = offset + i * (Math.PI * 2 / colors.length);
			Location l = center.clone().add(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
			dust(l, colors[i], size, 1, 0);
		}
	}

	// Celebrations

	/** The win celebration, scaled by tier. */
	void celebrate(Location at, Tier tier)
	{
		// Higher tiers layer on more effects: only BIG and JACKPOT add fireworks and spirals, and
		// only JACKPOT adds lightning and a sound for every player within 24 blocks.
		switch (tier)
		{
			case PUSH ->
			{
				sound(at, "block.note_block.chime", 0.9f, 1.0f);
				particle(at, Particle.HAPPY_VILLAGER, 6, 0.4, 0.4, 0.4, 0);
			}
			case SMALL ->
			{
				notes(at, "entity.experience_orb.pickup", 0.8f, 3, 1.0f, 1.25f, 1.5f);
				sound(at, "block.amethyst_block.chime", 0.9f, 1.4f);
				particle(at, Particle.HAPPY_VILLAGER, 14, 0.5, 0.5, 0.5, 0);
				particle(at, Particle.NOTE, 6, 0.4, 0.4, 0.4, 1.0);
			}
			case BIG ->
			{
				notes(at, "block.note_block.bell", 1.0f, 2, 1.0f, 1.26f, 1.5f, 2.0f);
				sound(at, "entity.player.levelup", 1.0f, 1.0f);
				particle(at, Particle.TOTEM_OF_UNDYING, 30, 0.5, 0.6, 0.5, 0.35);
				fireworkShow(at, 3);
				spiral(at, 20, GOLD, EMERALD);
			}
			case JACKPOT ->
			{
				lightning(at);
				// A second strike follows 8 ticks after the first.
				later(8, () -> lightning(at));
				notes(at, "block.note_block.bell", 1.2f, 2, 0.8f, 1.0f, 1.26f, 1.5f, 1.68f, 2.0f);
				notes(at, "block.note_block.pling", 1.0f, 2, 1.0f, 1.26f, 1.5f, 2.0f);
				sound(at, "entity.player.levelup", 1.2f, 0.8f);
				particle(at, Particle.TOTEM_OF_UNDYING, 80, 0.8, 1.0, 0.8, 0.5);
				fireworkShow(at, 8);
				spiral(at, 40, GOLD, EMERALD);
				// Everyone nearby is alerted; it is a big event
				for (Player p : playersNear(at, 24))
					soundTo(p, "ui.toast.challenge_complete", 1.0f, 1.0f);
			}
		}
	}

	/** A subtle loss effect: a few low notes and a short puff of smoke. */
	void lose(Location at)
	{
		sound(at, "block.note_block.bass", 0.9f, 0.6f);
		// The second, lower bass note follows 4 ticks later.
		later(4, () -> sound(at, "block.note_block.bass", 0.9f, 0.45f));
		sound(at, "entity.villager.no", 0.8f, 1.0f);
		particle(at, Particle.SMOKE, 14, 0.35, 0.35, 0.35, 0.02);
		particle(at, Particle.ANGRY_VILLAGER, 1, 0.3, 0.3, 0.3, 0);
	}

	// Slot machine animation effects

	void slotPull(Location front)
	{
		sound(front, "block.lever.click", 1.0f, 0.7f);
		sound(front, "block.piston.extend", 0.5f, 1.6f);
		particle(front, Particle.NOTE, 6, 0.3, 0.3, 0.3, 1.0);
	}

	/** One tick of spinning reels; the pitch cycles every six ticks. */
	void slotTick(Location front, int tick)
	{
		// The pitch climbs by 0.08 from 1.0 up to 1.4 at tick 5, then starts over; sparks show on
		// every tick divisible by six.
		sound(front, "block.note_block.hat", 0.35f, 1.0f + (tick % 6) * 0.08f);
		if (tick % 6 == 0) particle(front, Particle.ELECTRIC_SPARK, 3, 0.25, 0.25, 0.25, 0.02);
	}

	/** A reel stopping; the pitch rises with the reel index. */
	void slotReelStop(Location front, int reel)
	{
		sound(front, "block.piston.contract", 0.7f, 1.5f);
		// Reel 0 stops at pitch 0.8, reel 1 at 1.05 and reel 2 at 1.3.
		sound(front, "block.note_block.pling", 0.8f, 0.8f + reel * 0.25f);
		particle(front, Particle.CRIT, 8, 0.3, 0.3, 0.3, 0.1);
	}

	// Table and dealer sounds

	void cardDeal(Location at)
	{
		sound(at, "item.book.page_turn", 1.0f, 1.3f);
	}

	void chip(Location at)
	{
		sound(at, "entity.item.pickup", 0.5f, 1.8f);
	}

	void dealerYes(Location at)
	{
		sound(at, "entity.villager.yes", 0.9f, 1.0f);
	}

	void dealerNo(Location at)
	{
		sound(at, "entity.villager.no", 0.9f, 1.0f);
	}

	void dealerCelebrate(Location at)
	{
		sound(at, "entity.villager.celebrate", 0.9f, 1.0f);
	}
}
