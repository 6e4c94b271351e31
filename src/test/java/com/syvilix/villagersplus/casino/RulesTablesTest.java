package com.syvilix.villagersplus.casino;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.FireworkEffect;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import com.syvilix.villagersplus.casino.RouletteTable.Bet;
import com.syvilix.villagersplus.casino.RouletteTable.Kind;

/** The rules, branches and error paths the casino table jobs rest on. */
class RulesTablesTest extends TablesTest {

    // ---------------------------------------------------------------- blackjack

    /** Cards by rank, "A 5 K" for an ace, a five and a king. */
    static List<BlackjackGame.Card> cards(String ranks) {
        List<BlackjackGame.Card> cards = new ArrayList<>();
        for (String rank : ranks.split(" ")) {
            // Ranks are split on single spaces, so "A 5 K" gives 1, 5 and 13, and every card gets
            // 0 as its second argument; a double space or an unknown letter makes Integer.parseInt
            // throw NumberFormatException.
            cards.add(new BlackjackGame.Card("A".equals(rank) ? 1 : "J".equals(rank) ? 11 : "Q".equals(rank) ? 12
                    : "K".equals(rank) ? 13 : Integer.parseInt(rank), 0));
        }
        return cards;
    }

    /** Lays the cards on a game's felt with the stake at risk. */
    @SuppressWarnings("unchecked")
    static void deal(BlackjackGame game, String hand, String dealer, int staked) throws ReflectiveOperationException {
        ((List<BlackjackGame.Card>) field(game, "hand")).clear();
        ((List<BlackjackGame.Card>) field(game, "hand")).addAll(cards(hand));
        ((List<BlackjackGame.Card>) field(game, "dealer")).clear();
        ((List<BlackjackGame.Card>) field(game, "dealer")).addAll(cards(dealer));
        // The lists are cleared and refilled in place, so the game keeps its own list objects;
        // phase, bet and other fields keep their values, and tests that need them set those
        // separately.
        setField(game, "staked", staked);
    }

    static Object call(BlackjackGame game, String method) throws ReflectiveOperationException {
        // getDeclaredMethod finds only a no-argument method declared on BlackjackGame itself,
        // otherwise NoSuchMethodException; setAccessible lets a private method run, and invoke
        // wraps anything it throws in InvocationTargetException.
        Method m = BlackjackGame.class.getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(game);
    }

    @Test
    void scoreLowersAcesOneAtATimeAndOnlyTwoCardTwentyOneIsBlackjack() {
        // The second element is 1 while an ace still counts 11 after lowering, so "A A" (22
        // lowered to 12, one ace still high) gives 1, but "A A K" (32, 22, 12) gives 0.
        assertArrayEquals(new int[] {21, 1}, BlackjackGame.score(cards("A A 9")));   // 31, then one ace lowered
        assertArrayEquals(new int[] {12, 0}, BlackjackGame.score(cards("A A K")));   // both aces lowered
        assertArrayEquals(new int[] {12, 1}, BlackjackGame.score(cards("A A")));
        // Faces count 10 each and there is no ace to lower, so the total stays over 21.
        assertArrayEquals(new int[] {30, 0}, BlackjackGame.score(cards("J Q K")));
        assertTrue(BlackjackGame.isBlackjack(cards("A K")));
        // Twenty-one from three cards is not a blackjack, and neither is a two-card 20.
        assertFalse(BlackjackGame.isBlackjack(cards("7 7 7")));
        assertFalse(BlackjackGame.isBlackjack(cards("A 9")));
    }

    @Test
    void everyOutcomeKindPaysItsShare() throws Exception {
        tableOwner("Anna", 0);
        BlackjackGame game = openGame("Anna", 15);
        String[] cases = {   // hand / dealer / staked = kind payout
            "K Q 5/K Q 6/10=BUST 0",   // the player's bust comes before the dealer's
            "A K/K 9/10=BLACKJACK 25", "A K/5 6/5=BLACKJACK 12",   // staked + floor(staked x 1.5)
            "A K/A Q/10=PUSH 10", "7 7 7/A Q/10=LOSE 0",   // a three-card 21 loses to a blackjack
            "K 8/K 6 9/10=WIN 20", "K 9/K 8/10=WIN 20", "7 7 7/K 5 6/10=PUSH 10", "K 7/K 8/10=LOSE 0"};
        for (String c : cases) {
            // Splitting on / or = gives hand, dealer cards, stake and the expected "KIND payout";
            // payouts include the stake, so K 8 against K 6 9 (a dealer bust at 25) returns 20 for
            // 10 staked, and a push returns the 10.
            String[] parts = c.split("[/=]");
            deal(game, parts[0], parts[1], Integer.parseInt(parts[2]));
            BlackjackGame.Outcome outcome = (BlackjackGame.Outcome) call(game, "outcome");
            assertEquals(parts[3], outcome.kind() + " " + outcome.payout(), c);
        }
    }

