// Stand-in for the Paper API: an item, shown by its meta: a name and lore lines.
package org.bukkit.inventory;

import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private ItemMeta meta = new Meta();

    /** The stand-in shows an item by its meta alone, so the type is not kept. */
    public ItemStack(Material type) {}

    public ItemMeta getItemMeta() { return meta; }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta;
        return true;
    }

    private static final class Meta implements ItemMeta {
        private Component displayName = Component.empty();
        private List<Component> lore = List.of();

        @Override
        public Component displayName() { return displayName; }

        @Override
        public void displayName(Component name) { displayName = name; }

        @Override
        public List<Component> lore() { return lore; }

        @Override
        public void lore(List<? extends Component> lines) { lore = lines == null ? List.of() : List.copyOf(lines); }
    }
}
