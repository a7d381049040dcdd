// Stand-in for Brigadier: a read-only view of a reader over a command line.
package com.mojang.brigadier;

public interface ImmutableStringReader {
    String getString();

    int getCursor();

    boolean canRead();
}