    @Test
    void dealerHitsSoft17OnlyWhenTheConfigSaysSo() throws Exception {
        tableOwner("Anna", 0);
        BlackjackGame game = openGame("Anna", 15);
        // Each row holds the dealer's cards, the hit before the config change and the hit after: K
        // 6 is 16 and always hits, K 7 is a hard 17, A 6 and A 5 A are soft 17s (11+6, 11+5+1),
        // and A 7 is a soft 18.
        String[][] hands = {{"K 6", "true", "true"}, {"K 7", "false", "false"}, {"A 6", "false", "true"},
            {"A 5 A", "false", "true"}, {"A 7", "false", "false"}};
        for (String[] hand : hands) {
            deal(game, "K 9", hand[0], 1);
            assertEquals(hand[1], String.valueOf(call(game, "dealerShouldHit")), hand[0]);
        }
        Path config = dataFile("config.yml").toPath();
        // The replace only works if config.yml holds exactly "dealer-hits-soft-17: false";
        // otherwise the file is unchanged and the second loop fails on the soft 17s.
        Files.writeString(config, Files.readString(config).replace("dealer-hits-soft-17: false", "dealer-hits-soft-17: true"));
        // The test expects the game opened before the reload to follow the new setting.
        server.command("Anna", "casino reload");
        for (String[] hand : hands) {
            deal(game, "K 9", hand[0], 1);
            assertEquals(hand[2], String.valueOf(call(game, "dealerShouldHit")), hand[0]);
        }
    }

    @Test
    void doubleDownTakesOneCardAndSettlesOnTwiceTheBet() throws Exception {
        Player anna = tableOwner("Anna", 20);
        BlackjackGame game = openGame("Anna", 15);
        deal(game, "5 6", "K 7", 5);
        setField(game, "bet", 5);
        setField(game, "phase", BlackjackGame.Phase.PLAYER);
        server.click("Anna", 51, false);
        // Only the doubling 5 leaves her inventory, because the first 5 was written as staked by
        // reflection without being paid, so 20 becomes 15.
        assertEquals(15, emeralds(anna));
        server.tick(14);   // the dealer stands on a hard 17
        List<Integer> hand = shownCards(anna, 27);
        assertEquals(3, hand.size());
        // The third card is random, so the expected total is worked out from the shown cards;
        // drawing a 10 makes 21 against 17 and pays 20, giving 35.
        assertEquals(15 + payout(hand, List.of(10, 7), 10), emeralds(anna));
        // Slot 38 now shows the doubled bet.
        assertEquals("Bet: 10 emeralds", name(anna, 38));
    }

    @Test
    void aBetWithoutEmeraldsIsRefusedAndAnIdlePlayerIsStoodFor() throws Exception {
        Player anna = tableOwner("Anna", 0);
        BlackjackGame game = openGame("Anna", 15);
        // Slot 19 places a 1-emerald bet, and Anna has none, so the game stays in BETTING.
        server.click("Anna", 19, false);
        assertTrue(saw(anna, "You need 1 emeralds for that bet."));
        assertEquals(BlackjackGame.Phase.BETTING, game.phase());
        deal(game, "K 8", "K 7", 1);
        setField(game, "phase", BlackjackGame.Phase.PLAYER);
        // Backdating the last action by 91 seconds makes the test rely on the idle limit being no
        // more than that, and on the check running within the next 20 ticks.
        setField(game, "lastAction", System.currentTimeMillis() - 91_000);
        server.tick(20);
        assertTrue(saw(anna, "You took too long, so the dealer stands for you."));
        server.tick(14);
        // The stake of 1 was never paid, so the win of twice 1 is her whole balance.
        assertEquals(2, emeralds(anna));   // 18 beats 17
    }

    // ---------------------------------------------------------------- roulette

