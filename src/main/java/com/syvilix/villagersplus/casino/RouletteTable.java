package com.syvilix.villagersplus.casino;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.block.Block;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.scheduler.BukkitTask;

/**
 * A European (single-zero) roulette table shared by every player at one
 * chest: timed betting rounds with a boss bar countdown, an animated
 * wheel spin, a short result phase and a history of recent numbers.
 *
 * <p>Stakes are taken from the player's wallet when placed and kept as
 * plain amounts in the table's maps; refunds and wins are paid through
 * {@link Payouts}, and a failed payout is deferred.</p>
 */
final class RouletteTable {

    enum State { IDLE, BETTING, SPINNING, RESULT }

    /** The kind of bet; the meaning of a bet's value depends on the kind. */
    enum Kind { STRAIGHT, RED, BLACK, ODD, EVEN, LOW, HIGH, DOZEN, COLUMN }

    /**
     * One bet square. For {@link Kind#STRAIGHT} the value is the number
     * (0–36); dozen is 1–3; column is 1–3.
     */
    record Bet(Kind kind, int value) {

        /** True when {@code n} satisfies this bet (0 is the house green zero). */
        boolean wins(int n) {
            // Straight bets are checked first because they are the only kind that can win on zero.
            if (kind == Kind.STRAIGHT) return n == value;
            if (n == 0) return false; // green zero loses every outside bet
            return switch (kind) {
                case RED -> isRed(n);
                case BLACK -> !isRed(n);
                case ODD -> n % 2 == 1;
                case EVEN -> n % 2 == 0;
                case LOW -> n <= 18;
                case HIGH -> n >= 19;
                // Maps 1-12, 13-24, 25-36 to 1, 2, 3; for example n=13 gives (12/12)+1 = 2.
                case DOZEN -> ((n - 1) / 12) + 1 == value;
                // Maps numbers to columns by remainder; for example n=34 gives (33%3)+1 = 1, the
                // same column as 1, 4, 7.
                case COLUMN -> ((n - 1) % 3) + 1 == value;
                default -> false;
            };
        }

        /**
         * The casino multiplier paid for this bet: the stake is returned
         * on a win.
         */
        int multiplier() {
            // The multiplier includes the returned stake: a 10 emerald straight win pays 360 in
            // total, of which 350 is profit.
            return switch (kind) {
                case STRAIGHT -> 36;
                case DOZEN, COLUMN -> 3;
                default -> 2;
            };
        }

        String label() {
            return switch (kind) {
                case STRAIGHT -> "Number " + value;
                case RED -> "Red";
                case BLACK -> "Black";
                case ODD -> "Odd";
                case EVEN -> "Even";
                case LOW -> "1-18";
                case HIGH -> "19-36";
                case DOZEN -> value == 1 ? "1st 12" : value == 2 ? "2nd 12" : "3rd 12";
                case COLUMN -> "Column " + value;
            };
        }
    }

    /** The result for one player after a spin was settled. */
    record Result(int staked, int payout, List<String> lines) {}

    /** European wheel pocket order (clockwise starting at zero). */
    static final int[] WHEEL = {
            0, 32, 15, 19, 4, 21, 2, 25, 17, 34, 6, 27, 13, 36, 11, 30,
            8, 23, 10, 5, 24, 16, 33, 1, 20, 14, 31, 9, 22, 18, 29, 7,
            28, 12, 35, 3, 26
    };

    /**
     * Exactly eighteen red numbers; every other number from 1 to 36 counts as black, and zero is
     * handled separately by callers.
     */
    private static final Set<Integer> RED = Set.of(1, 3, 5, 7, 9, 12, 14, 16, 18, 19, 21, 23, 25, 27, 30, 32, 34, 36);

    static boolean isRed(int n) {
        return RED.contains(n);
    }

    static String colorCode(int n) {
        if (n == 0) return "&a";
        return isRed(n) ? "&c" : "&8";
    }

    /** Natural-language name for a winning number, for announcements and hints. */
    static String describe(int n) {
        if (n == 0) return "green zero";
        String base = isRed(n) ? "red" : "black";
        base += ", " + (n % 2 == 0 ? "even" : "odd");
        base += ", " + (n <= 18 ? "low 1-18" : "high 19-36");
        return base;
    }

    private static final int RESULT_TICKS = 100; // 5 s to show the result before clearing
    private static final double NEARBY = 20;

    private final CasinoPlugin plugin;
    private final Block chest;

