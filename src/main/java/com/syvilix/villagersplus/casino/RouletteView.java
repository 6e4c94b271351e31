/*
 * Renders one player's 54-slot window onto a roulette table that other players share, and turns
 * that player's clicks into bet changes on it. sync reads the table's state and picks one of three
 * pages: a betting layout, a spinning marquee, or the outcome. forceSync clears the remembered
 * page so the next sync redraws in full. onClick acts on bets only while the betting page is
 * showing; it sends place, remove and clear to the table and shows any returned error text on the
 * action bar. The chosen chip size lives in this view, not in the table, so each player keeps
 * their own.
 */
package com.syvilix.villagersplus.casino;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

/** One player's view into the shared roulette table. */
final class RouletteView extends GameMenu {

    /**
     * The page drawn right now; sync compares against it so that a spinning table only moves the
     * marquee instead of repainting the whole window.
     */
    private enum Page {BET, SPIN, RESULT}

    /**
     * Bottom-row control slots; betAt maps every slot from 0 to 48 to a bet square, so the
     * controls start right after them.
     */
    private static final int SLOT_STAKE = 49;
    private static final int SLOT_CLEAR = 50;
    private static final int SLOT_INFO = 51;
    private static final int SLOT_HISTORY = 52;
    private static final int SLOT_CLOSE = 53;
    /**
     * The marquee covers slots 18 to 26, so its middle item sits at 22, directly between the
     * arrows that renderSpin places at 13 and 31.
     */
    private static final int TICKER_START = 18; // nine slots, row 3

    private final RouletteTable table;
    /**
     * Held as a UUID rather than a Player; renderBet looks the player up again each time and copes
     * with getting null back.
     */
    private final UUID owner;

    /**
     * Index into the configured stake list; onClick advances it and wraps it by modulo, and
     * stake() clamps it again before use.
     */
    private int stakeIndex = 0;
    /**
     * Starts as null so the first sync always draws a full page.
     */
    private Page page = null;

    RouletteView(CasinoPlugin plugin, RouletteTable table, Player owner) {
        super(plugin);
        this.table = table;
        this.owner = owner.getUniqueId();
        create(54, "&c&lRoulette");
    }

    UUID owner() {
        return owner;
    }

    /** Redraw the current page from scratch. */
    void forceSync() {
        // Clearing page makes sync skip the spin shortcut below, so even a spinning table gets a
        // complete repaint.
        page = null;
        sync();
    }

    /** Show whatever page the shared table is currently on. */
    void sync() {
        // The betting layout is shown for both IDLE and BETTING, so the grid is already visible
        // before a round is running.
        Page wanted = switch (table.state()) {
            case IDLE, BETTING -> Page.BET;
            case SPINNING -> Page.SPIN;
            case RESULT -> Page.RESULT;
        };
        // While the wheel spins, only the marquee moves - everything else stays put.
        if (wanted == Page.SPIN && page == Page.SPIN) {
            updateTicker();
            return;
        }
        page = wanted;
        switch (wanted) {
            case BET -> renderBet();
            case SPIN -> renderSpin();
            case RESULT -> renderResult();
        }
    }