    @Test
    void betsWinByKindAndZeroLosesEveryOutsideBet() {
        // A straight bet on 0 is the only way 0 wins.
        assertTrue(new Bet(Kind.STRAIGHT, 0).wins(0));
        assertFalse(new Bet(Kind.STRAIGHT, 17).wins(18));
        // winner, loser for each kind
        Object[][] kinds = {{Kind.RED, 0, 1, 2}, {Kind.BLACK, 0, 2, 1}, {Kind.ODD, 0, 3, 4}, {Kind.EVEN, 0, 4, 3},
            {Kind.LOW, 0, 18, 19}, {Kind.HIGH, 0, 19, 18}, {Kind.DOZEN, 2, 13, 25}, {Kind.DOZEN, 3, 36, 24},
            {Kind.COLUMN, 1, 34, 35}, {Kind.COLUMN, 3, 36, 1}};
        // Each row is kind, number, a winning result and a losing one: dozen 2 covers 13 to 24, so
        // 13 wins and 25 loses; column 1 takes 34 but not 35.
        for (Object[] k : kinds) {
            Bet bet = new Bet((Kind) k[0], (int) k[1]);
            assertTrue(bet.wins((int) k[2]) && !bet.wins((int) k[3]) && !bet.wins(0), bet.toString());
        }
        // Multipliers apply to the stake: 36 on one number, 2 on even-money kinds, 3 on a dozen or
        // a column.
        assertEquals(List.of(36, 2, 2, 3, 3), List.of(new Bet(Kind.STRAIGHT, 5).multiplier(),
                new Bet(Kind.RED, 0).multiplier(), new Bet(Kind.HIGH, 0).multiplier(),
                new Bet(Kind.DOZEN, 1).multiplier(), new Bet(Kind.COLUMN, 2).multiplier()));
    }

    @Test
    void chipsOverTheTableLimitOrWithoutEmeraldsAreRefused() {
        Player anna = tableOwner("Anna", 200);
        openGame("Anna", 11);
        for (int i = 0; i < 3; i++) server.click("Anna", 49, false);   // chip 1, 5, 10, 25
        assertEquals("Chip: 25 emeralds", name(anna, 49));
        // With 25-emerald chips, five land for 125 and the sixth would make 150, over the 128
        // limit, so 200 drops to 75.
        for (int i = 0; i < 6; i++) server.click("Anna", 0, false);
        assertTrue(saw(anna, "Table limit: 128 emeralds per round."));
        assertEquals(75, emeralds(anna));
        server.click("Anna", 49, false);   // back to 1
        // With 1-emerald chips, three more reach exactly 128 and the fourth is refused, so 75
        // drops to 72.
        for (int i = 0; i < 4; i++) server.click("Anna", 1, false);
        assertEquals(72, emeralds(anna));
        Player bob = join("Bob", true, 0);
        openGame("Bob", 11);
        server.click("Bob", 37, false);
        assertTrue(saw(bob, "You need 1 emeralds for that chip."));
    }

    @Test
    void chipsComeBackOnlyWhileBettingAndAnEmptiedTableGoesIdle() {
        Player anna = tableOwner("Anna", 10);
        openGame("Anna", 11);
        // No round is open on a fresh table, so even this right-click is refused.
        server.click("Anna", 37, true);
        assertTrue(saw(anna, "You can only take chips back while bets are open."));
        for (int i = 0; i < 3; i++) server.click("Anna", 37, false);
        server.click("Anna", 38, true);
        assertTrue(saw(anna, "You have no chips on that square."));
        // One chip comes back, and 7 emeralds become 8, leaving 2 on square 37.
        server.click("Anna", 37, true);
        assertEquals(8, emeralds(anna));
        RouletteTable table = plugin.roulette().peek(block(X, Y, Z));
        assertEquals(2, table.totalOf(anna.getUniqueId()));
        server.click("Anna", 50, false);   // take back all my chips
        assertEquals(10, emeralds(anna));
        assertEquals(RouletteTable.State.IDLE, table.state());
        // An idle table leaves no boss bar in the player's view.
        assertFalse(server.show("Anna").stream().anyMatch(line -> line.startsWith("boss bar")));
        server.click("Anna", 37, false);
        server.tick(500);
        // 500 ticks are enough for the round with one chip to reach the spin.
        assertTrue(table.isSpinning());
        assertTrue(table.place(anna, new Bet(Kind.RED, 0), 1).contains("The wheel is busy"));
        // remove gives back a non-null message but no chip while the wheel turns, so she keeps 9,
        // the 10 less the chip on the wheel.
        assertNotNull(table.remove(anna, new Bet(Kind.RED, 0), 1));
        assertEquals(9, emeralds(anna));
    }

