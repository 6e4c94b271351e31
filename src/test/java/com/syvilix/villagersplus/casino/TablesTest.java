package com.syvilix.villagersplus.casino;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.ItemStack;

import standin.StandInServer;

/** Casino tables on the stand-in: placing one, opening its games, reading the menus. */
abstract class TablesTest extends ServerTest {

    /** Where tableOwner puts the table; its dealer then stands behind it, at 0 64 1. */
    static final int X = 0, Y = 64, Z = 0;

    /** An op with emeralds who places a Casino Table at X Y Z, facing north. */
    Player tableOwner(String name, int emeralds) {
        Player player = join(name, true, emeralds);
        placeCasinoItem(name, "casino_table", X, Z);
        return player;
    }

    /** Right-clicks the table, clicks a game icon of the dealer menu and returns the game's menu. */
    @SuppressWarnings("unchecked")
    <T extends GameMenu> T openGame(String name, int icon) {
        server.use(name, X, Y, Z);
        server.click(name, icon, false);
        server.tick(1);
        return (T) server.player(name).getOpenInventory().getTopInventory().getHolder();
    }

    Block block(int x, int y, int z) {
        return server.world().getBlockAt(x, y, z);
    }

    Villager dealer() {
        return (Villager) server.world().getEntities().stream().filter(e -> e instanceof Villager)
                .findFirst().orElse(null);
    }

    /** The items lying in the world, as the stand-in describes them. */
    List<String> droppedItems() {
        return server.world().getEntities().stream().filter(e -> e instanceof Item)
                .map(e -> StandInServer.describe(((Item) e).getItemStack())).toList();
    }

    /** The display name of a slot of the player's open menu, colours stripped; "" for none. */
    static String name(Player player, int slot) {
        ItemStack item = player.getOpenInventory().getTopInventory().getItem(slot);
        return item == null || !item.hasItemMeta() ? "" : ChatColor.stripColor(item.getItemMeta().getDisplayName());
    }

    /** A slot of the player's open menu as the stand-in describes it. */
    static String slot(Player player, int slot) {
        return StandInServer.describe(player.getOpenInventory().getTopInventory().getItem(slot));
    }

    /** Blackjack values of the cards shown in a row of the blackjack menu: an ace is 11, faces 10. */
    static List<Integer> shownCards(Player player, int rowStart) {
        List<Integer> values = new ArrayList<>();
        for (int i = rowStart; i < rowStart + 9; i++) {
            String card = name(player, i);
            if (player.getOpenInventory().getTopInventory().getItem(i).getType() != Material.PAPER) continue;
            String rank = card.substring(0, card.length() - 1);
            values.add(rank.equals("A") ? 11 : "JQK".contains(rank) ? 10 : Integer.parseInt(rank));
        }
        return values;
    }

    /** Blackjack rules worked out here: aces drop from 11 to 1 while the hand is over 21. */
    static int total(List<Integer> values) {
        int total = values.stream().mapToInt(Integer::intValue).sum();
        for (long aces = values.stream().filter(v -> v == 11).count(); total > 21 && aces > 0; aces--) total -= 10;
        return total;
    }

    /** What a settled hand pays back, stake included, with the default 3 to 2 for a blackjack. */
    static int payout(List<Integer> player, List<Integer> dealer, int stake) {
        int p = total(player), d = total(dealer);
        boolean playerBlackjack = player.size() == 2 && p == 21, dealerBlackjack = dealer.size() == 2 && d == 21;
        if (p > 21) return 0;
        if (playerBlackjack) return dealerBlackjack ? stake : stake + stake * 3 / 2;
        if (dealerBlackjack) return 0;
        return d > 21 || p > d ? 2 * stake : p == d ? stake : 0;
    }

    static Object field(Object target, String name) throws ReflectiveOperationException {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static void setField(Object target, String name, Object value) throws ReflectiveOperationException {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
