// Stand-in for the Paper API: what owns an inventory; the plug-in's screens have no owner.
package org.bukkit.inventory;

public interface InventoryHolder {
}
