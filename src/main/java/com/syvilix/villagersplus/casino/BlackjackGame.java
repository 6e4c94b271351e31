/*
 * Runs one player's blackjack session at one table as a 54-slot menu that moves through BETTING,
 * DEALING, PLAYER, DEALER and RESULT. Clicks are routed by phase to startHand, hit, doubleDown or
 * startDealer. Dealing and dealer draws run as chained scheduler tasks kept in task, and each step
 * checks the phase first so a cancelled or outdated step does nothing. finish scores the hands
 * with outcome and credits the payout through the plugin's payouts, while settleQuietly, refund
 * and autoStand serve quitting, a vanished table and the idle watchdog. Most state changes end in
 * render, which redraws the menu from the current fields.
 */
package com.syvilix.villagersplus.casino;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

/**
 * One player at one blackjack table: the betting menu and the hand itself.
 */
final class BlackjackGame extends GameMenu {

    /** Where the hand is in its cycle. */
    enum Phase { BETTING, DEALING, PLAYER, DEALER, RESULT }

    /**
     * BUST is kept apart from LOSE so a player going over 21 is reported as such even when the
     * dealer would also have busted; both pay nothing.
     */
    enum Kind { BLACKJACK, WIN, PUSH, LOSE, BUST }

    /**
     * Cards come from draw with rank 1..13 and suit 0..3, and these numbers index the lookup
     * arrays below directly.
     */
    record Card(int rank, int suit) { // rank 1=Ace..13=King, suit 0..3

        /** Blackjack values: 2-10 face value, aces counted as 11 here and reduced in {@link #score}. */
        int value() {
            // Jack, Queen and King (ranks 11..13) are capped at 10 by Math.min; an ace starts at
            // 11 so score can subtract 10 per ace when needed.
            return rank == 1 ? 11 : Math.min(rank, 10);
        }

        boolean red() {
            // Suits 1 and 2 are the two red suits in SUITS; cardItem uses this to pick the label
            // colour.
            return suit == 1 || suit == 2;
        }

        String label() {
            // Index 0 of RANKS is an empty placeholder so a rank indexes the array directly, e.g.
            // Card(12, 1) gives "Q♥".
            return RANKS[rank] + SUITS[suit];
        }

        String fullName() {
            return RANK_NAMES[rank] + " of " + SUIT_NAMES[suit];
        }
    }

    /**
     * A loss credits 0 and a push returns staked; the net gain shown in resultFx and renderBanner
     * is payout minus staked.
     */
    record Outcome(Kind kind, int payout) { // payout is the total credited (stake back included)
    }

    private static final String[] RANKS = {"", "A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K"};
    private static final String[] RANK_NAMES = {"", "Ace", "Two", "Three", "Four", "Five", "Six", "Seven", "Eight",
            "Nine", "Ten", "Jack", "Queen", "King"};
    private static final String[] SUITS = {"♠", "♥", "♦", "♣"};
    private static final String[] SUIT_NAMES = {"Spades", "Hearts", "Diamonds", "Clubs"};

    /**
     * Each row start is a multiple of nine; placeCards fills at most nine slots from it.
     */
    private static final int DEALER_ROW = 0; // slots 0..8
    private static final int PLAYER_ROW = 27; // slots 27..35

    private static final int SLOT_DEALER_LABEL = 13;
    private static final int SLOT_BANNER = 22;
    private static final int SLOT_BET_INFO = 38;
    private static final int SLOT_PLAYER_LABEL = 40;
    private static final int SLOT_BALANCE = 42;
    /**
     * Chip i of the configured bet list sits at CHIPS_START + i, and clickBetting maps a slot back
     * by subtraction.
     */
    private static final int CHIPS_START = 19; // first betting chip
    private static final int BTN_LEFT = 47; // Hit / Deal again
    private static final int BTN_MID = 49;  // Stand / Change bet
    private static final int BTN_RIGHT = 51; // Double down / Leave table
    private static final int SLOT_CLOSE = 53;

