// Stand-in for the Paper API: a chest-like inventory of numbered slots.
package org.bukkit.inventory;

public interface Inventory {
    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);
}
