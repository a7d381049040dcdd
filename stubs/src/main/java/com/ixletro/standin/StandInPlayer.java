// Stand-in server: a player, played from the console; what it is shown, the screens it opens and the sounds
// it hears are printed.
package com.ixletro.standin;

import java.util.UUID;
import java.util.stream.Collectors;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class StandInPlayer extends StandInSender implements Player {
    /** The player's own inventory screen, open while no other is. */
    private static final StandInInventory CRAFTING = new StandInInventory(Component.text("Crafting"), 0);
    private final UUID id;
    private StandInInventory open;
    boolean online = true;

    StandInPlayer(StandInServer server, String name, UUID id) {
        super(server, name, false);
        this.id = id;
    }

    // Looked up by the plug-in by reflection, where a real server has the player's inner entity.
    public StandInPlayer getHandle() { return this; }

    public StandInServer.SourceStack createCommandSourceStack() { return StandInServer.source(this); }

    @Override
    public UUID getUniqueId() { return id; }

    @Override
    public boolean isOnline() { return online; }

    /** The stand-in has no game client whose command list would change. */
    @Override
    public void updateCommands() {}

    @Override
    public Location getLocation() { return new Location(); }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        server.print("[" + getName() + " sound] " + sound);
    }

    @Override
    public InventoryView getOpenInventory() { return open == null ? CRAFTING : open; }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        open = (StandInInventory) inventory;
        server.print("[" + getName() + " opens] " + StandInServer.plain(open.title()));
        for (int slot = 0; slot < open.getSize(); slot++) {
            ItemStack item = open.getItem(slot);
            if (item == null) continue;
            ItemMeta meta = item.getItemMeta();
            server.print("  slot " + slot + ": " + StandInServer.plain(meta.displayName()) + " - "
                + meta.lore().stream().map(StandInServer::plain).collect(Collectors.joining(" / ")));
        }
        return open;
    }

    @Override
    public void closeInventory() {
        if (open == null) return;
        StandInInventory closed = open;
        open = null;
        server.print("[" + getName() + " closes] " + StandInServer.plain(closed.title()));
        server.callEvent(new InventoryCloseEvent(closed, this));
    }
}
