// Stand-in for the Paper API: the server that runs the plug-ins, an audience of the console and every online player.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;
import net.kyori.adventure.audience.ForwardingAudience;
import net.kyori.adventure.text.Component;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server extends ForwardingAudience {
    Logger getLogger();

    PluginManager getPluginManager();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(UUID id);

    BukkitScheduler getScheduler();

    Inventory createInventory(InventoryHolder owner, int size, Component title);

    boolean dispatchCommand(CommandSender sender, String commandLine);

    List<World> getWorlds();

    CommandMap getCommandMap();

    BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags);
}
