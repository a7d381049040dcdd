// Stand-in for Brigadier: the nodes that a command line matched, in order.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.List;

public class CommandContextBuilder<S> {
    private final S source;
    private final List<ParsedCommandNode<S>> nodes = new ArrayList<>();

    public CommandContextBuilder(S source) { this.source = source; }

    public CommandContextBuilder<S> copy() {
        CommandContextBuilder<S> copy = new CommandContextBuilder<>(source);
        copy.nodes.addAll(nodes);
        return copy;
    }

    public CommandContextBuilder<S> withNode(CommandNode<S> node, int end) {
        nodes.add(new ParsedCommandNode<>(node, end));
        return this;
    }

    public List<ParsedCommandNode<S>> getNodes() { return nodes; }

    /** The stand-in has no redirects, so the last child is this context itself. */
    public CommandContextBuilder<S> getLastChild() { return this; }

    /** The command of the last matched node; null where the input stops at a node that cannot run. */
    public Command<S> getCommand() { return nodes.isEmpty() ? null : nodes.getLast().getNode().getCommand(); }

    public CommandContext<S> build(String input) { return new CommandContext<>(source, input); }
}