    /** What a layout slot means as a bet, or null when it is decoration. */
    private static RouletteTable.Bet betAt(int slot) {
        // Slots 0 to 35 become straight bets on 1 to 36, one higher than the slot: slot 0 is
        // number 1 and slot 35 is number 36.
        if (slot >= 0 && slot <= 35) {
            return new RouletteTable.Bet(RouletteTable.Kind.STRAIGHT, slot + 1);
        }
        return switch (slot) {
            // Zero sits just below the grid at slot 36, and the outside bets follow in 37 to 48.
            // DOZEN and COLUMN carry 1, 2 or 3 as their value; the others use 0.
            case 36 -> new RouletteTable.Bet(RouletteTable.Kind.STRAIGHT, 0);
            case 37 -> new RouletteTable.Bet(RouletteTable.Kind.RED, 0);
            case 38 -> new RouletteTable.Bet(RouletteTable.Kind.BLACK, 0);
            case 39 -> new RouletteTable.Bet(RouletteTable.Kind.ODD, 0);
            case 40 -> new RouletteTable.Bet(RouletteTable.Kind.EVEN, 0);
            case 41 -> new RouletteTable.Bet(RouletteTable.Kind.LOW, 0);
            case 42 -> new RouletteTable.Bet(RouletteTable.Kind.HIGH, 0);
            case 43 -> new RouletteTable.Bet(RouletteTable.Kind.DOZEN, 1);
            case 44 -> new RouletteTable.Bet(RouletteTable.Kind.DOZEN, 2);
            case 45 -> new RouletteTable.Bet(RouletteTable.Kind.DOZEN, 3);
            case 46 -> new RouletteTable.Bet(RouletteTable.Kind.COLUMN, 1);
            case 47 -> new RouletteTable.Bet(RouletteTable.Kind.COLUMN, 2);
            case 48 -> new RouletteTable.Bet(RouletteTable.Kind.COLUMN, 3);
            default -> null;
        };
    }

    private int stake() {
        // Clamping to the last entry keeps stakeIndex in range even if the list is shorter than
        // the index. The list always has at least one value because intList falls back to its
        // defaults.
        List<Integer> stakes = plugin.settings().rouletteStakes;
        return stakes.get(Math.min(stakeIndex, stakes.size() - 1));
    }

    // ---------------------------------------------------------------- betting page

    private void renderBet() {
        fill(Material.BLACK_STAINED_GLASS_PANE);

        // Walks the layout slots through betAt, so drawing and click handling share one
        // slot-to-bet mapping; the glass fill remains wherever betAt gives null.
        for (int slot = 0; slot <= 48; slot++) {
            RouletteTable.Bet bet = betAt(slot);
            if (bet != null) {
                inventory.setItem(slot, betItem(bet));
            }
        }

        int stake = stake();
        List<String> stakeLore = new ArrayList<>();
        stakeLore.add("&7Each click places this many emeralds.");
        stakeLore.add("&7");
        stakeLore.add("&eClick to change the chip size");
        // The stake is also passed as the stack amount, so the chip size can be read from the item
        // count as well as the name.
        inventory.setItem(SLOT_STAKE,
                item(Material.EMERALD, stake, "&a&lChip: &e" + stake + " emeralds", stakeLore));

        inventory.setItem(SLOT_CLEAR, item(Material.BARRIER, "&c&lTake back all my chips",
                "&7Only while bets are open."));

        Player player = Bukkit.getPlayer(owner);
        List<String> info = new ArrayList<>();
        info.add("&7On the table: &e" + table.totalOf(owner) + " &7emeralds");
        info.add("&7Limit per round: &e" + plugin.settings().rouletteMaxTotal);
        // Bukkit.getPlayer returns null when the owner is offline; the carried-emerald line is
        // then left out.
        if (player != null) {
            info.add("&7You carry: &a" + Wallet.count(player) + " &7emeralds");
        }
        info.add("&7");
        info.add(table.statusLine());
        inventory.setItem(SLOT_INFO, item(Material.BOOK, 1, "&6&lYour bets", info));

        List<String> hist = new ArrayList<>();
        if (table.history().isEmpty()) {
            hist.add("&7No spins yet");
        } else {
            StringBuilder line = new StringBuilder();
            // Joins past numbers in the table's order, each prefixed by its own colour code, with
            // a grey comma and space between entries.
            for (int n : table.history()) {
                if (line.length() > 0) {
                    line.append("&7, ");
                }
                line.append(RouletteTable.colorCode(n)).append(n);
            }
            hist.add(line.toString());
        }
        inventory.setItem(SLOT_HISTORY, item(Material.PAPER, 1, "&6&lRecent numbers", hist));

        inventory.setItem(SLOT_CLOSE, item(Material.OAK_DOOR, "&7Close window"));
    }

