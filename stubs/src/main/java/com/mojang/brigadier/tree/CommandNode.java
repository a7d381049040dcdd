// Stand-in for Brigadier: a node of the command grammar, with its children and the command it runs, if any.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private final Command<S> command;

    protected CommandNode(Command<S> command) { this.command = command; }

    public Command<S> getCommand() { return command; }

    public Collection<CommandNode<S>> getChildren() { return children.values(); }

    public void addChild(CommandNode<S> node) { children.put(node.getName(), node); }

    public abstract String getName();

    /** Reads this node's token, or throws leaving the error's reason. */
    public abstract void parse(StringReader reader) throws CommandSyntaxException;

    /** What this node suggests in completion. */
    public abstract Collection<String> getExamples();
}
