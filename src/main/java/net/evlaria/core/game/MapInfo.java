package net.evlaria.core.game;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Metadata shipped beside a round map as a {@code map.yml} inside the template directory:
 * where a player spawns ({@code spawn}) and named gameplay locations under {@code points}.
 *
 * <p>Stored as plain {@code x,y,z,yaw,pitch} lists; a missing file or a missing or too short
 * spawn list falls back to {@link #DEFAULT_SPAWN} at 0.5, 65, 0.5.
 */
public record MapInfo(String template, double[] spawn, Map<String, double[]> points) {

    /** Metadata file name inside a template directory. */
    public static final String FILE = "map.yml";

    /**
     * Order is x, y, z, yaw, pitch. The array is public and mutable and is shared by every map
     * without its own spawn.
     */
    public static final double[] DEFAULT_SPAWN = {0.5, 65.0, 0.5, 0.0, 0.0};

    public MapInfo {
        // Copying the map of points makes it unmodifiable; the arrays inside it are not copied.
        points = Map.copyOf(points);
    }

    public static MapInfo empty(String template) {
        return new MapInfo(template, DEFAULT_SPAWN, Map.of());
    }

    /** Reads {@code <folder>/map.yml}; a missing file yields {@link #empty(String)}. */
    public static MapInfo read(String template, Path folder) throws IOException {
        Path file = folder.resolve(FILE);
        if (!Files.isRegularFile(file)) {
            return empty(template);
        }
        YamlConfiguration yml;
        try (BufferedReader reader = Files.newBufferedReader(file)) {
            yml = YamlConfiguration.loadConfiguration(reader);
        }
        double[] spawn = coords(yml.getDoubleList("spawn")).orElse(DEFAULT_SPAWN);
        Map<String, double[]> points = new LinkedHashMap<>();
        ConfigurationSection section = yml.getConfigurationSection("points");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                // Points with fewer than three numbers are dropped; order follows the file thanks
                // to LinkedHashMap.
                coords(section.getDoubleList(key)).ifPresent(c -> points.put(key, c));
            }
        }
        return new MapInfo(template, spawn, points);
    }

    private static Optional<double[]> coords(List<Double> list) {
        // At least x, y and z are required; yaw and pitch default to 0, and values after the fifth
        // are ignored.
        if (list.size() < 3) {
            return Optional.empty();
        }
        double[] out = new double[5];
        for (int i = 0; i < Math.min(5, list.size()); i++) {
            out[i] = list.get(i);
        }
        return Optional.of(out);
    }

    /** The spawn point bound to {@code world}. */
    public Location spawn(World world) {
        return toLocation(world, spawn);
    }

    /** Looks up a named point from {@code map.yml}, bound to {@code world}. */
    public Optional<Location> point(World world, String name) {
        double[] c = points.get(name);
        return c == null ? Optional.empty() : Optional.of(toLocation(world, c));
    }

    private static Location toLocation(World world, double[] c) {
        return new Location(world, c[0], c[1], c[2], (float) c[3], (float) c[4]);
    }
}