    private ItemStack betItem(RouletteTable.Bet bet) {
        int mine = table.betOn(owner, bet);
        List<String> lore = new ArrayList<>();
        Material material;
        String name;
        int amount = 1;

        switch (bet.kind()) {
            case STRAIGHT -> {
                int n = bet.value();
                material = n == 0 ? Material.LIME_CONCRETE
                        : RouletteTable.isRed(n) ? Material.RED_CONCRETE : Material.BLACK_CONCRETE;
                name = RouletteTable.colorCode(n) + "&l" + n;
                // The stack count mirrors the number, so 17 shows as 17 items, while zero still
                // needs a count of 1.
                amount = Math.max(1, n);
                lore.add("&7Straight up. Pays &a35 to 1");
            }
            case RED -> {
                material = Material.RED_WOOL;
                name = "&c&lRed";
                lore.add("&7Pays &a1 to 1");
            }
            case BLACK -> {
                material = Material.BLACK_WOOL;
                name = "&7&lBlack";
                lore.add("&7Pays &a1 to 1");
            }
            case ODD, EVEN, LOW, HIGH -> {
                material = Material.PAPER;
                name = "&e&l" + bet.label();
                lore.add("&7Pays &a1 to 1 &7(zero loses)");
            }
            case DOZEN -> {
                material = Material.BOOK;
                name = "&6&l" + bet.label();
                lore.add(bet.value() == 1 ? "&7Numbers 1 to 12"
                        : bet.value() == 2 ? "&7Numbers 13 to 24" : "&7Numbers 25 to 36");
                lore.add("&7Pays &a2 to 1");
            }
            case COLUMN -> {
                material = Material.WRITABLE_BOOK;
                name = "&6&l" + bet.label();
                // For value 1 this reads 1, 4, 7...; for value 3 it reads 3, 6, 9...
                lore.add("&7Every third number: " + bet.value() + ", "
                        + (bet.value() + 3) + ", " + (bet.value() + 6) + "...");
                lore.add("&7Pays &a2 to 1");
            }
            default -> {
                material = Material.PAPER;
                name = "&e&l" + bet.label();
            }
        }
        lore.add("&7");
        if (mine > 0) {
            lore.add("&aYour chips here: &e" + mine + " emeralds");
        } else {
            lore.add("&8No chips here yet");
        }
        lore.add("&eLeft-click &7add " + stake() + "   &eRight-click &7remove");

        ItemStack stack = item(material, amount, name, lore);
        // A glowing square marks each bet where this player already has chips.
        return mine > 0 ? glow(stack) : stack;
    }

    /** The item shown for a wheel number. */
    private ItemStack numberItem(int n) {
        List<String> lore = new ArrayList<>();
        lore.add("&7" + RouletteTable.describe(n));
        Material material = n == 0 ? Material.LIME_CONCRETE
                : RouletteTable.isRed(n) ? Material.RED_CONCRETE : Material.BLACK_CONCRETE;
        return item(material, Math.max(1, n), RouletteTable.colorCode(n) + "&l" + n, lore);
    }

    // ---------------------------------------------------------------- spin page

    private void renderSpin() {
        fill(Material.BLACK_STAINED_GLASS_PANE);
        inventory.setItem(4, item(Material.CLOCK, "&6&lNo more bets!", "&7The wheel is spinning..."));
        inventory.setItem(13, item(Material.HOPPER, "&e&l▼"));
        inventory.setItem(31, item(Material.HOPPER, "&e&l▲"));
        inventory.setItem(40, item(Material.EMERALD,
                "&aYour bets: &e" + table.totalOf(owner) + " emeralds"));
        inventory.setItem(SLOT_CLOSE, item(Material.OAK_DOOR, "&7Close window"));
        updateTicker();
    }

