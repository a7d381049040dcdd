// Stand-in for the Paper API: the inventory screen a player has open.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

public interface InventoryView {
    Component title();
}
