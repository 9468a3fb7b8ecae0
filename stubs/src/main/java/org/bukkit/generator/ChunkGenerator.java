// Stand-in of the Paper API for the stand-in server in stubs/: only what this project calls, not the real API.
package org.bukkit.generator;

/** Generates a world's terrain; one that overrides nothing leaves the world empty. */
public abstract class ChunkGenerator {
}
