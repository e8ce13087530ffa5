// Stand-in for Paper's org.bukkit.plugin.java.JavaPlugin: the stand-in server sets it up through init.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin implements Plugin {

    private File dataFolder;

    private URLClassLoader jar;

    private Map<String, PluginCommand> commands;

    private Logger logger;

    private FileConfiguration config;

    private boolean enabled;

    /** Called by the stand-in server once, before the plug-in is enabled. */
    public final void init(File dataFolder, URLClassLoader jar, Map<String, PluginCommand> commands, Logger logger) {
        this.dataFolder = dataFolder;
        this.jar = jar;
        this.commands = commands;
        this.logger = logger;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        try (InputStream in = jar.findResource("config.yml").openStream()) {
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileConfiguration getConfig() {
        // Unlike JavaPlugin, no defaults from the jar's config.yml are attached to what is read.
        if (config == null) {
            Map<String, Object> values = Map.of();
            File file = new File(dataFolder, "config.yml");
            if (file.exists()) {
                try (Reader reader = Files.newBufferedReader(file.toPath())) {
                    // A malformed file throws here; Bukkit logs the error and goes on with an
                    // empty configuration.
                    Map<String, Object> loaded = new Yaml().load(reader);
                    values = loaded == null ? values : loaded;
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            config = new FileConfiguration(values);
        }
        return config;
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    public Logger getLogger() {
        return logger;
    }

}
