/*
 * End-to-end tests of the casino's main flows, each driving the test server through player actions
 * (joining, using blocks, crafting, commands and passing ticks). They check emeralds, messages,
 * reel items, recipes and the plugin's saved files. The third argument of join is the player's
 * starting emeralds, as the counts after a one-emerald pull show.
 */
package com.syvilix.villagersplus.casino;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import com.syvilix.villagersplus.casino.Settings.Symbol;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** One test per job, driven by player actions on the stand-in server: jobs 1 to 5 and 10. */
class CasinoJobsTest extends CasinoTest {

    @Test
    void startRegistersEverythingAndStopRefundsSpinsClosesMenusAndSaves() throws Exception {
        // The first start writes the default config into the data folder.
        assertTrue(Files.readString(dataFile("config.yml").toPath()).contains("first-reel-stop-ticks: 40"));
        assertTrue(server.log().contains("[VillagersCasino] Villagers+ Casino is open for business."));
        // Two recipes are registered, the slot machine and the casino table, which the crafting
        // test builds.
        assertEquals(2, server.recipes().size());
        Player alice = join("Alice", true, 3);
        placeMachine("Alice", 0, 3);
        placeCasinoItem("Alice", "casino_table", 4, 0);
        // The first use pulls the slot machine at the default bet of 1. The second opens the
        // table's menu.
        server.use("Alice", 0, 64, 3);
        server.use("Alice", 4, 64, 0);
        // 3 - 1 = 2: the bet is taken at the pull while the reels are still spinning.
        assertEquals(2, emeralds(alice));
        assertTrue(alice.getOpenInventory().getTopInventory().getHolder() instanceof GameMenu);

        // The server stops while that spin has not finished.
        server.stop();
        assertEquals(3, emeralds(alice), "the spinning bet is refunded");
        assertSame(alice.getInventory(), alice.getOpenInventory().getTopInventory(), "the menu is closed");
        assertTrue(server.recipes().isEmpty());
        assertTrue(dataFile("pending.yml").isFile());

        // writeConfig replaces the whole file with this one key. The restart then registers no
        // recipes.
        writeConfig("recipes:\n  enabled: false\n");
        startServer();
        assertTrue(server.recipes().isEmpty());
    }

    @Test
    void joiningPlayerKnowsBothRecipesAndCraftsTheCasinoItems() {
        Player bob = join("Bob", false, 0);
        // Both recipes are known right after join, through the discovery step run by
        // ConnectionListener.
        assertTrue(bob.hasDiscoveredRecipe(new NamespacedKey(plugin, "slot_machine")));
        assertTrue(bob.hasDiscoveredRecipe(new NamespacedKey(plugin, "casino_table")));
        Material e = Material.EMERALD, r = Material.REDSTONE, g = Material.GOLD_INGOT;
        // The nine materials fill the 3x3 grid row by row.
        server.craft("Bob", new Material[] {e, e, e, r, Material.CHERRY_SHELF, r, e, e, e});
        server.craft("Bob", new Material[] {g, e, g, e, Material.CHEST, e, g, e, g});
        ItemStack machine = bob.getInventory().getItem(0);
        ItemStack table = bob.getInventory().getItem(1);
        // The table comes out as a plain CHEST, so typeOf, not the material, tells the casino
        // items apart.
        assertEquals(Material.OAK_SHELF, machine.getType());
        assertEquals("slot_machine", plugin.items().typeOf(machine));
        assertEquals(Material.CHEST, table.getType());
        assertEquals("casino_table", plugin.items().typeOf(table));
    }

    @Test
    void casinoCommandGivesClampedItemsReloadsAndCompletes() throws Exception {
        Player admin = join("Admin", true, 0);
        // An amount of 0 still gives a stack of 1.
        server.command("Admin", "casino give slot_machine 0");
        // The item type is accepted in upper case, and 100 is held to one full stack of 64.
        server.command("Admin", "casino give CASINO_TABLE 100");
        ItemStack machine = admin.getInventory().getItem(0);
        ItemStack table = admin.getInventory().getItem(1);
        assertEquals(1, machine.getAmount());
        assertEquals("slot_machine", plugin.items().typeOf(machine));
        // Given items carry the glint override.
        assertTrue(machine.getItemMeta().getEnchantmentGlintOverride());
        assertEquals(64, table.getAmount());
        assertEquals("casino_table", plugin.items().typeOf(table));
        assertTrue(saw(admin, "Gave you 64x casino_table."));
        // a full inventory: 63 top up the first stack, the last one drops at the feet
        server.give("Admin", Material.DIRT, 34 * 64);
        server.command("Admin", "casino give slot_machine 64");
        // One of the 64 dropped for lack of room, yet the reply still counts all 64.
        assertTrue(saw(admin, "Gave you 64x slot_machine."));

        writeConfig("slots:\n  bets: [7, 70]\n");
        // The reload picks up the rewritten bet list without a restart.
        server.command("Admin", "casino reload");
        assertTrue(saw(admin, "Config reloaded."));
        assertEquals(List.of(7, 70), plugin.settings().slotBets);

        // A trailing space makes the last argument empty, so both subcommands match.
        assertEquals(List.of("give", "reload"), server.tab("Admin", "casino "));
        // Typing "s" leaves only slot_machine.
        assertEquals(List.of("slot_machine"), server.tab("Admin", "casino give s"));
    }

