// Stand-in for the Paper API: a player on the server.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Sound;

public interface Player extends HumanEntity {
    boolean isOnline();

    void updateCommands();

    void playSound(Location location, Sound sound, float volume, float pitch);
}
