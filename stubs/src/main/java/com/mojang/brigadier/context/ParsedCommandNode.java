// Stand-in for Brigadier: a node that a command line matched, and where it ends.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

public class ParsedCommandNode<S> {
    private final CommandNode<S> node;
    private final int end;

    public ParsedCommandNode(CommandNode<S> node, int end) {
        this.node = node;
        this.end = end;
    }

    public CommandNode<S> getNode() { return node; }

    public int getEnd() { return end; }
}
