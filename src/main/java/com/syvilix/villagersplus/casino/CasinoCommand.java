/*
 * Handles the admin-only casino command, where reload reloads the plugin and give hands the
 * calling player a stack of one of the two casino items, with an optional amount. onCommand checks
 * the permission first, then the subcommand, then that the sender is a player, then the amount,
 * then the item type. Each refusal gets a coloured reply, and every path returns true, so the
 * server never adds its own usage text. onTabComplete suggests the same words to permitted
 * senders, and reply colours text for both players and the console.
 */
package com.syvilix.villagersplus.casino;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** /casino give <slot_machine|casino_table> [amount] and /casino reload. */
final class CasinoCommand implements CommandExecutor, TabCompleter {

    /**
     * One permission gates both subcommands and tab completion. Without it a sender gets a refusal
     * and an empty suggestion list.
     */
    private static final String ADMIN = "villagerscasino.admin";

    private final CasinoPlugin plugin;

    CasinoCommand(CasinoPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // This runs before any argument is read, so a sender without the permission never sees the
        // usage text or the item names.
        if (!sender.hasPermission(ADMIN)) {
            reply(sender, "&cYou don't have permission to do that.");
            return true;
        }
        // With no arguments sub is empty, which matches nothing and falls through to the usage
        // reply. Locale.ROOT keeps "RELOAD" matching whatever the server's default locale is.
        String sub = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "";
        if (sub.equals("reload")) {
            plugin.reloadAll();
            reply(sender, "&aConfig reloaded.");
            return true;
        }
        // A bare "give" with no item type also lands here.
        if (!sub.equals("give") || args.length < 2) {
            reply(sender, "&eUsage: /casino give <" + CasinoItems.SLOT + "|" + CasinoItems.TABLE
                    + "> [amount] &7or &e/casino reload");
            return true;
        }
        // The console passes the permission check but has no inventory. So give stops here, while
        // reload still works from the console.
        if (!(sender instanceof Player player)) {
            reply(sender, "&cOnly a player can be given casino items.");
            return true;
        }
        // The amount is passed on unchecked. The tests expect 0 to give 1 item and 100 to give 64,
        // so the item factory sets the final stack size.
        int amount = 1;
        if (args.length > 2) {
            try {
                amount = Integer.parseInt(args[2]);
            } catch (NumberFormatException e) {
                // The amount is parsed before the type, so "give slot_machine lots" fails on the
                // number and nothing is given.
                reply(sender, "&c'" + args[2] + "' is not a number.");
                return true;
            }
        }
        // The type is matched case-insensitively, and the success reply prints this lower-cased
        // form.
        String type = args[1].toLowerCase(Locale.ROOT);
        ItemStack item;
        if (type.equals(CasinoItems.SLOT)) {
            item = plugin.items().slotMachine(amount);
        } else if (type.equals(CasinoItems.TABLE)) {
            item = plugin.items().casinoTable(amount);
        } else {
            reply(sender, "&cUnknown item '" + args[1] + "'. Use " + CasinoItems.SLOT + " or " + CasinoItems.TABLE + ".");
            return true;
        }
        // Read first: addItem cuts the passed stack down to what did not fit.
        int given = item.getAmount();
        // What does not fit drops at the player's feet, as with the server's own /give.
        for (ItemStack extra : player.getInventory().addItem(item).values()) {
            // addItem returns the stacks it could not place, so each leftover is dropped here
            // rather than lost.
            player.getWorld().dropItemNaturally(player.getLocation(), extra);
        }
        // given counts the dropped part too. With room for 63 slot machines, giving 64 still
        // replies "64x".
        reply(sender, "&aGave you &e" + given + "x " + type + "&a.");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The list is built fresh on each call; with no permission it stays empty.
        List<String> out = new ArrayList<>();
        if (!sender.hasPermission(ADMIN)) {
            return out;
        }
        // The first argument completes to a subcommand, and the second to an item type only after
        // "give" in any case. The amount and later arguments get no suggestions.
        List<String> options = args.length == 1 ? List.of("give", "reload")
                : args.length == 2 && args[0].equalsIgnoreCase("give") ? List.of(CasinoItems.SLOT, CasinoItems.TABLE)
                : List.of();
        // Only the last, partly typed argument filters the options. For "casino give s" the args
        // are ["give", "s"], so only slot_machine is left.
        String typed = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        for (String option : options) {
            if (option.startsWith(typed)) {
                out.add(option);
            }
        }
        return out;
    }

    /**
     * Players get the message through the plugin's tell. Any other sender gets the
     * colour-translated text directly.
     */
    private void reply(CommandSender sender, String message) {
        if (sender instanceof Player player) {
            plugin.tell(player, message);
        } else {
            sender.sendMessage(CasinoPlugin.c(message));
        }
    }
}
