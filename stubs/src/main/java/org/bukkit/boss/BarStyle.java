// Stand-in for the Paper API: boss bar styles.
package org.bukkit.boss;

public enum BarStyle {
    SOLID
}
