// Stand-in for Brigadier: reads a command line token by token.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader implements ImmutableStringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) { this.string = string; }

    public StringReader(StringReader other) {
        this.string = other.string;
        this.cursor = other.cursor;
    }

    @Override
    public String getString() { return string; }

    @Override
    public int getCursor() { return cursor; }

    public boolean canRead(int length) { return cursor + length <= string.length(); }

    @Override
    public boolean canRead() { return canRead(1); }

    public char peek() { return string.charAt(cursor); }

    public void skip() { cursor++; }

    /** Reads up to the next space. */
    public String readUnquotedString() {
        // Ends only at a space; Brigadier ends at any character but letters, digits and _-.+
        int start = cursor;
        while (canRead() && peek() != ' ') skip();
        return string.substring(start, cursor);
    }

    public int readInt() throws CommandSyntaxException {
        // Brigadier also reads a dot here, then rejects the number.
        int start = cursor;
        while (canRead() && (Character.isDigit(peek()) || peek() == '-')) skip();
        String number = string.substring(start, cursor);
        if (number.isEmpty()) throw new CommandSyntaxException(() -> "Expected integer");
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException ex) {
            cursor = start;
            throw new CommandSyntaxException(() -> "Invalid integer '" + number + "'");
        }
    }
}
