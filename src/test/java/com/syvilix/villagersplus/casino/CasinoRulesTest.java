/*
 * Checks the casino's rules one branch at a time: command and pull refusals, slot payouts and
 * message tiers, how Settings bounds config values, how Wallet takes and adds emeralds, and how
 * Payouts keeps, saves and delivers winnings. Payouts are checked without waiting on reels by
 * building the private spin object through reflection and calling the private finish directly.
 * File checks read pending.yml from the data folder.
 */
package com.syvilix.villagersplus.casino;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.syvilix.villagersplus.casino.Settings.Symbol;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

/** The rules, branches and refusals behind the slot machine, the command, Settings, Wallet and Payouts. */
class CasinoRulesTest extends CasinoTest {

    // ---------------------------------------------------------------- refusals

    @Test
    void casinoCommandRefusesWithAMessage() {
        // The admin and a player without the admin permission both start with no emeralds.
        Player admin = join("Admin", true, 0);
        Player player = join("Player", false, 0);
        server.command("Player", "casino give slot_machine");
        assertTrue(saw(player, "You don't have permission to do that."));
        // Without the permission, tab completion offers nothing either.
        assertTrue(server.tab("Player", "casino ").isEmpty());
        // An unknown subcommand gets the usage line.
        server.command("Admin", "casino spin");
        assertTrue(saw(admin, "Usage: /casino give <slot_machine|casino_table> [amount] or /casino reload"));
        server.command("Admin", "casino give dice");
        assertTrue(saw(admin, "Unknown item 'dice'. Use slot_machine or casino_table."));
        // A non-numeric amount is refused even with a valid item type.
        server.command("Admin", "casino give slot_machine lots");
        assertTrue(saw(admin, "'lots' is not a number."));
        // None of the refused commands put anything in either inventory.
        assertNull(player.getInventory().getItem(0));
        assertNull(admin.getInventory().getItem(0));

        List<String> toConsole = new ArrayList<>();
        // A sender that is not a Player, holds every permission and records what it is sent.
        CommandSender console = new CommandSender() {
            @Override public void sendMessage(String message) { toConsole.add(message); }
            @Override public boolean hasPermission(String permission) { return true; }
            @Override public String getName() { return "CONSOLE"; }
        };
        // The permission and subcommand checks pass, so the only refusal left is the player check.
        plugin.getCommand("casino").execute(console, "casino", new String[] {"give", "slot_machine"});
        // Exactly one message reaches the console, with its colour codes stripped.
        assertEquals(List.of("Only a player can be given casino items."), toConsole.stream().map(ChatColor::stripColor).toList());
    }

    @Test
    void pullIsRefusedWithoutEmeraldsOrPermissionOrWhileTheReelsSpin() {
        Player alice = join("Alice", true, 1);
        Player bob = join("Bob", false, 0);
        placeMachine("Alice", 0, 3);
        // The player has no emeralds, so the refusal names the default bet of 1.
        server.use("Bob", 0, 64, 3);
        assertTrue(saw(bob, "action bar: You need 1 emeralds to pull."));

        // With play permission removed, one emerald waits as kept winnings.
        bob.setPermission("villagerscasino.play", false);
        plugin.payouts().defer(bob.getUniqueId(), 1);
        server.use("Bob", 0, 64, 3);
        assertTrue(saw(bob, "action bar: You are not allowed to play."));
        // It is still 0, so the permission refusal comes before any kept winnings are handed over.
        assertEquals(0, emeralds(bob));

        // This pull starts the reels and spends the first player's only emerald.
        server.use("Alice", 0, 64, 3);
        bob.setPermission("villagerscasino.play", true);
        server.use("Bob", 0, 64, 3);
        assertTrue(saw(bob, "action bar: The reels are still spinning!"));
        assertEquals(0, emeralds(alice));
        // Handing over kept winnings comes before the spinning check: the refused pull still paid
        // the 1 emerald.
        assertEquals(1, emeralds(bob), "a pull hands over kept winnings even when refused");
    }

    // ---------------------------------------------------------------- SlotMachines.finish

