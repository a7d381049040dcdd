// Stand-in for the Paper API: the item types that the plug-in names.
package org.bukkit;

public enum Material {
    CRAFTING_TABLE, BARRIER, ENDER_EYE, PLAYER_HEAD, CLOCK, PAPER, COMPARATOR, OAK_DOOR, GRAY_DYE, ARROW, LIME_CONCRETE
}
