// Stand-in for Brigadier: holds a command grammar, parses command lines against it, completes and runs them.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new LiteralCommandNode<>("", null);

    public CommandNode<S> getRoot() { return root; }

    /** Never throws: the result's reader stops where no child of the last matched node accepts the input. */
    public ParseResults<S> parse(String command, S source) {
        return parseNodes(root, new StringReader(command), new CommandContextBuilder<>(source));
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContextBuilder<S> context) {
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        ParseResults<S> best = null;
        for (CommandNode<S> child : node.getChildren()) {
            StringReader reader = new StringReader(original);
            try {
                child.parse(reader);
                if (reader.canRead() && reader.peek() != ' ')
                    throw new CommandSyntaxException(() -> "Expected whitespace to end one argument, but found trailing data");
            } catch (CommandSyntaxException ex) {
                errors.put(child, ex);
                continue;
            }
            CommandContextBuilder<S> matched = context.copy().withNode(child, reader.getCursor());
            ParseResults<S> result;
            if (reader.canRead(2)) {
                reader.skip();
                result = parseNodes(child, reader, matched);
            } else {
                result = new ParseResults<>(matched, reader, Map.of());
            }
            // Of several branches, the one that read the whole input wins.
            if (best == null || best.getReader().canRead() && !result.getReader().canRead()) best = result;
        }
        return best != null ? best : new ParseResults<>(context, original, errors);
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.getReader().canRead()) {
            if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
            throw new CommandSyntaxException(() -> parse.getContext().getNodes().isEmpty() ? "Unknown command" : "Incorrect argument for command");
        }
        Command<S> command = parse.getContext().getLastChild().getCommand();
        if (command == null) throw new CommandSyntaxException(() -> "Unknown or incomplete command");
        // The context passed on holds only the source and the input, with none of the parsed
        // argument values that a Brigadier context carries.
        return command.run(parse.getContext().build(parse.getReader().getString()));
    }

    /** The suggestions of each child of the node matched before the cursor that start with the text typed there. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse, int cursor) {
        CommandNode<S> parent = root;
        int start = 0;
        for (ParsedCommandNode<S> parsed : parse.getContext().getNodes()) {
            if (parsed.getEnd() >= cursor) break;
            parent = parsed.getNode();
            start = parsed.getEnd() + 1;
        }
        String typed = parse.getReader().getString().substring(Math.min(start, cursor), cursor).toLowerCase(Locale.ROOT);
        // Suggestions come from each child's examples, filtered by a case-insensitive prefix;
        // Brigadier instead asks each child's listSuggestions or suggestion provider, and
        // getExamples plays no part in its completion.
        return CompletableFuture.completedFuture(new Suggestions(parent.getChildren().stream()
            .flatMap(child -> child.getExamples().stream())
            .filter(text -> text.toLowerCase(Locale.ROOT).startsWith(typed))
            .map(Suggestion::new)
            .toList()));
    }
}
