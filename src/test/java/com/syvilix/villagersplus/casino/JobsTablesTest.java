/*
 * Plays the casino table through players: placing it, opening the dealer menu, roulette,
 * blackjack, breaking the table and quitting mid-game. Expected emeralds are worked out from what
 * the menus show, through the helpers of TablesTest. The third argument of join is the starting
 * emeralds. Ticks advance game timers at 20 per second.
 */
package com.syvilix.villagersplus.casino;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.junit.jupiter.api.Test;

/** One test per casino table job (6, 7, 8, 9, 11, 12), played by players on the stand-in. */
class JobsTablesTest extends TablesTest {

    /**
     * The red pockets of the standard roulette wheel, used to tell whether a red bet won.
     */
    static final Set<Integer> RED = Set.of(1, 3, 5, 7, 9, 12, 14, 16, 18, 19, 21, 23, 25, 27, 30, 32, 34, 36);

    // Job 6
    @Test
    void placedTableGetsAStillInvulnerableDealerBehindIt() {
        Player anna = join("Anna", true, 0);
        // placeCasinoItem returns true once the table is placed.
        assertTrue(placeCasinoItem("Anna", "casino_table", X, Z));
        Villager dealer = dealer();
        assertEquals("Casino Dealer", ChatColor.stripColor(dealer.getCustomName()));
        // The dealer cannot be hurt and has no AI, so it stays where it spawned.
        assertTrue(dealer.isInvulnerable() && !dealer.hasAI());
        // Locations are compared by toString, which covers the world, coordinates, yaw and pitch
        // together.
        assertEquals(new Location(server.world(), 0.5, 64, 1.5, 180, 0).toString(), dealer.getLocation().toString());
        assertTrue(saw(anna, "Casino Table ready!"));
        // Placing uses up the single table held in the main hand.
        assertNull(anna.getInventory().getItemInMainHand());
        // The chest is tagged as a table: a right-click opens the dealer menu, not the chest.
        server.use("Anna", X, Y, Z);
        // The first line of show is the open inventory's title.
        assertEquals("Casino Dealer", server.show("Anna").get(0));
    }

    // Job 7
    @Test
    void tableAndDealerOpenTheDealerMenuAndTheDealerTurnsToThePlayer() {
        Player anna = tableOwner("Anna", 0);
        Villager dealer = dealer();
        // The player moves east of the table before using it.
        anna.teleport(new Location(server.world(), 3.5, 64, 1.5));
        server.use("Anna", X, Y, Z);
        // After the title, each entry reads "slot: count x name | lore lines".
        assertEquals(List.of("Casino Dealer",
                "11: 1 x Roulette | A shared wheel. Everyone at the table, bets on the same spin., , Open for bets, , Click to play",
                "13: 1 x Welcome! | All bets are paid in emeralds., Winnings go straight to your inventory.",
                "15: 1 x Blackjack | You against the dealer. Get closer to, 21 than the dealer without going over., "
                        + "Natural blackjack pays 3 to 2., , Bets from 1 to 50, , Click to play",
                "22: 1 x Close"), server.show("Anna"));
        // A yaw of -90 faces east, so the dealer turned toward the player when the menu opened.
        assertEquals(-90, dealer.getLocation().getYaw(), 0.01);   // facing east, toward Anna
        // Nothing is taken out of a menu, by a click or a drag.
        server.click("Anna", 13, false);
        // After the click the item is still in its slot, and nothing has moved to the player's
        // inventory.
        assertEquals("1 x Welcome! | All bets are paid in emeralds., Winnings go straight to your inventory.", slot(anna, 13));
        assertTrue(server.slots(anna.getInventory()).isEmpty());
        // A drag over the menu is cancelled too.
        assertTrue(server.call(new InventoryDragEvent(anna.getOpenInventory())).isCancelled());
        // The Close button shuts the menu within one tick.
        server.click("Anna", 22, false);
        server.tick(1);
        assertEquals("(no inventory open)", server.show("Anna").get(0));
        // Right-clicking the dealer opens the same menu as the table.
        server.useEntity("Anna", dealer.getEntityId());
        assertEquals("Casino Dealer", server.show("Anna").get(0));
    }

    // Job 8
    @Test
    void rouletteSpinsAndPaysTheColourBetsOnTheNumberShown() {
        Player anna = tableOwner("Anna", 10);
        openGame("Anna", 11);
        // Chips of 2 are on red and on black at once.
        server.doubleClick("Anna", 37);   // a double-click places two chips: 2 on red
        server.doubleClick("Anna", 38);   // 2 on black
        // 10 - 4 = 6.
        assertEquals(6, emeralds(anna));
        assertTrue(server.show("Anna").contains("boss bar: Roulette - betting closes in 25s"));
        // 700 ticks is 35 seconds: 25 of betting, then the spin.
        server.tick(700);   // 25 s of betting, then the spin
        Matcher lands = Pattern.compile("The ball lands on (\\d+)").matcher(String.join("\n", anna.seen()));
        assertTrue(lands.find());
        int number = Integer.parseInt(lands.group(1));
        // Any number but 0 wins one colour, paying 2 on a chip of 2, which returns 4. On 0 both
        // bets lose and 6 remain.
        assertEquals(6 + (number == 0 ? 0 : 4), emeralds(anna));
        // The result page shows the label in slot 4 and the number in slot 22.
        assertEquals("The ball landed on", name(anna, 4));
        assertEquals(String.valueOf(number), name(anna, 22));
        server.tick(100);   // back to the betting page
        // Once back on the betting page, slot 52 lists the last number.
        assertEquals("1 x Recent numbers | " + number, slot(anna, 52));
    }

