// Stand-in of the Paper API for the stand-in server in stubs/: only what this project calls, not the real API.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** A configuration read from YAML with SnakeYAML. */
public class YamlConfiguration extends ConfigurationSection {

    /**
     * Throws IllegalArgumentException here where Bukkit throws its checked
     * InvalidConfigurationException.
     */
    public void loadFromString(String contents) {
        Object tree = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        if (tree != null && !(tree instanceof Map)) {
            throw new IllegalArgumentException("Top level is not a map");
        }
        load(tree == null ? Map.of() : (Map<?, ?>) tree);
    }


    /** Reads a file; a missing or broken one is logged and gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            Logger.getLogger("server").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            StringBuilder text = new StringBuilder();
            char[] buf = new char[4096];
            for (int n; (n = reader.read(buf)) > 0; ) {
                text.append(buf, 0, n);
            }
            config.loadFromString(text.toString());
        } catch (IOException | RuntimeException e) {
            Logger.getLogger("server").log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }
}
