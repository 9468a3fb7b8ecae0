// Stand-in of Brigadier for the stand-in server in stubs/: written from this project's callers, not the real library.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** String arguments; only the single-word kind is provided. */
public final class StringArgumentType implements ArgumentType<String> {

    private static final StringArgumentType WORD = new StringArgumentType();

    private StringArgumentType() {
    }

    /** @return a type accepting one non-empty word of 0-9 A-Z a-z _ - . + */
    public static StringArgumentType word() {
        return WORD;
    }

    /**
     * Reads a string argument from a context.
     *
     * @param ctx the context
     * @param name the argument name
     * @return the value
     */
    public static String getString(CommandContext<?> ctx, String name) {
        return ctx.getArgument(name, String.class);
    }

    @Override
    public String parse(String token) {
        if (token.isEmpty()) {
            throw new CommandSyntaxException("Expected a word");
        }
        for (int i = 0; i < token.length(); i++) {
            if (!isWordChar(token.charAt(i))) {
                throw new CommandSyntaxException("Invalid character in word: " + token);
            }
        }
        return token;
    }

    private static boolean isWordChar(char c) {
        return (c >= '0' && c <= '9')
                || (c >= 'A' && c <= 'Z')
                || (c >= 'a' && c <= 'z')
                || c == '_' || c == '-' || c == '.' || c == '+';
    }
}
