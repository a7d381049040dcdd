// Stand-in for the Paper API: the server's commands by name.
package org.bukkit.command;

public interface CommandMap {
    Command getCommand(String name);
}