    private final BlackjackManager manager;
    private final UUID id;
    private final Block chest; // the table this hand is dealt at
    private final String tableKey;
    private final List<Card> dealer = new ArrayList<>();
    private final List<Card> hand = new ArrayList<>();
    private Phase phase = Phase.BETTING;
    private int bet;      // the base bet, matched again on a double down
    private int staked;   // total at risk (bet + double if doubled) — what a loss costs
    private int lastBet;  // remembered for "deal again"
    private boolean doubled;
    /**
     * True from the start of a hand until the dealer plays or the hand finishes; while set, the
     * dealer's second card is drawn face down and the dealer label shows only the first card.
     */
    private boolean holeHidden;
    private Outcome result;
    /**
     * Set once leave succeeds; after that onClick ignores every click on this menu.
     */
    private boolean left;
    /**
     * Refreshed by touch on clicks and state steps; idleSeconds measures from here.
     */
    private long lastAction = System.currentTimeMillis();
    private BukkitTask task; // the pending deal/stand step, so it can be cancelled

    BlackjackGame(CasinoPlugin plugin, BlackjackManager manager, Player opener, Block chest) {
        super(plugin);
        this.manager = manager;
        this.id = opener.getUniqueId();
        this.chest = chest;
        this.tableKey = CasinoPlugin.key(chest);
        // Fifty-four slots give six rows of nine, and every slot constant above falls within
        // 0..53.
        create(54, "&2&lBlackjack");
        render();
    }

    UUID id() {
        return id;
    }

    String tableKey() {
        return tableKey;
    }

    Phase phase() {
        return phase;
    }

    /** A hand is being dealt or played out. */
    boolean inHand() {
        return phase == Phase.DEALING || phase == Phase.PLAYER || phase == Phase.DEALER;
    }

    /** Seconds since the player last touched the table — the watchdog acts on abandonment. */
    long idleSeconds() {
        // Whole seconds, rounded down by integer division: 1999 ms idle reads as 1.
        return (System.currentTimeMillis() - lastAction) / 1000;
    }

    private void touch() {
        lastAction = System.currentTimeMillis();
    }

    // ---------------------------------------------------------------------
    // Scoring
    // ---------------------------------------------------------------------

    /** {total, soft} — soft means an ace is still counted as 11. */
    static int[] score(List<Card> cards) {
        // Each ace is first counted as 11 and then demoted one at a time only while the total is
        // over 21. Example: Ace, Ace, Nine sums to 31 with two aces; one demotion gives 21 and
        // stops with one ace still at 11, so the result is {21, 1}, a soft 21.
        int total = 0;
        int aces = 0;
        for (Card c : cards) {
            total += c.value();
            if (c.rank() == 1) {
                aces++;
            }
        }
        while (total > 21 && aces > 0) {
            total -= 10; // demote an ace from 11 to 1
            aces--;
        }
        // The soft flag is 1 when at least one ace survived undemoted; a hand without aces is
        // always hard.
        return new int[]{total, aces > 0 ? 1 : 0};
    }

    static int total(List<Card> cards) {
        return score(cards)[0];
    }

    static boolean isBlackjack(List<Card> cards) {
        // Only a two-card 21 counts, so a 21 reached by hitting, e.g. 7, 7, 7, is not a blackjack.
        return cards.size() == 2 && total(cards) == 21;
    }

    private Card draw() {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        // Each card is drawn independently from all 52 rank and suit pairs with nothing removed,
        // so the same card can appear more than once.
        return new Card(1 + r.nextInt(13), r.nextInt(4));
    }

    private boolean dealerShouldHit() {
        int[] s = score(dealer);
        // The dealer draws below 17 and stands on 17 or more, except a soft 17 (e.g. Ace and Six
        // scoring {17, 1}), which draws only when the dealerHitsSoft17 setting is on.
        return s[0] < 17 || (s[0] == 17 && s[1] == 1 && plugin.settings().dealerHitsSoft17);
    }