    /** Move the nine-slot marquee; the arrows point at the number in the middle. */
    private void updateTicker() {
        int index = table.spinIndex();
        for (int k = 0; k < 9; k++) {
            // floorMod wraps the window around the wheel order. With spinIndex 0, k=0 shows the
            // fourth-from-last wheel entry and k=4 shows WHEEL[0].
            int n = RouletteTable.WHEEL[Math.floorMod(index - 4 + k, RouletteTable.WHEEL.length)];
            ItemStack stack = numberItem(n);
            // Only the centre item glows, matching the number the arrows point at.
            inventory.setItem(TICKER_START + k, k == 4 ? glow(stack) : stack);
        }
    }

    // ---------------------------------------------------------------- result page

    private void renderResult() {
        fill(Material.BLACK_STAINED_GLASS_PANE);
        int n = table.winning();
        inventory.setItem(4, item(Material.NETHER_STAR,
                "&6&lThe ball landed on", "&7" + RouletteTable.describe(n)));
        inventory.setItem(13, item(Material.HOPPER, "&e&l▼"));
        inventory.setItem(22, glow(numberItem(n)));

        RouletteTable.Result r = table.resultFor(owner);
        ItemStack outcome;
        if (r != null) {
            // Net compares winnings with chips laid. For 20 staked, a payout of 30 gives +10 and a
            // payout of 20 gives 0. A payout of 10 gives -10, which counts as a partial win, and a
            // payout of 0 is a full loss.
            int net = r.payout() - r.staked();
            List<String> lore = new ArrayList<>();
            for (String line : r.lines()) {
                // Caps the lore at twelve result lines plus a trailing ellipsis, so a player with
                // many bets still gets a readable tooltip.
                if (lore.size() >= 12) {
                    lore.add("&7...");
                    break;
                }
                lore.add(line);
            }
            if (net > 0) {
                outcome = item(Material.EMERALD_BLOCK, 1, "&a&lYou won +" + net + " emeralds", lore);
            } else if (net == 0) {
                outcome = item(Material.IRON_BLOCK, 1, "&e&lYou got your stake back", lore);
            } else if (r.payout() > 0) {
                outcome = item(Material.GOLD_BLOCK, 1, "&6&lPartial win: " + r.payout() + " back", lore);
            } else {
                outcome = item(Material.REDSTONE_BLOCK, 1, "&c&lYou lost " + r.staked() + " emeralds", lore);
            }
        } else {
            outcome = item(Material.PAPER, "&7You did not bet this round");
        }
        inventory.setItem(40, outcome);

        inventory.setItem(49, item(Material.CLOCK, "&7The next round opens in a moment..."));
        inventory.setItem(SLOT_CLOSE, item(Material.OAK_DOOR, "&7Close window"));
    }

    // ---------------------------------------------------------------- clicks

    @Override
    void onClick(Player player, int slot, ClickType click) {
        if (slot == SLOT_CLOSE) {
            // Closing is handed to the scheduler so it runs as a separate task, not inside the
            // click handling. This check comes first, so the close button works on every page.
            Bukkit.getScheduler().runTask(plugin, player::closeInventory);
            return;
        }
        // The spin and result pages ignore every other click, so no bet changes once the wheel is
        // turning.
        if (page != Page.BET) {
            return;
        }
        Fx fx = plugin.fx();
        if (slot == SLOT_STAKE) {
            // Steps through the configured stakes and returns to the first after the last.
            stakeIndex = (stakeIndex + 1) % plugin.settings().rouletteStakes.size();
            fx.soundTo(player, "ui.button.click", 0.6f, 1.4f);
            // Only this view is repainted, because the chip size belongs to this player alone.
            renderBet();
            return;
        }
        if (slot == SLOT_CLEAR) {
            table.clear(player);
            return;
        }
        RouletteTable.Bet bet = betAt(slot);
        if (bet == null) {
            return;
        }
        // Right-click removes one chip of the current stake from the square, and any other click
        // places one. A non-null return is an error message for the player.
        String error = click.isRightClick()
                ? table.remove(player, bet, stake())
                : table.place(player, bet, stake());
        if (error != null) {
            fx.actionBar(player, error);
            fx.soundTo(player, "entity.villager.no", 0.7f, 1.0f);
        }
    }
}
