// Stand-in for Brigadier: a node that reads a value of an argument type.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;

public class ArgumentCommandNode<S, T> extends CommandNode<S> {
    private final String name;
    private final ArgumentType<T> type;

    public ArgumentCommandNode(String name, ArgumentType<T> type, Command<S> command) {
        super(command);
        this.name = name;
        this.type = type;
    }

    @Override
    public String getName() { return name; }

    /**
     * The value read is dropped, unlike Brigadier, which stores it in the context for getArgument.
     */
    @Override
    public void parse(StringReader reader) throws CommandSyntaxException { type.parse(reader); }

    @Override
    public Collection<String> getExamples() { return type.getExamples(); }
}
