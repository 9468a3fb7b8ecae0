// Stand-in of Brigadier for the stand-in server in stubs/: written from this project's callers, not the real library.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Parses one input token into a value.
 *
 * @param <T> the value type
 */
public interface ArgumentType<T> {

    /**
     * Parses a token (input is split on single spaces).
     *
     * @param token the token
     * @return the parsed value
     * @throws CommandSyntaxException if the token is not valid for this type
     */
    T parse(String token);
}