    @Test
    void triplesAndPairsPayByTheMatchingReels() throws Exception {
        Player alice = join("Alice", false, 0);
        Symbol apple = symbol("apple"), iron = symbol("iron"), gold = symbol("gold");
        // Three apples at bet 1 pay 5, so the apple triple is worth 5 times the bet.
        finish(alice, 1, apple, apple, apple);
        assertEquals(5, emeralds(alice));
        // An apple pair on reels 0 and 1 at bet 4 returns the 4, a multiple of 1, so the tier is
        // "Money back".
        finish(alice, 4, apple, apple, gold);
        assertEquals(9, emeralds(alice));
        assertTrue(saw(alice, "action bar: Money back."));
        // Reels 0 and 2 count as a pair too: 9 + 4 = 13.
        finish(alice, 4, apple, gold, apple);
        assertEquals(13, emeralds(alice));
        // the pair on reels 1 and 2 pays by their symbol, not by reel 0's
        finish(alice, 3, gold, iron, iron);
        // The iron pair at bet 3 returns 3: 13 + 3 = 16.
        assertEquals(16, emeralds(alice));
        // No match pays nothing, and the bet was taken at the pull, so the count stays 16 and the
        // reply shows -5.
        finish(alice, 5, apple, iron, gold);
        assertEquals(16, emeralds(alice));
        assertTrue(saw(alice, "action bar: No luck this time. (-5)"));
    }

    @Test
    void winTiersPickTheirMessagesAndThePayoutIsCapped() throws Exception {
        Player alice = join("Alice", false, 0);
        Symbol star = symbol("star");
        finish(alice, 1, star, star, star);
        // The star triple pays 300 at bet 1 and is announced in chat and as a title.
        assertEquals(300, emeralds(alice));
        assertTrue(saw(alice, "chat: \u2605 JACKPOT \u2605 Alice lined up three Nether Star on a slot machine and won 300 emeralds!"));
        assertTrue(saw(alice, "title: \u2605 JACKPOT \u2605 | Alice won 300 emeralds!"));

        // big-win-multiplier 10: ten times the bet is a big win, nine times a small one
        Symbol ten = new Symbol("ten", Material.DIAMOND, 1, 10, 0, false);
        Symbol nine = new Symbol("nine", Material.DIAMOND, 1, 9, 0, false);
        // A triple of 10 at bet 1 reaches the big-win line, and the title shows the net gain of 10
        // - 1 = 9.
        finish(alice, 1, ten, ten, ten);
        assertTrue(saw(alice, "title: BIG WIN! | +9 emeralds"));
        assertTrue(saw(alice, "chat: [Casino] Big win! Three Diamond paid 10 emeralds."));
        // A triple of 9 stays below it and only shows on the action bar.
        finish(alice, 1, nine, nine, nine);
        assertTrue(saw(alice, "action bar: You won 9 emeralds! (+8)"));
        // 300 + 10 + 9 = 319.
        assertEquals(319, emeralds(alice));

        UUID offline = UUID.randomUUID();
        Symbol huge = new Symbol("huge", Material.DIAMOND, 1, 50_000, 0, false);
        // 64 x 50,000 = 3,200,000. The deferred amount of 1,000,000 shows the payout is capped,
        // and an offline player's win is held in pending.yml.
        finish(offline, "Ghost", 64, huge, huge, huge);
        assertEquals(1_000_000, pending(offline));
    }

    // ---------------------------------------------------------------- Settings