    // ---------------------------------------------------------------------
    // Outcome & payouts
    // ---------------------------------------------------------------------

    private Outcome outcome() {
        // The checks below run in an order that sets precedence: a bust player loses first even if
        // the dealer busts too, two naturals push, a player natural beats any dealer hand, and a
        // dealer natural beats a player 21 made from three or more cards.
        int pt = total(hand);
        int dt = total(dealer);
        boolean pbj = isBlackjack(hand);
        boolean dbj = isBlackjack(dealer);

        if (pt > 21) {
            return new Outcome(Kind.BUST, 0);
        }
        if (pbj && dbj) {
            return new Outcome(Kind.PUSH, staked);
        }
        if (pbj) {
            // Example: staked 10 with a payout setting of 1.5 gives 10 + floor(15.0) = 25; any
            // fractional part of the bonus is dropped.
            return new Outcome(Kind.BLACKJACK, staked + (int) Math.floor(staked * plugin.settings().blackjackPayout));
        }
        if (dbj) {
            return new Outcome(Kind.LOSE, 0);
        }
        if (dt > 21 || pt > dt) {
            // Even money on the whole stake: after doubling a bet of 10, staked is 20 and 40 is
            // credited.
            return new Outcome(Kind.WIN, staked * 2);
        }
        if (pt == dt) {
            return new Outcome(Kind.PUSH, staked);
        }
        return new Outcome(Kind.LOSE, 0);
    }

    // ---------------------------------------------------------------------
    // State machine
    // ---------------------------------------------------------------------

    private void startHand(Player player, int amount) {
        Fx fx = plugin.fx();
        // The stake is taken up front; if the player cannot pay, nothing else changes and the
        // phase stays where it was.
        if (!Wallet.take(player, amount)) {
            fx.actionBar(player, "&cYou need &e" + amount + " emeralds &cfor that bet.");
            fx.soundTo(player, "entity.villager.no", 0.8f, 1f);
            return;
        }
        // All per-hand state is reset here because startHand is also reached from the result
        // screen through Deal again.
        bet = amount;
        lastBet = amount;
        staked = amount;
        doubled = false;
        result = null;
        dealer.clear();
        hand.clear();
        holeHidden = true;
        // The phase must be DEALING before the first step is queued, since dealStep returns early
        // in any other phase.
        phase = Phase.DEALING;
        touch();

        fx.chip(player.getLocation());
        render();
        // deal in a little footwork: player, dealer, player, dealer
        task = Bukkit.getScheduler().runTaskLater(plugin, () -> dealStep(0), 8L);
    }

    /**
     * Deals one opening card per call: even steps go to the player and odd steps to the dealer, so
     * i = 0..3 gives player, dealer, player, dealer, and step 3 schedules afterDeal instead. Each
     * step stores its successor in task, so cancelTask can stop the sequence anywhere.
     */
    private void dealStep(int i) {
        if (phase != Phase.DEALING) {
            return;
        }
        Card card = draw();
        if (i % 2 == 0) {
            hand.add(card);
        } else {
            dealer.add(card);
        }
        cardFx();
        render();
        if (i < 3) {
            task = Bukkit.getScheduler().runTaskLater(plugin, () -> dealStep(i + 1), 7L);
        } else {
            task = Bukkit.getScheduler().runTaskLater(plugin, this::afterDeal, 10L);
        }
    }

    private void afterDeal() {
        if (phase != Phase.DEALING) {
            return;
        }
        // Either natural ends the hand at once with no player decision and no dealer draws; finish
        // then reveals the hole card.
        if (isBlackjack(hand) || isBlackjack(dealer)) {
            finish();
            return;
        }
        phase = Phase.PLAYER;
        touch();
        render();
        // The player may have gone offline during the deal, so the sound plays only when a player
        // is found.
        Player player = Bukkit.getPlayer(id);
        if (player != null) {
            plugin.fx().soundTo(player, "block.note_block.chime", 0.8f, 1.2f);
        }
    }

