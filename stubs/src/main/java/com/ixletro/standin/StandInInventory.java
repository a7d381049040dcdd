// Stand-in server: an inventory of numbered slots, which is also the screen that shows it under its title.
package com.ixletro.standin;

import net.kyori.adventure.text.Component;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class StandInInventory implements Inventory, InventoryView {
    private final Component title;
    private final ItemStack[] items;

    StandInInventory(Component title, int size) {
        this.title = title;
        this.items = new ItemStack[size];
    }

    @Override
    public Component title() { return title; }

    @Override
    public int getSize() { return items.length; }

    @Override
    public ItemStack getItem(int index) { return items[index]; }

    @Override
    public void setItem(int index, ItemStack item) { items[index] = item; }
}