    @Test
    void tooFewValidSymbolsFallBackToTheDefaultsWithWarnings() throws Exception {
        // An unknown name and WATER are both skipped, which leaves one valid symbol, below the
        // minimum of 2.
        writeConfig("slots:\n  symbols:\n    bad: {item: NOT_A_THING}\n    liquid: {item: WATER}\n"
                + "    fine: {item: APPLE, weight: 0, triple: -4}\n");
        plugin.reloadAll();
        // With too few symbols, the whole default list replaces the config.
        assertEquals(List.of("apple", "iron", "gold", "redstone", "diamond", "star"),
                plugin.settings().symbols.stream().map(Symbol::id).toList());
        assertTrue(server.log().contains("[VillagersCasino] WARNING: Slot symbol 'bad' has an unknown item, skipping it."));
        assertTrue(server.log().contains("[VillagersCasino] WARNING: Slot symbol 'liquid' has an unknown item, skipping it."));
        assertTrue(server.log().contains("[VillagersCasino] WARNING: slots.symbols needs at least 2 valid symbols. Using the defaults."));

        // two valid symbols are kept, their numbers raised to the lower bounds
        writeConfig("slots:\n  symbols:\n    fine: {item: APPLE, weight: 0, triple: -4, pair: -1}\n"
                + "    also: {item: minecraft:diamond, weight: 3, triple: 7, pair: 2, jackpot: true}\n");
        // Weight 0 becomes 1, and the negative triple and pair become 0. The namespaced
        // "minecraft:diamond" is read as DIAMOND.
        plugin.reloadAll();
        // Symbol's fields are id, item, weight, triple, pair and jackpot, in that order.
        assertEquals(List.of(new Symbol("fine", Material.APPLE, 1, 0, 0, false),
                new Symbol("also", Material.DIAMOND, 3, 7, 2, true)), plugin.settings().symbols);
    }

    @Test
    void numbersAreKeptInBounds() throws Exception {
        // Every value here lies outside its allowed range.
        writeConfig("effects:\n  big-win-multiplier: 1\n"
                + "slots:\n  bets: [0, -3, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13]\n"
                + "  first-reel-stop-ticks: 1\n  reel-stagger-ticks: 0\n"
                + "roulette:\n  betting-seconds: 1\n"
                + "blackjack:\n  bets: [0, -1]\n");
        plugin.reloadAll();
        Settings settings = plugin.settings();
        // The zero and negative bets are dropped, and the fifteen entries come back as the twelve
        // values 1 to 12.
        assertEquals(List.of(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12), settings.slotBets);
        // With no valid blackjack bet left, the default list is used.
        assertEquals(List.of(1, 2, 5, 10, 25, 50), settings.blackjackBets);
        // The stop time, stagger, big-win multiplier and roulette seconds are raised to 10, 4, 2
        // and 5.
        assertEquals(10, settings.firstReelStop);
        assertEquals(4, settings.reelStagger);
        assertEquals(2, settings.bigWinMultiplier);
        assertEquals(5, settings.rouletteSeconds);
    }

    // ---------------------------------------------------------------- Wallet

    @Test
    void takeIsAllOrNothingAndRenamedEmeraldsAreNoMoney() {
        // Only the 64 + 10 plain emeralds count as money; the renamed stack of 5 does not.
        Player alice = join("Alice", false, 0);
        PlayerInventory inventory = alice.getInventory();
        ItemStack renamed = new ItemStack(Material.EMERALD, 5);
        ItemMeta meta = renamed.getItemMeta();
        meta.setDisplayName("Lucky");
        renamed.setItemMeta(meta);
        inventory.setItem(0, new ItemStack(Material.EMERALD, 64));
        inventory.setItem(1, renamed);
        inventory.setItem(2, new ItemStack(Material.EMERALD, 10));

        // 75 is more than the 74 plain emeralds, so take returns false and removes nothing.
        assertFalse(Wallet.take(alice, 75));
        assertEquals(74, emeralds(alice));
        // Taking 70 empties the 64 stack and takes 6 from the 10, leaving 4. The renamed stack is
        // untouched.
        assertTrue(Wallet.take(alice, 70));
        assertNull(inventory.getItem(0));
        assertEquals(4, inventory.getItem(2).getAmount());
        assertEquals(5, inventory.getItem(1).getAmount());
    }

    @Test
    void addToInventoryReturnsWhatDidNotFit() {
        Player alice = join("Alice", false, 0);
        for (int slot = 0; slot < 34; slot++) alice.getInventory().setItem(slot, new ItemStack(Material.DIRT, 64));
        // 34 dirt stacks and 60 emeralds leave 4 spare in that stack and one empty slot: 68 fit,
        // and 150 - 68 = 82 is returned.
        alice.getInventory().setItem(34, new ItemStack(Material.EMERALD, 60));
        // room for 4 + 64
        assertEquals(82, Wallet.addToInventory(alice, 150));
        assertEquals(128, emeralds(alice));
    }

    // ---------------------------------------------------------------- Payouts

