// Stand-in for Brigadier: a node that matches one fixed word.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import java.util.List;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command) {
        super(command);
        this.literal = literal;
    }

    @Override
    public String getName() { return literal; }

    @Override
    public void parse(StringReader reader) throws CommandSyntaxException {
        // A mismatch leaves the cursor past the word; Brigadier resets it to the word's start.
        if (!reader.readUnquotedString().equals(literal)) throw new CommandSyntaxException(() -> "Expected literal " + literal);
    }

    @Override
    public Collection<String> getExamples() { return List.of(literal); }
}