    // Job 9
    @Test
    void blackjackPaysEachHandByTheCardsOnTheFelt() {
        Player anna = tableOwner("Anna", 10);
        openGame("Anna", 15);
        int expected = 10;
        for (int hand = 0; hand < 8; hand++) {
            // The first hand is bet with the 1-emerald chip in slot 19, and each later one with
            // Deal again in slot 47, which reuses the bet.
            server.click("Anna", hand == 0 ? 19 : 47, false);   // a 1 emerald chip, then Deal again
            assertEquals(--expected, emeralds(anna));
            // Dealing the cards takes place within 40 ticks.
            server.tick(40);
            // A STAND button in slot 49 means the player still has a turn, so no blackjack ended
            // the hand at the deal.
            boolean played = name(anna, 49).equals("STAND");   // no blackjack was dealt
            if (played) {
                // While the player acts, the dealer's second card is face down.
                assertEquals("?", name(anna, 1));   // the hole card is face down
                server.click("Anna", 49, false);
            }
            server.tick(200);
            List<Integer> dealer = shownCards(anna, 0);
            // The check is only made on hands the player played, where the dealer must reach 17 or
            // more.
            assertTrue(!played || total(dealer) >= 17, "the dealer draws to 17");
            // payout gives what a 1-emerald hand returns for the player's cards in row 27 against
            // the dealer's in row 0.
            expected += payout(shownCards(anna, 27), dealer, 1);
            assertEquals(expected, emeralds(anna));
            assertEquals("Deal again", name(anna, 47));
        }
    }

    // Job 11
    @Test
    void brokenTableRefundsItsBetsSendsTheDealerOffAndDropsTheTableItem() {
        Player anna = tableOwner("Anna", 10);
        openGame("Anna", 11);
        // A 1-emerald chip goes on red before the table is broken.
        server.click("Anna", 37, false);
        assertEquals(9, emeralds(anna));
        // breakBlock returns true when the block is broken.
        assertTrue(server.breakBlock("Anna", X, Y, Z));
        assertEquals(10, emeralds(anna));
        assertTrue(saw(anna, "Your bets of 1 emeralds were refunded."));
        // The dealer is gone along with the table.
        assertNull(dealer());
        // The table drops as the casino item, not as a plain chest.
        assertEquals(List.of("1 x Casino Table | Place it down and a dealer steps up., "
                + "Right-click the dealer to play, Roulette or Blackjack."), droppedItems());
    }

    // Job 12
    @Test
    void quittingPlayerIsSettledByTheRulesAndPaidOnReturn() throws Exception {
        Player anna = tableOwner("Anna", 20);
        int expected = 20;
        // Each round repeats the quit and rejoin, so every round starts from a fresh join.
        for (int round = 0; round < 6; round++) {
            openGame("Anna", 11);
            server.click("Anna", 37, false);   // 1 on red
            BlackjackGame game = openGame("Anna", 15);
            // The blackjack menu starts at the bet page, so nothing from the last round is left in
            // it.
            assertEquals("Place your bet", name(anna, 13));   // no hand is left over from the last round
            // The quit comes 20 ticks into dealing, while this hand is still being dealt.
            server.click("Anna", 19, false);   // a 1 emerald hand, still being dealt
            server.tick(20);
            server.quit("Anna");
            server.tick(800);   // the roulette round plays out without her
            // The settled hands are read from the game's private fields.
            List<Integer> hand = values(field(game, "hand")), dealer = values(field(game, "dealer"));
            assertTrue(total(dealer) >= 17 || total(hand) == 21, "the dealer plays to 17");
            // peek gives the roulette round at the table, whose winning number settles the red
            // bet.
            int number = plugin.roulette().peek(block(X, Y, Z)).winning();
            // Both 1-emerald stakes leave the running total. The blackjack payout and a 2-emerald
            // return on red come back.
            expected += payout(hand, dealer, 1) + (RED.contains(number) ? 2 : 0) - 2;
            // On rejoin the total must already include winnings settled while the player was away.
            join("Anna", true, 0);
            assertEquals(expected, emeralds(anna));
        }
    }

    /**
     * Maps a list of cards to their values, in order, for total and payout.
     */
    static List<Integer> values(Object cards) {
        return ((List<?>) cards).stream().map(card -> ((BlackjackGame.Card) card).value()).toList();
    }
}
