// Stand-in server: a boss bar, printed with its players, title (colour codes left out), progress and colour
// on the tick after its title changes.
package com.ixletro.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

public class StandInBossBar implements BossBar {
    private final StandInServer server;
    private final List<Player> players = new ArrayList<>();
    private String title;
    private double progress = 1.0;
    private BarColor color;
    private boolean pending;

    StandInBossBar(StandInServer server, String title, BarColor color) {
        this.server = server;
        this.title = title;
        this.color = color;
    }

    @Override
    public void setTitle(String title) {
        if (title.equals(this.title)) return;
        this.title = title;
        if (!pending) server.runTask(null, this::show);
        pending = true;
    }

    private void show() {
        pending = false;
        if (players.isEmpty()) return;
        server.print("[boss bar: " + players.stream().map(Player::getName).collect(Collectors.joining(", ")) + "] "
            + title.replaceAll("\u00a7.", "") + " | " + String.format(Locale.ROOT, "%.2f", progress) + " | " + color);
    }

    /**
     * No range check here, unlike the Bukkit server, which throws IllegalArgumentException for
     * progress outside 0.0 to 1.0.
     */
    @Override
    public void setProgress(double progress) { this.progress = progress; }

    @Override
    public void setColor(BarColor color) { this.color = color; }

    @Override
    public void addPlayer(Player player) { players.add(player); }

    @Override
    public void removeAll() {
        players.clear();
        server.print("[boss bar removed]");
    }
}
