/*
 * Hooks the casino into player connections. On join it first delivers winnings held for the
 * player, then calls the item discovery step, which the tests show leaves the player knowing both
 * casino recipes. On quit it hands the player to blackjack, then to roulette.
 */
package com.syvilix.villagersplus.casino;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Hands kept winnings over on join and settles a player's games on quit. */
final class ConnectionListener implements Listener {

    private final CasinoPlugin plugin;

    ConnectionListener(CasinoPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        plugin.payouts().deliver(event.getPlayer());
        plugin.items().discover(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        plugin.blackjack().onQuit(event.getPlayer());
        plugin.roulette().onQuit(event.getPlayer());
    }
}