    private State state = State.IDLE;
    /**
     * Insertion-ordered so bettors are settled and announced in the order they first placed a
     * chip.
     */
    private final Map<UUID, Map<Bet, Integer>> bets = new LinkedHashMap<>();
    private final Map<UUID, RouletteView> views = new HashMap<>();
    private final Map<UUID, Result> results = new HashMap<>();
    private final List<Integer> history = new ArrayList<>(); // newest first
    private int totalSeconds;          // length of the current betting phase
    private int secondsLeft;           // countdown for the betting phase
    /**
     * Stays -1 until the first spin, so RESULT state is the only time statusLine reads a drawn
     * number.
     */
    private int winning = -1;          // last drawn number, -1 before the first spin
    private int spinIndex;             // current (or final) wheel pocket

    private BukkitTask timer;
    private BukkitTask spinTask;
    private BukkitTask resetTask;
    private BossBar bar;

    RouletteTable(CasinoPlugin plugin, Block chest) {
        this.plugin = plugin;
        this.chest = chest;
    }

    // --- state accessors -------------------------------------------------

    State state() { return state; }
    boolean isSpinning() { return state == State.SPINNING; }
    int winning() { return winning; }
    int spinIndex() { return spinIndex; }
    List<Integer> history() { return history; }
    Result resultFor(UUID id) { return results.get(id); }
    int secondsLeft() { return secondsLeft; }

    /** Total emeralds the player currently has on the felt. */
    int totalOf(UUID id) {
        Map<Bet, Integer> mine = bets.get(id);
        if (mine == null) return 0;
        int sum = 0;
        for (int v : mine.values()) sum += v;
        return sum;
    }

    /** The player's stake on one specific square. */
    int betOn(UUID id, Bet bet) {
        Map<Bet, Integer> mine = bets.get(id);
        return mine == null ? 0 : mine.getOrDefault(bet, 0);
    }

    /** One-line table status for chat and the action bar. */
    String statusLine() {
        return switch (state) {
            case IDLE -> "&aOpen for bets";
            case BETTING -> "&eBetting closes in &f" + secondsLeft + "s &7("
                    + bets.size() + (bets.size() == 1 ? " player)" : " players)");
            case SPINNING -> "&6The wheel is spinning...";
            case RESULT -> "&bLast number: " + colorCode(winning) + "&l" + winning;
        };
    }

    private Location center() {
        return Fx.center(chest, 1.8);
    }

    // --- viewers and syncing -------------------------------------------

    /** Opens (creating on demand) this player's betting view inventory. */
    void open(Player player) {
        // forceSync runs on both new and reused views so a reopened inventory never shows stale
        // chips or timers.
        views.computeIfAbsent(player.getUniqueId(), id -> new RouletteView(plugin, this, player))
                .forceSync();
        views.get(player.getUniqueId()).open(player);
    }

    /** Re-syncs every view whose owner currently has it open. */
    void refreshViews() {
        for (RouletteView view : views.values()) {
            Player p = Bukkit.getPlayer(view.owner());
            if (p != null && view.isOpenFor(p)) {
                view.sync();
            }
        }
    }

    void forget(Player player) {
        views.remove(player.getUniqueId());
        if (bar != null) {
            bar.removePlayer(player);
        }
    }

    // --- betting ---------------------------------------------------------

    /**
     * Places a chip: validates, debits and records it. Returns a
     * player-facing error message, or {@code null} when the bet stuck.
     */
    String place(Player player, Bet bet, int amount) {
        if (state != State.IDLE && state != State.BETTING) {
            return "&cThe wheel is busy. Wait for the next round.";
        }
        UUID id = player.getUniqueId();
        Settings s = plugin.settings();
        // The limit covers the whole round across all squares, checked before any emeralds are
        // taken so a rejected chip costs nothing.
        if (totalOf(id) + amount > s.rouletteMaxTotal) {
            return "&cTable limit: &e" + s.rouletteMaxTotal + " emeralds &cper round.";
        }
        if (!Wallet.take(player, amount)) {
            return "&cYou need &e" + amount + " emeralds &cfor that chip.";
        }
        // Emeralds are taken before the bet is recorded; a failed take leaves the bet maps
        // untouched.
        bets.computeIfAbsent(id, k -> new LinkedHashMap<>()).merge(bet, amount, Integer::sum);
        plugin.fx().chip(player.getLocation());
        // The first chip of an idle table starts the betting clock; later chips join the running
        // round.
        if (state == State.IDLE) {
            startBetting();
        }
        refreshViews();
        return null;
    }

