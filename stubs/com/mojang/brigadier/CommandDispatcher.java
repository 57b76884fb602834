// Stand-in for Brigadier's CommandDispatcher: registers command trees and runs a line against them.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /**
     * Walks the tree word by word: at each node the first child that the source may use and
     * that reads the next word ends up chosen; the last node's command runs.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        while (reader.canRead()) {
            if (node != root) {
                reader.skip(); // the space between two words
            }
            CommandNode<S> next = null;
            CommandSyntaxException argumentError = null;
            // Brigadier parses every relevant child and keeps the best-ranked result; this stub
            // takes the first child that fits and follows no redirects.
            for (CommandNode<S> child : node.getChildren()) {
                if (!child.canUse(source)) {
                    continue;
                }
                int start = reader.getCursor();
                try {
                    if (child.parse(reader, arguments) && (!reader.canRead() || reader.peek() == ' ')) {
                        next = child;
                        break;
                    }
                } catch (CommandSyntaxException failure) {
                    argumentError = failure;
                }
                reader.setCursor(start);
            }
            if (next == null) {
                throw argumentError != null ? argumentError
                        : new CommandSyntaxException(node == root ? "Unknown command: " + input
                                : "Incorrect argument for command at: " + reader.getRemaining());
            }
            node = next;
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
