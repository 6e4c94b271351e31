/*
 * Runs three-reel slot machines on tagged shelf blocks. Placing the machine item tags the shelf
 * and fills its first three slots with drawn symbols. A plain right-click takes the bet in
 * emeralds and starts a repeating task, while a sneak right-click cycles the player's bet. The
 * outcome is drawn once in pull and stored in a Spin; step only animates the reels toward it, and
 * finish pays out according to matching reels. The running map, keyed by block position, is shared
 * by pull, step, finish, abort, onBroken and shutdown: each path that ends a spin cancels its task
 * and removes its entry, and each path that ends a spin early pays the bet back.
 */
package com.syvilix.villagersplus.casino;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import com.syvilix.villagersplus.casino.Settings.Symbol;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Shelf;
import org.bukkit.block.data.Directional;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Three-reel slot machines built on shelves.
 *
 * <p>Design:
 * <ul>
 *   <li>Placing the slot machine item as a shelf tags that shelf as a 3-reel
 *       machine; the shelf inventory shows random idle symbols.</li>
 *   <li>Each bet is fixed at pull time: a fresh random draw decides the outcome and
 *       the reels are then animated toward it, stopping one at a time — the outcome
 *       never depends on <em>when</em> you manage to read the reels.</li>
 *   <li>Each spin runs its own repeating task that updates the reels every 2 ticks.</li>
 * </ul>
 */
final class SlotMachines implements Listener {

    /**
     * Sets both how many shelf slots are used (0 to REELS-1) and the minimum inventory size; a
     * smaller shelf is rejected in showIdleSymbols, pull and step.
     */
    private static final int REELS = 3;

    private final CasinoPlugin plugin;

    /** A spin in progress. */
    private static final class Spin {
        final Block block;
        final UUID player;
        final String playerName;
        final int bet;
        /**
         * Fixed when the lever is pulled; stopped[i] flips once reel i has been set to result[i]
         * and never flips back.
         */
        final Symbol[] result;
        final boolean[] stopped = new boolean[REELS];
        /**
         * Counts elapsed game ticks, advanced by 2 in each step to match the task's period.
         */
        int tick;
        /**
         * Assigned right after the Spin is put in running, so it is already set by the time step,
         * finish or abort first run.
         */
        BukkitTask task;

        Spin(Block block, UUID player, String playerName, int bet, Symbol[] result) {
            this.block = block;
            this.player = player;
            this.playerName = playerName;
            this.bet = bet;
            this.result = result;
        }
    }

    /** Spinning machines keyed by block position. */
    private final Map<String, Spin> running = new HashMap<>();
    /** Currently selected bet index per player. */
    private final Map<UUID, Integer> betIndex = new HashMap<>();
    /** Players who've been shown the paytable once. */
    private final Set<UUID> sawPaytable = new HashSet<>();

    SlotMachines(CasinoPlugin plugin) {
        this.plugin = plugin;
    }

    // --- placement ----------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        // Runs at MONITOR with ignoreCancelled, so only placements that actually went through get
        // tagged.
        if (!CasinoItems.SLOT.equals(plugin.items().typeOf(event.getItemInHand()))) return;
        Block block = event.getBlockPlaced();
        // The item placed as anything other than a shelf is left as an ordinary block.
        if (!plugin.isShelf(block.getType())) return;

