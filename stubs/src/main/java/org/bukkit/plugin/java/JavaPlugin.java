// Stand-in of the Paper API for the stand-in server in stubs/: only what this project calls, not the real API.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/** The base of a plugin's main class; the server sets it up before onLoad. */
public abstract class JavaPlugin implements Plugin {

    private Server server;
    private PluginMeta meta;
    private File dataFolder;
    private ClassLoader resources;
    private Logger logger;
    private boolean enabled;
    private YamlConfiguration config;

    /** Called once by the stand-in server after it made the instance. */
    public final void init(Server server, PluginMeta meta, File dataFolder, ClassLoader resources) {
        this.server = server;
        this.meta = meta;
        this.dataFolder = dataFolder;
        this.resources = resources;
        this.logger = Logger.getLogger(meta.getName());
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** Runs onEnable or onDisable when the state changes. */
    public final void setEnabled(boolean enable) {
        if (enabled != enable) {
            enabled = enable;
            if (enable) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final String getName() {
        return meta.getName();
    }

    public final PluginMeta getPluginMeta() {
        return meta;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    public final LifecycleEventManager<Plugin> getLifecycleManager() {
        return new LifecycleEventManager<>(this, server.lifecycleRegistrations());
    }

    /** A file of the plugin's jar, or null. */
    @Override
    public final InputStream getResource(String path) {
        return resources.getResourceAsStream(path);
    }

    /** Copies a file of the jar to the same path in the data folder. */
    @Override
    public void saveResource(String path, boolean replace) {
        File target = new File(dataFolder, path);
        try (InputStream in = getResource(path)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            }
            // An existing file is left silently; Bukkit logs a warning then.
            if (replace || !target.exists()) {
                Files.createDirectories(target.getParentFile().toPath());
                Files.write(target.toPath(), in.readAllBytes());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) {
            saveResource("config.yml", false);
        }
    }

    public YamlConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        // Unlike Bukkit, the jar's config.yml is not set as defaults, so a key missing from the
        // file gets none.
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }
}