    // ---------------------------------------------------------------- dealers

    static void assertSpot(double x, double y, double z, float yaw, Location spot) {
        // Comparing one joined string puts all four values in a failure message.
        assertEquals(x + " " + y + " " + z + " " + yaw,
                spot.getX() + " " + spot.getY() + " " + spot.getZ() + " " + spot.getYaw());
    }

    @Test
    void findSpotTriesBehindThenTheSidesThenTheFrontThenOnTop() {
        // The chest faces north, so behind is south (z + 1), and yaw 180 makes the dealer look
        // north the same way; the test relies on a solid floor at y 63 until one block of it is
        // cleared.
        Block chest = block(0, 64, 0);
        chest.setType(Material.CHEST, BlockFace.NORTH);
        DealerManager dealers = plugin.dealers();
        assertSpot(0.5, 64, 1.5, 180, dealers.findSpot(chest));   // behind, looking the chest's way
        // A spot needs two free blocks of height, so stone at y 65 rules out the one behind.
        block(0, 65, 1).setType(Material.STONE);   // no head room behind
        assertSpot(-0.5, 64, 0.5, 180, dealers.findSpot(chest));   // its left side
        // Water does not count as free, so the left side fails next.
        block(-1, 64, 0).setType(Material.WATER);
        assertSpot(1.5, 64, 0.5, 180, dealers.findSpot(chest));   // its right side
        block(1, 64, 0).setType(Material.STONE);
        assertSpot(0.5, 64, -0.5, 0, dealers.findSpot(chest));   // in front, turned to the chest
        block(0, 63, -1).setType(Material.AIR);   // no floor in front
        assertSpot(0.5, 65, 0.5, 180, dealers.findSpot(chest));   // on top
        // Stone at y 66 leaves no head room above the on-top spot at y 65, so all five choices
        // fail.
        block(0, 66, 0).setType(Material.STONE);
        assertNull(dealers.findSpot(chest));
        Block east = block(10, 64, 10);
        east.setType(Material.CHEST, BlockFace.EAST);
        assertSpot(9.5, 64, 10.5, 270, dealers.findSpot(east));   // behind a chest facing east is west
    }

    @Test
    void tableIsRefusedBesideAChestOrWithoutRoomForTheDealer() {
        Player anna = join("Anna", true, 0);
        block(1, 64, 0).setType(Material.TRAPPED_CHEST);
        // A trapped chest at x 1 touches the table spot at x 0 and is refused like a plain chest.
        assertFalse(placeCasinoItem("Anna", "casino_table", X, Z));
        assertTrue(saw(anna, "A Casino Table can't touch another chest."));
        for (BlockFace face : new BlockFace[] {BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST}) {
            block(10, 64, 10).getRelative(face).setType(Material.STONE);
        }
        // Stone on all four sides and above the table leaves findSpot no choice, so the table is
        // refused.
        block(10, 65, 10).setType(Material.STONE);
        assertFalse(placeCasinoItem("Anna", "casino_table", 10, 10));
        assertTrue(saw(anna, "The dealer needs 2 free blocks of height next to the table."));
        assertNull(dealer());
        assertEquals(Material.AIR, block(X, Y, Z).getType());
        // Each placeCasinoItem runs /casino give first, so two refused placements leave two tables
        // in hand.
        assertEquals(2, anna.getInventory().getItemInMainHand().getAmount());
    }

    @Test
    void dealerClicksBringBackAMissingDealerRefuseAPlayerWithoutPermissionAndSendAnOrphanOff() {
        Player anna = tableOwner("Anna", 0);
        Villager first = dealer();
        first.remove();
        // Using the table when it has no dealer still opens the dealer menu and spawns a new
        // villager.
        server.use("Anna", X, Y, Z);
        assertEquals("Casino Dealer", server.show("Anna").get(0));
        assertNotEquals(first, dealer());
        anna.closeInventory();
        anna.setPermission("villagerscasino.play", false);
        server.useEntity("Anna", dealer().getEntityId());
        assertTrue(saw(anna, "You are not allowed to play."));
        // Refusing play opens no menu at all.
        assertEquals("(no inventory open)", server.show("Anna").get(0));
        block(X, Y, Z).setType(Material.STONE);   // the table is gone without being broken
        server.useEntity("Anna", dealer().getEntityId());
        assertTrue(saw(anna, "This dealer has no table any more and walks off."));
        assertNull(dealer());
    }

