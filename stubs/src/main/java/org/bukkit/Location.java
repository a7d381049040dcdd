// Stand-in for the Paper API: a place in a world; the stand-in server has no positions, so it holds nothing.
package org.bukkit;

public class Location {
}