    private void hit() {
        if (phase != Phase.PLAYER) {
            return;
        }
        hand.add(draw());
        cardFx();
        touch();
        // Going over 21 ends the hand at once with the dealer drawing nothing more; exactly 21
        // leaves no choice and hands over to the dealer.
        int t = total(hand);
        if (t > 21) {
            finish();
        } else if (t == 21) {
            startDealer(); // nothing left to decide
        } else {
            render();
        }
    }

    /** Double the bet (only allowed on the opening two cards), take exactly one more card, stand. */
    private void doubleDown(Player player) {
        // Allowed only in PLAYER phase, on the first two cards, once per hand; renderTable greys
        // the button under the same hand-size and doubled conditions.
        if (phase != Phase.PLAYER || hand.size() != 2 || doubled) {
            return;
        }
        // The extra payment equals the base bet, so staked goes from bet to twice bet, e.g. 10
        // becomes 20.
        if (!Wallet.take(player, bet)) {
            plugin.fx().actionBar(player, "&cYou need &e" + bet + " more emeralds &cto double down.");
            plugin.fx().soundTo(player, "entity.villager.no", 0.8f, 1f);
            return;
        }
        staked += bet;
        doubled = true;
        hand.add(draw());
        cardFx();
        plugin.fx().chip(player.getLocation());
        touch();
        // Exactly one card is drawn, after which the player either busts or stands automatically.
        if (total(hand) > 21) {
            finish();
        } else {
            startDealer();
        }
    }

    private void startDealer() {
        // Reached by Stand, by an automatic stand on 21 or after a double down, and by autoStand;
        // the hole card is turned over before the first dealer draw is scheduled.
        phase = Phase.DEALER;
        holeHidden = false;
        touch();
        render();
        Villager dealer = plugin.dealers().findDealer(chest);
        if (dealer != null) {
            plugin.fx().sound(dealer.getLocation(), "block.note_block.hat", 0.8f, 0.8f);
        }
        task = Bukkit.getScheduler().runTaskLater(plugin, this::dealerStep, 14L);
    }

    /**
     * Draws one card every 14 ticks until dealerShouldHit is false, then finishes; the phase check
     * drops a step that arrives after the hand was settled or refunded.
     */
    private void dealerStep() {
        if (phase != Phase.DEALER) {
            return;
        }
        if (dealerShouldHit()) {
            dealer.add(draw());
            cardFx();
            render();
            task = Bukkit.getScheduler().runTaskLater(plugin, this::dealerStep, 14L);
        } else {
            finish();
        }
    }

    private void finish() {
        // Cancelling first keeps any queued deal or dealer step from running after the result is
        // fixed.
        cancelTask();
        holeHidden = false;
        // result is stored before render so renderBanner has it to show.
        result = outcome();
        phase = Phase.RESULT;
        touch();
        // The credit includes the returned stake; on a loss or bust it is 0.
        plugin.payouts().pay(id, result.payout());
        resultFx(result);
        render();
    }