    // ---------------------------------------------------------------- protection

    @Test
    void breakIsRefusedWhileAGameRunsAndDropsNothingInCreative() {
        Player anna = tableOwner("Anna", 10);
        placeCasinoItem("Anna", "slot_machine", 3, 0);
        server.use("Anna", 3, Y, 0);   // the reels spin
        // Breaking the slot machine fails while its reels spin.
        assertFalse(server.breakBlock("Anna", 3, Y, 0));
        openGame("Anna", 15);
        server.click("Anna", 19, false);   // a hand is dealt
        assertFalse(server.breakBlock("Anna", X, Y, Z));
        assertTrue(saw(anna, "Someone is in the middle of a game. Wait until it finishes."));
        server.quit("Anna");   // her hand is settled
        // Bob can break both blocks afterwards, so by then the reels have stopped and her hand has
        // been settled.
        server.tick(200);
        Player bob = join("Bob", true, 0);
        bob.setGameMode(GameMode.CREATIVE);
        assertTrue(server.breakBlock("Bob", X, Y, Z) && server.breakBlock("Bob", 3, Y, 0));
        // In creative mode neither block drops itself or its contents.
        assertEquals(List.of(), droppedItems());
        assertNull(dealer());
    }

    @Test
    void explosionFirePistonsEndermenAndHoppersLeaveCasinoBlocksBe() {
        tableOwner("Anna", 0);
        placeCasinoItem("Anna", "slot_machine", 2, 0);
        server.tick(1);   // the idle symbols appear
        server.explode(1, Y, 0);
        assertTrue(plugin.isTableChest(block(X, Y, Z)) && plugin.isSlotMachine(block(2, Y, 0)));
        // burn and piston aim at the table, enderman and hopper at the slot machine; the || stops
        // at the first true, which fails the assertion anyway.
        assertFalse(server.burn(X, Y, Z) || server.piston(X, Y, Z) || server.enderman(2, Y, 0)
                || server.hopper(2, Y, 0));
        assertTrue(plugin.isTableChest(block(X, Y, Z)) && plugin.isSlotMachine(block(2, Y, 0)));
        // The slot machine's inventory holds the three idle symbols.
        assertEquals(3, server.slots(block(2, Y, 0).inventory()).size());
        // A reel symbol never drops into the world; a plain item does.
        Location at = new Location(server.world(), 5, 64, 5);
        ItemStack symbol = block(2, Y, 0).inventory().getItem(0);
        assertFalse(server.world().dropItemNaturally(at, symbol).isValid());
        Item apple = server.world().dropItemNaturally(at, new ItemStack(Material.APPLE, 1));
        assertTrue(apple.isValid());
    }

    @Test
    void anOrdinaryChestBesideATableIsRefused() {
        Player anna = tableOwner("Anna", 0);
        server.give("Anna", Material.CHEST, 2);
        // The test expects the two given chests in hotbar slot 0.
        anna.getInventory().setHeldItemSlot(0);
        assertFalse(server.place("Anna", -1, Y, 0, BlockFace.NORTH));
        assertTrue(saw(anna, "You can't put a chest right next to a Casino Table."));
        // At x -2 the chest no longer touches the table at x 0.
        assertTrue(server.place("Anna", -2, Y, 0, BlockFace.NORTH));
    }

    @Test
    void dealerTakesNoHarmAndCasinoFireworksHurtNobody() {
        tableOwner("Anna", 0);
        int dealer = dealer().getEntityId();
        // The dealer takes neither plain damage nor a lightning strike.
        assertFalse(server.damage(dealer, false));
        assertFalse(server.lightning(dealer));
        assertNotNull(dealer());
        Location at = new Location(server.world(), 8, 64, 8);
        int villager = server.world().spawn(at, Villager.class).getEntityId();
        assertTrue(server.damage(villager, false));
        plugin.fx().firework(at, 0, FireworkEffect.Type.STAR);
        // The test expects damage from the plugin's own firework to be cancelled, while one
        // spawned plainly in the world still hurts.
        assertFalse(server.damage(villager, true));
        server.world().spawn(at, org.bukkit.entity.Firework.class);   // a firework from elsewhere
        assertTrue(server.damage(villager, true));
    }
}
