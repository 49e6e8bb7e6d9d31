// Stand-in for the host's Brigadier library (com.mojang:brigadier), not the real thing.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    /** Parses one token of the line: a word, or a quoted phrase without its quotes. */
    T parse(String token) throws CommandSyntaxException;
}