    @Test
    void deferAddsUpAndPendingYmlKeepsOnlyValidDebtsOverARestart() throws Exception {
        // Two debts for unknown player ids, neither of them online.
        UUID carol = UUID.randomUUID(), dave = UUID.randomUUID();
        // Deferred amounts add up per player: 10 + 5 = 15.
        plugin.payouts().defer(carol, 10);
        plugin.payouts().defer(carol, 5);
        assertEquals(15, pending(carol));

        // Stopping writes the debts to pending.yml.
        server.stop();
        // The two-space indent puts both lines inside the pending section: a key that is not a
        // UUID and a zero amount.
        Files.writeString(dataFile("pending.yml").toPath(), "  not-a-uuid: 5\n  " + dave + ": 0\n",
                StandardOpenOption.APPEND);
        startServer();
        // After the restart the saved 15 was loaded, so 1 more makes 16.
        plugin.payouts().defer(carol, 1);
        assertEquals(16, pending(carol));
        // The next save keeps only the valid debt; both bad entries are gone.
        assertEquals(Set.of(carol.toString()), YamlConfiguration.loadConfiguration(dataFile("pending.yml"))
                .getConfigurationSection("pending").getKeys(false));
    }

    @Test
    void payAndDeliverKeepWhatStillDoesNotFit() {
        Player alice = join("Alice", false, 0);
        PlayerInventory inventory = alice.getInventory();
        // Dirt fills 35 slots and 44 emeralds sit in the last, so only 20 more emeralds fit.
        for (int slot = 0; slot < 35; slot++) inventory.setItem(slot, new ItemStack(Material.DIRT, 64));
        inventory.setItem(35, new ItemStack(Material.EMERALD, 44));
        // Of 50, 20 go in and 30 are kept in pending.yml.
        plugin.payouts().pay(alice.getUniqueId(), 50);
        assertEquals(64, emeralds(alice));
        assertEquals(30, pending(alice.getUniqueId()));
        assertTrue(saw(alice, "Your inventory is full! 30 emeralds were kept safe for you."));

        // Replacing one dirt stack with 54 emeralds makes room for 10.
        inventory.setItem(0, new ItemStack(Material.EMERALD, 54));
        plugin.payouts().deliver(alice);
        // 64 + 54 + 10 = 128. The other 20 stay pending, and the message says so.
        assertEquals(128, emeralds(alice));
        assertEquals(20, pending(alice.getUniqueId()));
        assertTrue(saw(alice, "waiting for you: 10 emeralds. 20 more are still waiting, so free up some space."));

        // An empty slot takes all 20 that remain.
        inventory.setItem(1, null);
        plugin.payouts().deliver(alice);
        // 128 + 20 = 148, and nothing is left pending.
        assertEquals(148, emeralds(alice));
        assertEquals(0, pending(alice.getUniqueId()));
    }

    private void finish(Player player, int bet, Symbol... reels) throws Exception {
        finish(player.getUniqueId(), player.getName(), bet, reels);
    }

    /** Runs the private SlotMachines.finish on a spin whose reels landed on the given symbols. */
    private void finish(UUID player, String name, int bet, Symbol... reels) throws Exception {
        // Spin is a nested class of SlotMachines, reached by name.
        Class<?> spinType = Class.forName(SlotMachines.class.getName() + "$Spin");
        Constructor<?> make = spinType.getDeclaredConstructor(Block.class, UUID.class, String.class, int.class, Symbol[].class);
        make.setAccessible(true);
        // The block is where the first test machine stands, and the reels are the symbols under
        // test.
        Object spin = make.newInstance(server.world().getBlockAt(0, 64, 3), player, name, bet, reels);
        Field task = spinType.getDeclaredField("task");
        task.setAccessible(true);
        // A freshly scheduled no-op task fills the spin's task field before finish runs.
        task.set(spin, server.getScheduler().runTask(plugin, () -> { }));
        Method finish = SlotMachines.class.getDeclaredMethod("finish", String.class, spinType);
        finish.setAccessible(true);
        // This calls finish on the plugin's live SlotMachines, so payouts go through the real
        // Payouts and messages.
        finish.invoke(plugin.slots(), "spin", spin);
    }
}