    @Test
    void placedMachineShowsIdleReelsAndSneakClicksCycleTheBet() {
        Player alice = join("Alice", true, 20);
        placeMachine("Alice", 0, 3);
        assertTrue(saw(alice, "Slot machine ready!"));
        // An idle machine shows a configured symbol on each of its three reels.
        List<String> ids = plugin.settings().symbols.stream().map(Symbol::id).toList();
        for (int i = 0; i < 3; i++) assertTrue(ids.contains(symbolOn(0, 3, i)));

        // eight clicks through the six default bets wrap round to the third, 5
        alice.setSneaking(true);
        // Sneaking turns each use into a bet change rather than a pull.
        for (int i = 0; i < 8; i++) server.use("Alice", 0, 64, 3);
        assertEquals("action bar: Bet: 5 emeralds (sneak + click to change)", alice.seen().get(alice.seen().size() - 1));
        // The paytable appears in exactly one line over all eight clicks.
        assertEquals(1, alice.seen().stream().filter(line -> line.contains("Slot paytable")).count());
        assertTrue(saw(alice, "3x Nether Star pays x300"));

        alice.setSneaking(false);
        // A plain use pulls at the chosen bet of 5, so 20 falls to 15.
        server.use("Alice", 0, 64, 3);
        assertEquals(15, emeralds(alice));
    }

    @Test
    void pullStopsTheReelsInTurnAndPaysWhatTheyShow() {
        Player alice = join("Alice", true, 40);
        placeMachine("Alice", 0, 3);
        int expected = 40;
        // most pulls lose, so pull until one pays
        for (int multiple = 0, pulls = 0; multiple == 0 && pulls < 40; pulls++) {
            // Clearing the seen lines makes saw check only this pull's messages.
            alice.seen().clear();
            server.use("Alice", 0, 64, 3);
            // Each pull takes the one-emerald bet at once.
            assertEquals(--expected, emeralds(alice));
            // the reels stop 40, 56 and 72 ticks after the pull; a spinning reel gets a new item every 2 ticks
            server.tick(40);
            ItemStack firstReel = reel(0, 3, 0), secondReel = reel(0, 3, 1);
            // Within 2 more ticks the second reel's item is replaced.
            server.tick(2);
            assertNotSame(secondReel, reel(0, 3, 1));
            // At tick 72 all reels have stopped, and the first reel's item is the same object as
            // at tick 40.
            server.tick(30);
            assertSame(firstReel, reel(0, 3, 0));

            Symbol a = symbol(symbolOn(0, 3, 0)), b = symbol(symbolOn(0, 3, 1)), c = symbol(symbolOn(0, 3, 2));
            // This is the payout at bet 1. Three alike pay triple(), reel 0 matching either other
            // reel pays its pair(), and reels 1 and 2 alike pay their pair(). For example, gold,
            // iron, iron pays iron's pair.
            multiple = a == b && b == c ? a.triple() : a == b || a == c ? a.pair() : b == c ? b.pair() : 0;
            expected += multiple;
            assertEquals(expected, emeralds(alice));
            // The reply tiers are: 0 means no luck, 1 means money back, under 10 gives the amount,
            // under 300 is a big win, and anything else is a jackpot.
            assertTrue(saw(alice, multiple == 0 ? "No luck this time." : multiple == 1 ? "Money back."
                    : multiple < 10 ? "You won " + multiple + " emeralds!" : multiple < 300 ? "Big win!" : "JACKPOT"));
        }
    }

    @Test
    void winningsOfAnOfflinePlayerSurviveARestartAndArriveOnJoin() throws Exception {
        // with two symbols three reels always hold a pair, and both pay 3 either way
        writeConfig("slots:\n  symbols:\n    a: {item: APPLE, triple: 3, pair: 3}\n"
                + "    b: {item: IRON_INGOT, triple: 3, pair: 3}\n");
        // Only a reload by the admin puts the two-symbol config into effect.
        join("Admin", true, 0);
        server.command("Admin", "casino reload");
        // With one emerald the player can make one pull at bet 1.
        Player bob = join("Bob", true, 1);
        placeMachine("Bob", 0, 3);
        server.use("Bob", 0, 64, 3);
        // The player leaves while the reels spin.
        server.quit("Bob");
        // At 80 ticks the last reel has stopped, so the win of 3 goes to pending.yml for the
        // offline player.
        server.tick(80);
        assertEquals(3, pending(bob.getUniqueId()));

        // The restart shows the pending amount is read back from disk.
        restart();
        bob = server.join("Bob", false);
        assertEquals(3, emeralds(bob));
        // Delivery on join pays it out, clears the entry and tells the player.
        assertTrue(saw(bob, "Your casino winnings were waiting for you: 3 emeralds."));
        assertEquals(0, pending(bob.getUniqueId()));
    }
}