    private void resultFx(Outcome o) {
        Fx fx = plugin.fx();
        Player player = Bukkit.getPlayer(id);
        Villager dealerNpc = plugin.dealers().findDealer(chest);
        // Effects play 1.2 blocks above the dealer villager when one is found for this table,
        // otherwise at the point Fx.center gives for the table block.
        Location at = dealerNpc != null ? dealerNpc.getLocation().add(0, 1.2, 0) : Fx.center(chest, 1.5);
        // Net gain over the stake, e.g. a WIN on 10 pays 20 so net is 10; only BLACKJACK and WIN
        // display it.
        int net = o.payout() - staked;

        switch (o.kind()) {
            case BLACKJACK -> {
                fx.celebrate(at, Fx.Tier.BIG);
                fx.dealerNo(at);
                if (player != null) {
                    fx.title(player, "&b&lBLACKJACK!", "&e+" + net + " emeralds");
                    plugin.tell(player, "&bBlackjack! &7You won &e" + o.payout() + " emeralds&7.");
                }
            }
            case WIN -> {
                fx.celebrate(at, doubled ? Fx.Tier.BIG : Fx.Tier.SMALL);
                fx.dealerNo(at);
                if (player != null) {
                    fx.actionBar(player, "&aYou win! &e+" + net + " emeralds");
                    plugin.tell(player, "&aYou beat the dealer " + total(hand) + " to "
                            + (total(dealer) > 21 ? "bust" : String.valueOf(total(dealer))) + ". &7Won &e" + net
                            + " emeralds&7.");
                }
            }
            case PUSH -> {
                fx.celebrate(at, Fx.Tier.PUSH);
                if (player != null) {
                    fx.actionBar(player, "&ePush. Your stake is returned.");
                }
            }
            case LOSE, BUST -> {
                fx.lose(at);
                fx.dealerYes(at);
                if (player != null) {
                    fx.actionBar(player, o.kind() == Kind.BUST
                            ? "&cBust! &7(-" + staked + ")"
                            : "&cDealer wins. &7(-" + staked + ")");
                }
            }
            default -> {
            }
        }
        if (dealerNpc != null) {
            dealerNpc.swingMainHand(); // the cashier settling up
        }
    }

    // ---------------------------------------------------------------------
    // Close / settlement
    // ---------------------------------------------------------------------

    /**
     * Settles the hand at once, without effects; for an offline player the payout is deferred.
     */
    void settleQuietly(boolean offline) {
        // Unlike finish, nothing is rescheduled, rendered or shown; the rest of the hand is
        // resolved synchronously in this call.
        cancelTask();
        // A hand caught mid-deal may hold 0 to 3 cards; topping up to two each lets outcome judge
        // complete opening hands.
        if (phase == Phase.DEALING) {
            // top the hands up to two cards each
            while (hand.size() < 2) {
                hand.add(draw());
            }
            while (dealer.size() < 2) {
                dealer.add(draw());
            }
        }
        holeHidden = false;
        // a live hand is played out by the dealer's rules
        if (total(hand) <= 21 && !isBlackjack(hand) && !isBlackjack(dealer)) {
            // The dealer draws only when the player has not busted and neither side has a natural,
            // the same cases in which a played-out hand reaches dealerStep.
            while (dealerShouldHit()) {
                dealer.add(draw());
            }
        }
        result = outcome();
        phase = Phase.RESULT;
        // An offline player's credit goes to defer instead of pay; BlackjackManager.onQuit passes
        // true.
        if (offline) {
            plugin.payouts().defer(id, result.payout());
        } else {
            plugin.payouts().pay(id, result.payout());
        }
    }

    /** The table itself disappeared: return the live bet, no judgement. */
    void refund() {
        // Only a hand still in DEALING, PLAYER or DEALER gets its stake back; a hand in RESULT was
        // already paid by finish. Setting RESULT afterwards makes a second refund call pay
        // nothing.
        cancelTask();
        if (inHand()) {
            plugin.payouts().pay(id, staked);
            Player player = Bukkit.getPlayer(id);
            if (player != null) {
                plugin.tell(player, "&eThe blackjack table closed. Your bet of &6" + staked + " emeralds &ewas refunded.");
            }
            phase = Phase.RESULT;
        }
        Player player = Bukkit.getPlayer(id);
        if (player != null && isOpenFor(player)) {
            player.closeInventory();
        }
    }

    /** The watchdog: a player who walks away mid-hand lets the dealer stand for them. */
    void autoStand() {
        // Only a hand waiting on the player's decision is stood; the manager's watchdog calls this
        // after its player timeout.
        if (phase != Phase.PLAYER) {
            return;
        }
        Player player = Bukkit.getPlayer(id);
        if (player != null) {
            plugin.tell(player, "&7You took too long, so the dealer stands for you.");
        }
        startDealer();
    }

