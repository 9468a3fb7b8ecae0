// Stand-in of Brigadier for the stand-in server in stubs/: written from this project's callers, not the real library.
package com.mojang.brigadier.context;

import java.util.Map;

/**
 * The source, input and parsed argument values of one command run.
 *
 * @param <S> the command source type
 */
public class CommandContext<S> {

    private final S source;
    private final String input;
    private final Map<String, Object> arguments;

    /**
     * Creates a context.
     *
     * @param source the command source
     * @param input the full input
     * @param arguments parsed argument values by node name (copied)
     */
    public CommandContext(S source, String input, Map<String, Object> arguments) {
        this.source = source;
        this.input = input;
        this.arguments = Map.copyOf(arguments);
    }

    /** @return the command source */
    public S getSource() {
        return source;
    }

    /**
     * Returns a parsed argument value.
     *
     * @param name the argument node name
     * @param clazz the expected value type
     * @param <V> the value type
     * @return the value
     * @throws IllegalArgumentException if there is no such argument
     * @throws ClassCastException if the value is not of the given type
     */
    public <V> V getArgument(String name, Class<V> clazz) {
        Object value = arguments.get(name);
        if (value == null) {
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        }
        // Unlike Brigadier, a mismatch or a primitive class like int.class throws
        // ClassCastException.
        return clazz.cast(value);
    }
}
