// Stand-in for the Minecraft server's API (not the real server): only what the casino plugin calls.
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

/** Holds what it was given; nothing is drawn. */
public final class BossBar {
    private final List<Player> players = new ArrayList<>();
    private String title;
    private double progress = 1.0;

    public BossBar(String title) {
        this.title = title;
    }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public double getProgress() { return progress; }

    public void setProgress(double progress) {
        if (progress < 0 || progress > 1) throw new IllegalArgumentException("Progress must be between 0 and 1");
        this.progress = progress;
    }

    public List<Player> getPlayers() { return new ArrayList<>(players); }

    public void addPlayer(Player player) {
        if (!players.contains(player)) players.add(player);
    }

    public void removePlayer(Player player) { players.remove(player); }

    public void removeAll() { players.clear(); }
}
