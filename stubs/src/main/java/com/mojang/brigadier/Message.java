// Stand-in for Brigadier: the text of an error.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