        plugin.tag(block, plugin.machineKey());
        // Fill the reels with random symbols once the place event has settled.
        Bukkit.getScheduler().runTask(plugin, () -> showIdleSymbols(block));
        Location front = front(block);
        plugin.fx().sound(front, "block.beacon.activate", 0.6f, 1.6f);
        plugin.fx().particle(front, Particle.HAPPY_VILLAGER, 12, 0.4, 0.4, 0.4, 0.0);
        plugin.tell(event.getPlayer(),
                "&aSlot machine ready! &7Right-click to pull, sneak + right-click to change the bet.");
    }

    /** Resting display: a random symbol on each reel. */
    private void showIdleSymbols(Block block) {
        // Checked again because the block may have changed between placement and this delayed
        // task.
        if (!plugin.isSlotMachine(block)) return;
        Inventory inv = shelfInventory(block);
        // A missing or too-small inventory leaves the block untouched instead of writing out of
        // range.
        if (inv == null || inv.getSize() < REELS) return;
        ThreadLocalRandom r = ThreadLocalRandom.current();
        for (int i = 0; i < REELS; i++) {
            inv.setItem(i, symbolItem(plugin.settings().draw(r)));
        }
    }

    // --- interaction --------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH)
    public void onInteract(PlayerInteractEvent event) {
        // Left-clicks and clicks in the air pass through unchanged.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Block block = event.getClickedBlock();
        if (block == null || !plugin.isShelf(block.getType())) return;
        if (!plugin.isSlotMachine(block)) return;

        // It is a slot machine shelf: hands off the shelf inventory.
        event.setCancelled(true);
        // The event fires once per hand; both are cancelled, but only the main hand acts, so one
        // click never pulls or cycles twice.
        if (event.getHand() != EquipmentSlot.HAND) return;
        Player player = event.getPlayer();
        if (player.isSneaking()) {
            cycleBet(player);
        } else {
            pull(player, block);
        }
    }

    private int currentBet(Player player) {
        List<Integer> bets = plugin.settings().slotBets;
        // A stored index that no longer fits the list falls back to 0; for example, a stored 4
        // with three bets gives bets.get(0). The list must not be empty.
        int index = betIndex.getOrDefault(player.getUniqueId(), 0);
        if (index < 0 || index >= bets.size()) index = 0;
        return bets.get(index);
    }

    private void cycleBet(Player player) {
        List<Integer> bets = plugin.settings().slotBets;
        // Wraps modulo the list size: with bets [1, 5, 10] the index runs 0, 1, 2, 0, and a player
        // with no entry starts at 0 and lands on 1.
        int next = (betIndex.getOrDefault(player.getUniqueId(), 0) + 1) % bets.size();
        betIndex.put(player.getUniqueId(), next);
        plugin.fx().soundTo(player, "ui.button.click", 0.6f, 1.2f);
        plugin.fx().actionBar(player, "&6Bet: &e" + bets.get(next) + " emeralds &7(sneak + click to change)");
        // Set.add is true only the first time, so the paytable appears once per player for as long
        // as this set lives.
        if (sawPaytable.add(player.getUniqueId())) showPaytable(player);
    }

    private void showPaytable(Player player) {
        plugin.tell(player, "&eSlot paytable &7(multiples of your bet, stake included):");
        for (Symbol sym : plugin.settings().symbols) {
            StringBuilder line = new StringBuilder("&7 - &f3x ").append(CasinoPlugin.pretty(sym.material()))
                    .append(" &7pays &a").append("x").append(sym.triple());
            // A symbol whose pair multiple is 0 shows only its triple payout.
            if (sym.pair() > 0) line.append("&7, 2x pays &a").append("x").append(sym.pair());
            player.sendMessage(CasinoPlugin.c(line.toString()));
        }
    }

    private void pull(Player player, Block block) {
        Fx fx = plugin.fx();
        if (!player.hasPermission("villagerscasino.play")) {
            fx.actionBar(player, "&cYou are not allowed to play.");
            return;
        }
        // Runs on every permitted pull, before the spinning and funds checks can refuse it.
        plugin.payouts().deliver(player);
        String key = CasinoPlugin.key(block);
        // One spin per machine: a second click, from anyone, is refused before any emeralds are
        // taken.
        if (running.containsKey(key)) {
            fx.actionBar(player, "&cThe reels are still spinning!");
            return;
        }
        Inventory inv = shelfInventory(block);
        if (inv == null || inv.getSize() < REELS) {
            plugin.tell(player, "&cThis shelf can't be used as a slot machine.");
            return;
        }

        int bet = currentBet(player);
        // take removes nothing when the player is short, so a refused bet leaves the inventory as
        // it was.
        if (!Wallet.take(player, bet)) {
            fx.actionBar(player, "&cYou need &e" + bet + " emeralds &cto pull.");
            fx.soundTo(player, "entity.villager.no", 0.8f, 1.0f);
            return;
        }
        Settings settings = plugin.settings();
        ThreadLocalRandom r = ThreadLocalRandom.current();
        // The whole outcome is decided here; the animation in step cannot change it.
        Symbol[] result = {settings.draw(r), settings.draw(r), settings.draw(r)};
        Spin spin = new Spin(block, player.getUniqueId(), player.getName(), bet, result);
        // Registered before the task starts, so clicks during the animation hit the check above.
        running.put(key, spin);

        fx.slotPull(front(block));
        fx.actionBar(player, "&6Bet: &e" + bet + " emeralds &6- good luck!");
        // Animate this machine's reels every 2 ticks until they have all stopped.
        spin.task = new BukkitRunnable() {
            @Override public void run() {
                // First runs 2 ticks after the pull, then every 2 ticks until finish or abort
                // cancels it.
                step(key, spin);
            }
        }.runTaskTimer(plugin, 2L, 2L);
    }

    // --- the spin -----------------------------------------------------------

    private void step(String key, Spin spin) {
        Block block = spin.block;
        // The machine may have been broken.
        if (!plugin.isSlotMachine(block)) {
            // abort refunds the bet, because nothing has been paid out yet.
            abort(key, spin);
            return;
        }
        Inventory inv = shelfInventory(block);
        if (inv == null || inv.getSize() < REELS) {
            abort(key, spin);
            return;
        }

        Settings settings = plugin.settings();
        ThreadLocalRandom r = ThreadLocalRandom.current();
        Location front = front(block);
        // The first step sees tick 2, the tenth sees tick 20.
        spin.tick += 2;

        boolean allStopped = true;
        for (int i = 0; i < REELS; i++) {
            if (spin.stopped[i]) continue;
            // Reel i stops at firstReelStop + i * reelStagger: with 20 and 10 the reels land at
            // ticks 20, 30 and 40, on the 10th, 15th and 20th steps. A value that is not even
            // lands on the next even tick.
            int stopAt = settings.firstReelStop + i * settings.reelStagger;
            if (spin.tick >= stopAt) {
                spin.stopped[i] = true;
                inv.setItem(i, symbolItem(spin.result[i]));
                plugin.fx().slotReelStop(front, i);
            } else {
                allStopped = false;
                // Unstopped reels show a new symbol from anySymbol on every step.
                inv.setItem(i, symbolItem(settings.anySymbol(r)));
            }
        }
        if (allStopped) {
            // finish runs in the same step in which the last reel lands.
            finish(key, spin);
        } else {
            plugin.fx().slotTick(front, spin.tick);
        }
    }

    private void finish(String key, Spin spin) {
        // Cancelled first, so no later step runs against the removed entry.
        spin.task.cancel();
        running.remove(key);
        Settings settings = plugin.settings();
        Fx fx = plugin.fx();

        Symbol[] reels = spin.result;
        int multiplier = 0;
        Symbol hit = null;
        boolean jackpot = false;
        // Three of a kind uses the triple multiple and is the only case that can set the jackpot
        // flag.
        if (reels[0].equals(reels[1]) && reels[1].equals(reels[2])) {
            hit = reels[0];
            multiplier = hit.triple();
            jackpot = hit.jackpot();
        } else if (reels[0].equals(reels[1]) || reels[0].equals(reels[2])) {
            hit = reels[0];
            multiplier = hit.pair();
        } else if (reels[1].equals(reels[2])) {
            hit = reels[1];
            multiplier = hit.pair();
        }

        // Long math + a hard ceiling: a large bet times a large multiplier must not
        // overflow the int.
        final int MAX_PAYOUT = 1_000_000;
        // For example, a bet of 64 times a multiple of 50,000 gives 3,200,000 as a long, which is
        // capped to 1,000,000 before narrowing to int.
        long raw = (long) spin.bet * multiplier;
        int payout = (int) Math.min(raw, MAX_PAYOUT);
        int net = payout - spin.bet;
        Location front = front(spin.block);
        Player player = Bukkit.getPlayer(spin.player);

        // The bet was already taken in pull, so a loss only needs effects and a message.
        if (payout <= 0) {
            fx.lose(front);
            if (player != null) {
                fx.actionBar(player, "&cNo luck this time. &7(-" + spin.bet + ")");
            }
            return;
        }

        // Paid by UUID; the messages below are sent only when Bukkit.getPlayer finds the player
        // online.
        plugin.payouts().pay(spin.player, payout);
        // Checked in order: the jackpot flag, then payout at least bet × bigWinMultiplier, then
        // payout above the bet, else PUSH. With bet 10 and multiplier 10: 100 is BIG, 30 is SMALL,
        // and 10 or 5 is PUSH.
        Fx.Tier tier = jackpot ? Fx.Tier.JACKPOT
                : payout >= (long) spin.bet * settings.bigWinMultiplier ? Fx.Tier.BIG
                : payout > spin.bet ? Fx.Tier.SMALL
                : Fx.Tier.PUSH;
        fx.celebrate(front, tier);

        // hit is never null here, because a null hit leaves the multiplier at 0 and returns above.
        String what = hit == null ? "" : CasinoPlugin.pretty(hit.material());
        switch (tier) {
            case JACKPOT -> {
                // Sent at the machine's front rather than to the player, so it does not need the
                // player to be online.
                fx.titleNear(front, 24.0, "&6&l\u2605 JACKPOT \u2605",
                        "&e" + spin.playerName + " won " + payout + " emeralds!");
                if (settings.broadcastJackpots) {
                    Bukkit.broadcastMessage(CasinoPlugin.c("&6&l\u2605 JACKPOT \u2605 &e"
                            + spin.playerName + " &6lined up three " + what + " on a slot machine and won &a"
                            + payout + " emeralds&6!"));
                }
            }
            case BIG -> {
                if (player != null) {
                    fx.title(player, "&a&lBIG WIN!", "&e+" + net + " emeralds");
                    plugin.tell(player, "&aBig win! &7Three " + what + " paid &e" + payout + " emeralds&7.");
                }
            }
            case SMALL -> {
                if (player != null) {
                    fx.actionBar(player, "&aYou won &e" + payout + " emeralds! &7(+" + net + ")");
                }
            }
            case PUSH -> {
                if (player != null) {
                    // A PUSH below the stake, such as 5 back on a bet of 10, gets the consolation
                    // text.
                    fx.actionBar(player, payout == spin.bet
                            ? "&eMoney back." : "&eA small consolation: &6" + payout + " back.");
                }
            }
            default -> { }
        }
    }

    /** Cancels a spin whose machine vanished and refunds the bet. */
    private void abort(String key, Spin spin) {
        spin.task.cancel();
        running.remove(key);
        plugin.payouts().pay(spin.player, spin.bet);
        Player player = Bukkit.getPlayer(spin.player);
        if (player != null) {
            plugin.tell(player, "&cThe slot machine broke down. Your bet of &e" + spin.bet + " &cwas refunded.");
        }
    }

    // --- external hooks -----------------------------------------------------

    /** True while a spin is in progress for that block. */
    boolean isRunning(Block block) {
        return running.containsKey(CasinoPlugin.key(block));
    }

    /** A machine was broken: refunds a running spin and clears the reels. */
    void onBroken(Block block) {
        String key = CasinoPlugin.key(block);
        // remove hands back the spin only once, so a repeated call cannot refund twice.
        Spin spin = running.remove(key);
        if (spin != null) {
            spin.task.cancel();
            plugin.payouts().pay(spin.player, spin.bet);
            Player player = Bukkit.getPlayer(spin.player);
            if (player != null) {
                plugin.tell(player, "&cThe slot machine was broken. Your bet of &e"
                        + spin.bet + " &cwas refunded.");
            }
        }
        // The reels are cleared even when no spin was running.
        Inventory inv = shelfInventory(block);
        if (inv != null) inv.clear();
    }

    void shutdown() {
        for (Spin spin : running.values()) {
            // Every running spin is refunded, because none of them will reach finish.
            if (spin.task != null) spin.task.cancel();
            plugin.payouts().pay(spin.player, spin.bet); // never eat a bet
        }
        running.clear();
    }

    private Inventory shelfInventory(Block block) {
        BlockState state = block.getState();
        // Null whenever the block's state is not a Shelf, for example after the block was
        // replaced.
        return state instanceof Shelf shelf ? shelf.getInventory() : null;
    }

    private ItemStack symbolItem(Symbol symbol) {
        ItemStack stack = new ItemStack(symbol.material(), 1);
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(CasinoPlugin.c("&f" + CasinoPlugin.pretty(symbol.material())));
            // Stores the symbol's id under symbolKey on each reel item.
            meta.getPersistentDataContainer().set(plugin.symbolKey(),
                    PersistentDataType.STRING, symbol.id());
            stack.setItemMeta(meta);
        }
        return stack;
    }

    /** Center of the shelf's front face (out along its facing). */
    private Location front(Block block) {
        Location location = Fx.center(block, 0.5);
        if (block.getBlockData() instanceof Directional directional) {
            BlockFace face = directional.getFacing();
            // Only x and z move: a shelf facing north (modZ -1) gives a point 0.6 blocks toward -z
            // from the centre.
            location.add(face.getModX() * 0.6, 0, face.getModZ() * 0.6);
        }
        return location;
    }
}
