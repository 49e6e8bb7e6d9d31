// Stand-in for the host's Brigadier library (com.mojang:brigadier), not the real thing.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

/** One word, or a "quoted phrase": the dispatcher hands the phrase over without its quotes. */
public class StringArgumentType implements ArgumentType<String> {
    public static StringArgumentType string() {
        return new StringArgumentType();
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(String token) {
        // Any token passes; Brigadier limits unquoted words to 0-9, A-Z, a-z and _-.+
        return token;
    }
}
