package com.syvilix.villagersplus.casino;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Keeps each player's blackjack session, one table at a time, and times out abandoned ones.
 */
final class BlackjackManager {

    /** A player who walks off mid-decision lets the dealer stand for them after this long. */
    private static final long PLAYER_TIMEOUT_SECONDS = 90;
    /** A between-hands stall (betting/result) frees the session after this long. */
    private static final long IDLE_TIMEOUT_SECONDS = 180;

    private final CasinoPlugin plugin;
    private final Map<UUID, BlackjackGame> games = new HashMap<>();
    private final BukkitTask watchdog;

    BlackjackManager(CasinoPlugin plugin) {
        this.plugin = plugin;
        // Runs once a second (every 20 ticks), starting one second after the manager is created.
        this.watchdog = Bukkit.getScheduler().runTaskTimer(plugin, this::tickSecond, 20L, 20L);
    }

    boolean hasHandInPlay(UUID id) {
        BlackjackGame game = games.get(id);
        return game != null && game.inHand();
    }

    /** Is any hand on this table alive? */
    boolean hasHandAt(Block chest) {
        String key = CasinoPlugin.key(chest);
        for (BlackjackGame game : games.values()) {
            if (game.inHand() && game.tableKey().equals(key)) {
                return true;
            }
        }
        return false;
    }

    void open(Player player, Block chest) {
        if (!plugin.isTableChest(chest)) {
            plugin.tell(player, "&cThis table is gone.");
            return;
        }
        UUID id = player.getUniqueId();
        String key = CasinoPlugin.key(chest);
        BlackjackGame game = games.get(id);
        // Only one session per player is kept; an idle session at another table is dropped and
        // replaced by a new one.
        if (game != null && !game.tableKey().equals(key)) {
            if (game.inHand()) {
                plugin.tell(player, "&cYou still have a hand in play at another table.");
                return;
            }
            games.remove(id);
            game = null;
        }
        if (game == null) {
            game = new BlackjackGame(plugin, this, player, chest);
            games.put(id, game);
        } else {
            game.render();
        }
        game.open(player);
    }

    /** The player left the table — drop the session, nothing owed. */
    void drop(UUID id) {
        games.remove(id);
    }

    /** The player quit: a live hand is settled and its payout deferred. */
    void onQuit(Player player) {
        // Removed before settling, so a quit player's session never outlives them; an idle one is
        // just dropped.
        BlackjackGame game = games.remove(player.getUniqueId());
        if (game != null && game.inHand()) {
            game.settleQuietly(true);
        }
    }

    /** The table vanished: refund its live bets. */
    void tableRemoved(Block chest) {
        String key = CasinoPlugin.key(chest);
        Iterator<BlackjackGame> it = games.values().iterator();
        while (it.hasNext()) {
            BlackjackGame game = it.next();
            if (game.tableKey().equals(key)) {
                game.refund();
                // The iterator is used so that entries can be removed while walking the map.
                it.remove();
            }
        }
    }

    /** Plugin disabling: refund every live hand and close the menus. */
    void shutdown() {
        watchdog.cancel();
        for (BlackjackGame game : games.values()) {
            game.refund();
        }
        games.clear();
    }

    /** One second of abandonment bookkeeping. */
    private void tickSecond() {
        // Copied because autoStand and the removal below change the map while it is being walked.
        List<BlackjackGame> snapshot = new ArrayList<>(games.values());
        for (BlackjackGame game : snapshot) {
            long idle = game.idleSeconds();
            if (game.phase() == BlackjackGame.Phase.PLAYER && idle > PLAYER_TIMEOUT_SECONDS) {
                game.autoStand(); // walked away mid-hand: the dealer stands
            } else if (!game.inHand() && idle > IDLE_TIMEOUT_SECONDS) {
                // nobody is playing from a closed menu — free the session
                Player player = Bukkit.getPlayer(game.id());
                // An idle session is kept while its menu is still open in front of an online
                // player.
                if (player == null || !game.isOpenFor(player)) {
                    games.remove(game.id());
                }
            }
        }
    }
}
