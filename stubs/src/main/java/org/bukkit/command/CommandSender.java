// Stand-in for the Paper API: whoever sends commands, a player or the console; an Adventure audience.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import org.bukkit.permissions.Permissible;

public interface CommandSender extends Permissible, Audience {
    String getName();
}
