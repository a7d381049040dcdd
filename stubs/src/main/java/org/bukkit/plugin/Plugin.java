// Stand-in for the Paper API: a plug-in that the server enables and disables.
package org.bukkit.plugin;

public interface Plugin {
    String getName();

    void onEnable();

    void onDisable();
}