    /**
     * Takes up to {@code amount} back off a square and pays it out to the
     * player. Only allowed while bets are still open. Returns an error
     * message or {@code null}.
     */
    String remove(Player player, Bet bet, int amount) {
        if (state != State.BETTING) {
            return "&cYou can only take chips back while bets are open.";
        }
        UUID id = player.getUniqueId();
        int have = betOn(id, bet);
        if (have <= 0) {
            return "&7You have no chips on that square.";
        }
        // Asking for more than is on the square returns only what is there; for example 5 on the
        // square and 20 requested pays back 5.
        int back = Math.min(have, amount);
        Map<Bet, Integer> mine = bets.get(id);
        if (back >= have) {
            mine.remove(bet);
        } else {
            mine.put(bet, have - back);
        }
        // An empty inner map is removed so bets.isEmpty() means no player has chips, which
        // afterBetsRemoved relies on.
        if (mine.isEmpty()) {
            bets.remove(id);
        }
        plugin.payouts().pay(id, back);
        plugin.fx().chip(player.getLocation());
        afterBetsRemoved();
        return null;
    }

    /** Withdraws everything the player has on the felt and pays it back. */
    void clear(Player player) {
        if (state != State.BETTING) {
            plugin.fx().actionBar(player, "&cYou can only take chips back while bets are open.");
            return;
        }
        Map<Bet, Integer> mine = bets.remove(player.getUniqueId());
        // Nothing is paid or announced when the player had no chips.
        if (mine == null || mine.isEmpty()) return;
        int sum = 0;
        for (int v : mine.values()) sum += v;
        plugin.payouts().pay(player.getUniqueId(), sum);
        plugin.fx().chip(player.getLocation());
        afterBetsRemoved();
    }

    private void afterBetsRemoved() {
        // Empty round: stop the clock and go back to waiting for players.
        if (bets.isEmpty() && state == State.BETTING) {
            cancelTimer();
            removeBar();
            state = State.IDLE;
        }
        refreshViews();
    }

    private void startBetting() {
        state = State.BETTING;
        totalSeconds = plugin.settings().rouletteSeconds;
        secondsLeft = totalSeconds;
        bar = Bukkit.createBossBar(CasinoPlugin.c("&6Roulette"), BarColor.GREEN, BarStyle.SOLID);
        updateBar();
        Location c = center();
        plugin.fx().sound(c, "block.bell.use", 0.9f, 1.4f);
        for (Player p : plugin.fx().playersNear(c, NEARBY)) {
            plugin.fx().actionBar(p, "&6Roulette: bets are open for &e" + totalSeconds + " seconds&6!");
        }
        // Fires once per second (20 ticks), first after one second, so a 30 second setting gives
        // 30 countdown ticks.
        timer = Bukkit.getScheduler().runTaskTimer(plugin, this::tickBetting, 20, 20);
    }

    private void tickBetting() {
        secondsLeft--;
        if (secondsLeft <= 0) {
            // At zero the spin starts at once; the bar and views are not updated to show 0 first.
            startSpin();
            return;
        }
        updateBar();
        if (secondsLeft <= 5) {
            // A friendly tick-down in the last seconds, rising in pitch.
            plugin.fx().sound(center(), "block.note_block.pling", 0.8f, 1.0f + (5 - secondsLeft) * 0.12f);
        }
        refreshViews();
    }

    private void updateBar() {
        if (bar == null) return;
        bar.setTitle(CasinoPlugin.c("&6Roulette &7- betting closes in &e" + secondsLeft + "s"));
        // Clamped to the 0–1 range a boss bar accepts; Math.max(1, …) avoids dividing by zero when
        // the setting is 0.
        bar.setProgress(Math.max(0, Math.min(1, secondsLeft / (double) Math.max(1, totalSeconds))));
        Location c = center();
        for (Player p : chest.getWorld().getPlayers()) {
            boolean close = p.getLocation().distanceSquared(c) <= NEARBY * NEARBY;
            // Bettors keep the bar even when they walk away, as long as they are in the same
            // world.
            if (close || bets.containsKey(p.getUniqueId())) {
                bar.addPlayer(p);
            } else {
                bar.removePlayer(p);
            }
        }
    }

    // --- spinning ---------------------------------------------------------