    private void cancelTask() {
        // Nulling the field makes repeated calls harmless.
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    private void cardFx() {
        // Same placement rule as resultFx: at the dealer villager when found, otherwise at the
        // Fx.center point of the table block.
        Villager dealer = plugin.dealers().findDealer(chest);
        if (dealer != null) {
            dealer.swingMainHand();
            plugin.fx().cardDeal(dealer.getLocation());
        } else {
            plugin.fx().cardDeal(Fx.center(chest, 1.0));
        }
    }

    // ---------------------------------------------------------------------
    // Rendering
    // ---------------------------------------------------------------------

    void render() {
        // The pane fill is laid first and every item below is set over it.
        fill(Material.GREEN_STAINED_GLASS_PANE);
        Player player = Bukkit.getPlayer(id);

        if (phase == Phase.BETTING) {
            renderBetting(player);
        } else {
            renderTable(player);
        }
        // The close button is drawn in every phase, and onClick handles SLOT_CLOSE before looking
        // at the phase.
        inventory.setItem(SLOT_CLOSE, item(Material.OAK_DOOR, "&7Close window",
                inHand() ? "&7Your hand stays in play." : "&7You can come back any time."));
    }

    private void renderBetting(Player player) {
        List<Integer> bets = plugin.settings().blackjackBets;
        // With the player offline the balance reads 0 and every chip shows as unaffordable; this
        // is display only, the real check is Wallet.take in startHand.
        int have = player != null ? Wallet.count(player) : 0;

        inventory.setItem(SLOT_DEALER_LABEL, item(Material.GOLD_INGOT, "&6&lPlace your bet",
                "&7Pick a chip to deal a hand.", "&7Beat the dealer without going over 21."));

        for (int i = 0; i < bets.size(); i++) {
            int b = bets.get(i);
            boolean affordable = have >= b;
            List<String> lore = List.of(
                    "&7Click to deal",
                    affordable ? "&aYou can afford this" : "&cNot enough emeralds");
            inventory.setItem(CHIPS_START + i, item(Material.EMERALD, b, "&a&lBet &e&l" + b, lore));
        }

        inventory.setItem(SLOT_BALANCE, item(Material.PAPER, "&7You carry: &a" + have + " emeralds"));
        inventory.setItem(BTN_MID, item(Material.RED_CONCRETE, "&c&lLeave table"));
    }

    private void renderTable(Player player) {
        // felt layout
        placeCards(dealer, DEALER_ROW, holeHidden);
        placeCards(hand, PLAYER_ROW, false);

        // dealer tag
        List<String> dealerLore = new ArrayList<>();
        String dealerText;
        if (holeHidden) {
            // While hidden only the first card's value is shown, with an ace as 11, e.g. "Dealer -
            // 11 + ?".
            dealerText = "&6&lDealer &7- &f" + (dealer.isEmpty() ? "-" : dealer.get(0).value() + " + ?");
            dealerLore.add("&7One card is face down.");
        } else {
            int dt = total(dealer);
            dealerText = "&6&lDealer &7- &f" + dt;
            if (isBlackjack(dealer)) {
                dealerLore.add("&eBlackjack!");
            } else if (dt > 21) {
                dealerLore.add("&cBust!");
            }
        }
        inventory.setItem(SLOT_DEALER_LABEL, item(Material.NAME_TAG, 1, dealerText, dealerLore));

        // player tag
        int[] ps = score(hand);
        List<String> playerLore = new ArrayList<>();
        if (isBlackjack(hand)) {
            playerLore.add("&bBlackjack!");
        } else if (ps[0] > 21) {
            playerLore.add("&cBust!");
        } else if (ps[1] == 1) {
            playerLore.add("&7Soft hand (an ace counts as 11)");
        }
        inventory.setItem(SLOT_PLAYER_LABEL, item(Material.NAME_TAG, 1,
                "&b&lYou &7- &f" + (hand.isEmpty() ? "-" : String.valueOf(ps[0])), playerLore));

        // bet marker
        inventory.setItem(SLOT_BET_INFO, item(Material.EMERALD, Math.max(1, Math.min(64, staked)),
                "&aBet: &e" + staked + " emeralds", doubled ? List.of("&7Doubled down") : List.of()));

        // balance
        int have = player != null ? Wallet.count(player) : 0;
        inventory.setItem(SLOT_BALANCE, item(Material.PAPER, "&7You carry: &a" + have + " emeralds"));

        switch (phase) {
            case DEALING -> inventory.setItem(SLOT_BANNER, item(Material.CLOCK, "&7Dealing..."));
            case PLAYER -> {
                inventory.setItem(SLOT_BANNER, item(Material.LIME_DYE, "&a&lYour move", "&7Hit, Stand or Double down."));
                inventory.setItem(BTN_LEFT, item(Material.LIME_CONCRETE, "&a&lHIT", "&7Take another card."));
                inventory.setItem(BTN_MID, item(Material.RED_CONCRETE, "&c&lSTAND", "&7Keep your hand."));
                // Matches doubleDown's hand-size and doubled checks plus a balance check against
                // bet, so the button turns grey once the player carries fewer emeralds than the
                // base bet.
                boolean canDouble = hand.size() == 2 && !doubled && player != null
                        && Wallet.count(player) >= bet;
                if (canDouble) {
                    inventory.setItem(BTN_RIGHT, item(Material.YELLOW_CONCRETE, "&6&lDOUBLE DOWN",
                            "&7Double your bet and take", "&7exactly one more card."));
                } else {
                    inventory.setItem(BTN_RIGHT, item(Material.GRAY_CONCRETE, "&8Double down",
                            "&8Only on your first two cards,", "&8and with enough emeralds."));
                }
            }
            case DEALER -> inventory.setItem(SLOT_BANNER, item(Material.CLOCK, "&6Dealer plays..."));
            case RESULT -> {
                renderBanner();
                inventory.setItem(BTN_LEFT, item(Material.LIME_CONCRETE, "&a&lDeal again",
                        "&7Same bet: &e" + lastBet + " emeralds"));
                inventory.setItem(BTN_MID, item(Material.YELLOW_CONCRETE, "&e&lChange bet"));
                inventory.setItem(BTN_RIGHT, item(Material.RED_CONCRETE, "&c&lLeave table"));
            }
            default -> {
            }
        }
    }

    private void renderBanner() {
        if (result == null) {
            return;
        }
        int net = result.payout() - staked;
        // The switch names every Kind, so banner is always set.
        ItemStack banner = switch (result.kind()) {
            case BLACKJACK -> item(Material.DIAMOND_BLOCK, "&b&lBLACKJACK!",
                    "&7Paid &e" + result.payout() + " &7emeralds", "&a+" + net);
            case WIN -> item(Material.EMERALD_BLOCK, "&a&lYou win!",
                    "&7Paid &e" + result.payout() + " &7emeralds", "&a+" + net);
            case PUSH -> item(Material.IRON_BLOCK, "&e&lPush", "&7Your stake is returned.");
            case LOSE -> item(Material.COAL_BLOCK, "&c&lDealer wins",
                    "&7You lose &e" + staked + " &7emeralds");
            case BUST -> item(Material.REDSTONE_BLOCK, "&c&lBust!",
                    "&7You lose &e" + staked + " &7emeralds");
        };
        inventory.setItem(SLOT_BANNER, banner);
    }

    private void placeCards(List<Card> cards, int rowStart, boolean hideSecond) {
        // At most nine cards fit in a row; with more than nine, slot 8 becomes a counter for the
        // rest, e.g. 11 cards show eight cards and "+3 more cards".
        int shown = Math.min(cards.size(), 9);
        for (int i = 0; i < shown; i++) {
            if (cards.size() > 9 && i == 8) {
                int more = cards.size() - 8;
                inventory.setItem(rowStart + 8, item(Material.PAPER, Math.min(64, more),
                        "&7+" + more + " more cards", List.of()));
                break;
            }
            // Only index 1, the dealer's second card, is swapped for the face-down item while
            // hideSecond is set.
            inventory.setItem(rowStart + i, hideSecond && i == 1 ? hiddenCard() : cardItem(cards.get(i)));
        }
    }

    private ItemStack cardItem(Card card) {
        String color = card.red() ? "&c" : "&f";
        // Stack size shows the card's blackjack value, 10 for face cards, and 1 for an ace instead
        // of its 11.
        int amount = card.rank() == 1 ? 1 : card.value();
        return item(Material.PAPER, amount, color + "&l" + card.label(), List.of("&7" + card.fullName()));
    }

    private ItemStack hiddenCard() {
        return item(Material.PAPER, 1, "&8&l?", List.of("&7The dealer's face-down card"));
    }

    // ---------------------------------------------------------------------
    // Input
    // ---------------------------------------------------------------------

    @Override
    void onClick(Player player, int slot, ClickType click) {
        if (left) {
            return;
        }
        // Any click, even one that is then ignored, resets the idle clock, so the watchdog only
        // acts on a player who stops clicking.
        touch();
        if (slot == SLOT_CLOSE) {
            // The close runs on the next tick through the scheduler rather than inside the click
            // handling.
            Bukkit.getScheduler().runTask(plugin, () -> player.closeInventory());
            return;
        }
        // DEALING and DEALER take no input; clicks then only refresh the idle clock.
        switch (phase) {
            case BETTING -> clickBetting(player, slot);
            case PLAYER -> clickPlaying(player, slot);
            case RESULT -> clickResult(player, slot);
            default -> {
            }
        }
    }

    private void clickBetting(Player player, int slot) {
        List<Integer> bets = plugin.settings().blackjackBets;
        // Slot to chip index: with CHIPS_START 19, slot 21 is the third configured bet, index 2;
        // slots below 19 give a negative index and fall through.
        int index = slot - CHIPS_START;
        if (index >= 0 && index < bets.size()) {
            startHand(player, bets.get(index));
        } else if (slot == BTN_MID) {
            leave(player);
        }
    }

    private void clickPlaying(Player player, int slot) {
        if (slot == BTN_LEFT) {
            plugin.fx().soundTo(player, "ui.button.click", 0.6f, 1.3f);
            hit();
        } else if (slot == BTN_MID) {
            plugin.fx().soundTo(player, "ui.button.click", 0.6f, 0.9f);
            startDealer();
        } else if (slot == BTN_RIGHT) {
            doubleDown(player);
        }
    }

    private void clickResult(Player player, int slot) {
        if (slot == BTN_LEFT) {
            // lastBet was set when the finished hand started, so this repeats it; startHand still
            // checks the balance.
            if (lastBet > 0) {
                startHand(player, lastBet);
            }
        } else if (slot == BTN_MID) {
            // Change bet clears the finished hand and returns to the chip menu, keeping lastBet.
            dealer.clear();
            hand.clear();
            staked = 0;
            result = null;
            phase = Phase.BETTING;
            render();
        } else if (slot == BTN_RIGHT) {
            leave(player);
        }
    }

    private void leave(Player player) {
        // Leaving mid-hand is refused without a message; the Leave table button is only drawn in
        // BETTING and RESULT.
        if (inHand()) {
            return; // the hand has to be played out first
        }
        // left is set before the session is dropped so further clicks on the still-open menu are
        // ignored.
        left = true;
        manager.drop(id);
        Bukkit.getScheduler().runTask(plugin, () -> player.closeInventory());
    }
}
