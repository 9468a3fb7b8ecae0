// Stand-in of Brigadier for the stand-in server in stubs/: written from this project's callers, not the real library.
package com.mojang.brigadier.exceptions;

/** Thrown for command input that cannot be parsed or does not lead to a command. */
public class CommandSyntaxException extends RuntimeException {

    /**
     * Unchecked here; Brigadier's extends Exception.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     *
     * @param message what was wrong with the input
     */
    public CommandSyntaxException(String message) {
        super(message);
    }
}
