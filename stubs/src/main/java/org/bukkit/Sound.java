// Stand-in for the Paper API: the sounds that the plug-in plays.
package org.bukkit;

public enum Sound {
    ENTITY_PLAYER_LEVELUP, BLOCK_ANVIL_LAND, ENTITY_VILLAGER_NO, BLOCK_NOTE_BLOCK_BELL, BLOCK_NOTE_BLOCK_BASS
}
