// Stand-in for the Paper API: a boss bar shown to the players added to it.
package org.bukkit.boss;

import org.bukkit.entity.Player;

public interface BossBar {
    void setTitle(String title);

    void setProgress(double progress);

    void setColor(BarColor color);

    void addPlayer(Player player);

    void removeAll();
}