    private void startSpin() {
        cancelTimer();
        removeBar();
        // Guards a round whose bets vanished between the last tick and the spin; no number is
        // drawn.
        if (bets.isEmpty()) {
            state = State.IDLE;
            refreshViews();
            return;
        }
        state = State.SPINNING;
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        // The outcome is fixed here, before the animation; the spin only replays towards it.
        winning = rnd.nextInt(WHEEL.length);
        int steps = 38 + rnd.nextInt(10); // just over one lap of the wheel
        // Starting steps pockets before the winning one means step == steps lands exactly on it;
        // for example winning index 5 and 40 steps start at floorMod(-35, 37) = 2.
        int startIndex = Math.floorMod(indexOf(winning) - steps, WHEEL.length);
        spinIndex = startIndex;

        Location c = center();
        plugin.fx().sound(c, "block.bell.use", 1.2f, 0.8f);
        for (UUID id : bets.keySet()) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) {
                plugin.tell(p, "&6No more bets! &7The wheel is spinning...");
            }
        }
        refreshViews();
        spinStep(0, steps, startIndex);
    }

    /**
     * One animation tick: advances the wheel pocket, paints the ring and
     * clicks, and slows down until the winning pocket is reached on the
     * last step.
     */
    private void spinStep(int step, int steps, int startIndex) {
        // A dissolve resets the state to IDLE, so a pending animation step stops here without
        // settling.
        if (state != State.SPINNING) return; // superseded by a dissolve
        int index = Math.floorMod(startIndex + step, WHEEL.length);
        spinIndex = index;
        refreshViews();

        // Ring colours follow every second pocket ahead of the current one.
        Location c = center();
        Color[] colors = new Color[19];
        for (int k = 0; k < colors.length; k++) {
            // Every second pocket for 19 slots spans the wheel ahead of the current pocket: 19 × 2
            // = 38 covers all 37 pockets, the last one wrapping back to the start.
            int n = WHEEL[Math.floorMod(index + k * 2, WHEEL.length)];
            colors[k] = n == 0 ? Color.LIME : isRed(n) ? Color.RED : Color.BLACK;
        }
        plugin.fx().ring(c, 0.85, index * 0.17, colors, 1.1f);
        plugin.fx().particle(c.clone().add(0.85, 0, 0), Particle.END_ROD, 1, 0, 0, 0, 0);
        plugin.fx().sound(c, "block.note_block.hat", 0.7f, 1.0f + (step % 4) * 0.05f);

        if (step >= steps) {
            finishSpin();
            return;
        }
        // Slow down in stages: 2 ticks per step at first, up to 8 ticks at the end.
        int remaining = steps - step;
        // With 38 steps the delays total 20×2 + 8×3 + 5×4 + 3×6 + 2×8 = 118 ticks, about six
        // seconds.
        long delay = remaining > 18 ? 2L : remaining > 10 ? 3L : remaining > 5 ? 4L : remaining > 2 ? 6L : 8L;
        spinTask = Bukkit.getScheduler().runTaskLater(plugin, () -> spinStep(step + 1, steps, startIndex), delay);
    }

    private static int indexOf(int number) {
        for (int i = 0; i < WHEEL.length; i++) {
            if (WHEEL[i] == number) return i;
        }
        // Unreachable for 0–36, since every number appears in WHEEL.
        return 0;
    }

    // --- settlement ---------------------------------------------------------

    private void finishSpin() {
        state = State.RESULT;
        history.add(0, winning);
        // History keeps at most the eight newest numbers.
        while (history.size() > 8) {
            history.remove(history.size() - 1);
        }

        // Settle every bettor first (stakes were taken at placement),
        // then commit payouts.
        results.clear();
        // Settlement reads bets, so it must run before bets.clear().
        Map<UUID, Result> settled = settle();
        results.putAll(settled);
        bets.clear();
        for (var e : settled.entrySet()) {
            try {
                // Each bettor gets a payout call even when the payout is 0.
                plugin.payouts().pay(e.getKey(), e.getValue().payout());
            } catch (RuntimeException ex) {
                // If paying fails, defer the payout.
                plugin.payouts().defer(e.getKey(), e.getValue().payout());
            }
        }

        Fx fx = plugin.fx();
        Settings s = plugin.settings();
        Location c = center();
        fx.notes(c, "block.note_block.chime", 1.0f, 3L, 1.0f, 1.5f, 2.0f);
        for (Player p : fx.playersNear(c, NEARBY)) {
            p.sendMessage(CasinoPlugin.c("&6[Roulette] &fThe ball lands on "
                    + colorCode(winning) + "&l" + winning + " &r&7(" + describe(winning) + ")"));
            fx.actionBar(p, "&6Winning number: " + colorCode(winning) + "&l" + winning);
        }
        Fx.Tier biggest = null;
        boolean anyWinner = false;
        for (var e : settled.entrySet()) {
            UUID id = e.getKey();
            Result res = e.getValue();
            Player p = Bukkit.getPlayer(id);
            int net = res.payout() - res.staked();
            if (res.payout() <= 0) {
                if (p != null) {
                    plugin.tell(p, "&cNo win this time. &7You lost &e" + res.staked() + " emeralds&7.");
                }
                continue;
            }
            // Widened to long so stake × bigWinMultiplier cannot overflow int.
            Fx.Tier t = res.payout() >= (long) res.staked() * s.bigWinMultiplier ? Fx.Tier.BIG
                    : net > 0 ? Fx.Tier.SMALL : Fx.Tier.PUSH;
            if (net > 0) anyWinner = true;
            // Relies on the Tier enum ordering from weakest to strongest for the table-wide
            // celebration.
            if (biggest == null || t.ordinal() > biggest.ordinal()) {
                biggest = t;
            }
            if (p != null) {
                if (net > 0) {
                    plugin.tell(p, "&aYou won &e" + res.payout() + " emeralds&a! &7(+" + net + ")");
                    if (t == Fx.Tier.BIG) {
                        fx.title(p, "&a&lBIG WIN!", "&e+" + net + " emeralds");
                    }
                } else if (net == 0) {
                    plugin.tell(p, "&eYou got your stake back.");
                } else {
                    plugin.tell(p, "&eA partial win: &6" + res.payout() + " back &7(-" + (-net) + ")");
                }
            }
        }
        Villager dealer = plugin.dealers().findDealer(chest);
        if (biggest != null) {
            fx.celebrate(c, biggest);
        } else {
            fx.lose(c);
        }
        if (dealer != null) {
            dealer.swingMainHand();
            Location dealerAt = dealer.getLocation();
            if (anyWinner) {
                fx.dealerCelebrate(dealerAt);
            } else {
                fx.dealerNo(dealerAt);
            }
        }

        refreshViews();
        // Results stay visible for RESULT_TICKS; a dissolve cancels this task.
        resetTask = Bukkit.getScheduler().runTaskLater(plugin, this::resetToIdle, RESULT_TICKS);
    }

    private Map<UUID, Result> settle() {
        Map<UUID, Result> out = new LinkedHashMap<>();
        for (var e : bets.entrySet()) {
            int staked = 0;
            int payout = 0;
            List<String> lines = new ArrayList<>();
            for (var b : e.getValue().entrySet()) {
                int amount = b.getValue();
                staked += amount;
                // No overflow guard: amount × 36 is bounded only by rouletteMaxTotal.
                int won = b.getKey().wins(winning) ? amount * b.getKey().multiplier() : 0;
                payout += won;
                lines.add("&7" + b.getKey().label() + ": &e" + amount
                        + (won > 0 ? " &7-> &a" + won : " &7-> &c0"));
            }
            out.put(e.getKey(), new Result(staked, payout, lines));
        }
        return out;
    }

    private void resetToIdle() {
        resetTask = null;
        state = State.IDLE;
        results.clear();
        // Bets were already cleared at settlement; chips cannot be placed during RESULT, so this
        // only empties an already empty map.
        bets.clear();
        refreshViews();
    }

    // --- teardown -------------------------------------------------------------

    /**
     * The table is going away: refund every live bet to its owner, close
     * their views, and cancel every task.
     */
    void dissolve() {
        cancelTimer();
        removeBar();
        if (spinTask != null) {
            spinTask.cancel();
            spinTask = null;
        }
        if (resetTask != null) {
            resetTask.cancel(); // the displayed result dies with the table
            resetTask = null;
        }
        // During RESULT the bets are already cleared, so payouts already made are not refunded a
        // second time.
        for (var e : bets.entrySet()) {
            int sum = 0;
            for (int v : e.getValue().values()) sum += v;
            plugin.payouts().pay(e.getKey(), sum);
            Player p = Bukkit.getPlayer(e.getKey());
            if (p != null) {
                plugin.tell(p, "&eThe roulette table closed. Your bets of &6" + sum + " emeralds &ewere refunded.");
            }
        }
        bets.clear();
        results.clear();
        // State is reset before closing inventories so any pending spin step sees IDLE and stops.
        state = State.IDLE;
        for (RouletteView view : views.values()) {
            Player p = Bukkit.getPlayer(view.owner());
            if (p != null && view.isOpenFor(p)) {
                p.closeInventory();
            }
        }
        views.clear();
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void removeBar() {
        if (bar != null) {
            // removeAll detaches every viewer so the bar does not stay on screen after the
            // reference is dropped.
            bar.removeAll();
            bar = null;
        }
    }
}
