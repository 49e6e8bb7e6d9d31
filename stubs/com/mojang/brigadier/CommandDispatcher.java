// Stand-in for the host's Brigadier library (com.mojang:brigadier), not the real thing.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        // A literal registered twice stays as two roots and the first one wins; Brigadier merges
        // them into one node.
        roots.add(command);
    }

    /**
     * Runs a line for the source. Each word goes down the tree, to a literal of that word before an
     * argument, and only to nodes whose requirement the source meets; the last node must run
     * something. Anything else is an unknown or incomplete command.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        List<ArgumentBuilder<S, ?>> candidates = roots;
        ArgumentBuilder<S, ?> node = null;
        for (String token : tokenize(input)) {
            node = match(candidates, token, source, arguments);
            if (node == null) break;
            candidates = node.getArguments();
        }
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    private ArgumentBuilder<S, ?> match(List<ArgumentBuilder<S, ?>> candidates, String token, S source, Map<String, Object> arguments) {
        for (ArgumentBuilder<S, ?> node : candidates) {
            if (node instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().equals(token) && node.getRequirement().test(source)) {
                return node;
            }
        }
        for (ArgumentBuilder<S, ?> node : candidates) {
            if (node instanceof RequiredArgumentBuilder<?, ?> argument && node.getRequirement().test(source)) {
                try {
                    arguments.put(argument.getName(), argument.getType().parse(token));
                    return node;
                } catch (CommandSyntaxException e) {
                    // not this argument: try the next one
                }
            }
        }
        return null;
    }

    /** Splits a line into words; a "quoted phrase" is one word, without its quotes. */
    private static List<String> tokenize(String input) throws CommandSyntaxException {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        while (i < input.length()) {
            if (input.charAt(i) == ' ') {
                i++;
            } else if (input.charAt(i) == '"') {
                // Backslash escapes inside quotes are not read, unlike Brigadier's quoted strings.
                int end = input.indexOf('"', i + 1);
                if (end < 0) throw new CommandSyntaxException("Unclosed quoted string: " + input);
                tokens.add(input.substring(i + 1, end));
                i = end + 1;
            } else {
                int end = input.indexOf(' ', i);
                if (end < 0) end = input.length();
                tokens.add(input.substring(i, end));
                i = end;
            }
        }
        return tokens;
    }
}
