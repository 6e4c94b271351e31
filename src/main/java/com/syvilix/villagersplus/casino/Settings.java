/*
 * Reads the plugin's config once, in the constructor, into fields that the casino games read
 * directly. Numeric values get defaults and lower bounds, and bet-size lists go through intList,
 * which drops non-positive entries and caps the length. Slot symbols are parsed into Symbol
 * records, with a built-in set used when fewer than two are usable. The summed symbol weight is
 * cached so that draw can make a weighted pick without recounting. Nothing here rereads the file,
 * so config changes need a new Settings.
 */
package com.syvilix.villagersplus.casino;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Villager;

/** Snapshot of config.yml. */
final class Settings {

    // general
    final boolean recipesEnabled;
    final String dealerName;
    /**
     * Kept as raw text; professionOrDefault turns it into a profession when asked.
     */
    private final String dealerProfession;
    final boolean broadcastJackpots;
    final int bigWinMultiplier;

    // slots
    final List<Integer> slotBets;
    final int firstReelStop;
    final int reelStagger;
    final List<Symbol> symbols;
    /**
     * Sum of all symbol weights. It is at least 2, because there are always two or more symbols
     * and each weighs at least 1, which keeps nextInt in draw valid.
     */
    private final int totalWeight;

    // roulette
    final int rouletteSeconds;
    final List<Integer> rouletteStakes;
    final int rouletteMaxTotal;

    // blackjack
    final List<Integer> blackjackBets;
    final double blackjackPayout;
    final boolean dealerHitsSoft17;

    record Symbol(String id, Material material, int weight, int triple, int pair, boolean jackpot) {}

    Settings(CasinoPlugin plugin) {
        FileConfiguration c = plugin.getConfig();

        recipesEnabled = c.getBoolean("recipes.enabled", true);
        dealerName = c.getString("dealer.name", "&6&lCasino Dealer");
        dealerProfession = c.getString("dealer.profession", "librarian");
        broadcastJackpots = c.getBoolean("effects.broadcast-jackpots", true);
        bigWinMultiplier = Math.max(2, c.getInt("effects.big-win-multiplier", 10));

        slotBets = intList(c, "slots.bets", 12, 1, 2, 5, 10, 25, 64);
        // Reel timings in ticks, floored at 10 and 4 so that a config value of zero or below
        // cannot make the reels stop instantly.
        firstReelStop = Math.max(10, c.getInt("slots.first-reel-stop-ticks", 40));
        reelStagger = Math.max(4, c.getInt("slots.reel-stagger-ticks", 16));

        List<Symbol> list = new ArrayList<>();
        ConfigurationSection section = c.getConfigurationSection("slots.symbols");
        if (section != null) {
            // Only direct children are read. A key whose value is not a section is skipped
            // silently, while an unknown or non-item material is logged and then skipped.
            for (String id : section.getKeys(false)) {
                ConfigurationSection s = section.getConfigurationSection(id);
                if (s == null) {
                    continue;
                }
                Material material = Material.matchMaterial(s.getString("item", ""));
                if (material == null || !material.isItem()) {
                    plugin.getLogger().warning("Slot symbol '" + id + "' has an unknown item, skipping it.");
                    continue;
                }
                // Weight is floored at 1 so that no symbol has zero chance; triple and pair are
                // floored at 0 so they never go negative.
                list.add(new Symbol(id, material, Math.max(1, s.getInt("weight", 1)),
                        Math.max(0, s.getInt("triple", 0)), Math.max(0, s.getInt("pair", 0)),
                        s.getBoolean("jackpot", false)));
            }
        }
        // If fewer than two symbols survive, all the configured ones are dropped and the built-in
        // set is used instead.
        if (list.size() < 2) {
            plugin.getLogger().warning("slots.symbols needs at least 2 valid symbols. Using the defaults.");
            list = defaultSymbols();
        }
        symbols = list;
        int sum = 0;
        for (Symbol s : list) {
            sum += s.weight();
        }
        totalWeight = sum;

        rouletteSeconds = Math.max(5, c.getInt("roulette.betting-seconds", 25));
        rouletteStakes = intList(c, "roulette.stakes", 4, 1, 5, 10, 25);
        rouletteMaxTotal = Math.max(1, c.getInt("roulette.max-total-bet", 128));

        blackjackBets = intList(c, "blackjack.bets", 7, 1, 2, 5, 10, 25, 50);
        // Payout multiplier for blackjack, never below 1.0.
        blackjackPayout = Math.max(1.0, c.getDouble("blackjack.payout", 1.5));
        dealerHitsSoft17 = c.getBoolean("blackjack.dealer-hits-soft-17", false);
    }

    /** Weighted pick of one slot symbol. */
    Symbol draw(ThreadLocalRandom random) {
        // Subtracts each weight in turn until the roll goes negative. With the default weights 30,
        // 24 and so on, a roll of 40 leaves 10 after apple and -14 after iron, so iron is chosen.
        int roll = random.nextInt(totalWeight);
        for (Symbol s : symbols) {
            if ((roll -= s.weight()) < 0) {
                return s;
            }
        }
        return symbols.get(0);
    }

    /** Unweighted pick of any symbol. */
    Symbol anySymbol(ThreadLocalRandom random) {
        return symbols.get(random.nextInt(symbols.size()));
    }

    Villager.Profession professionOrDefault() {
        try {
            Villager.Profession p = Registry.VILLAGER_PROFESSION.get(
                    NamespacedKey.minecraft(dealerProfession.trim().toLowerCase(Locale.ROOT)));
            if (p != null) {
                return p;
            }
        } catch (IllegalArgumentException ignored) {
            // fall through to the default below
        }
        return Villager.Profession.LIBRARIAN;
    }

    /**
     * Keeps positive entries in config order, uses the fallback only if none survive, then keeps
     * just the first max. For roulette.stakes [0, 5, -1, 10] this gives [5, 10], and an empty list
     * gives [1, 5, 10, 25].
     */
    private static List<Integer> intList(FileConfiguration c, String path, int max, Integer... fallback) {
        List<Integer> out = new ArrayList<>();
        for (Integer i : c.getIntegerList(path)) {
            if (i != null && i > 0) {
                out.add(i);
            }
        }
        if (out.isEmpty()) {
            out.addAll(Arrays.asList(fallback));
        }
        if (out.size() > max) {
            // Copies the sublist so the result is not a view over the longer list.
            out = new ArrayList<>(out.subList(0, max));
        }
        return out;
    }

    /**
     * Weights here sum to 100, so each one reads directly as a percentage chance per draw.
     */
    private static List<Symbol> defaultSymbols() {
        List<Symbol> d = new ArrayList<>();
        d.add(new Symbol("apple", Material.APPLE, 30, 5, 1, false));
        d.add(new Symbol("iron", Material.IRON_INGOT, 24, 12, 1, false));
        d.add(new Symbol("gold", Material.GOLD_INGOT, 18, 20, 0, false));
        d.add(new Symbol("redstone", Material.REDSTONE, 14, 40, 0, false));
        d.add(new Symbol("diamond", Material.DIAMOND, 9, 75, 0, false));
        d.add(new Symbol("star", Material.NETHER_STAR, 5, 300, 0, true));
        return d;
    }
}
