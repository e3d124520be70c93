// Stand-in for the game server's JavaPlugin: the data folder, bundled resources, config.yml and logger that the
// server hands a plug-in, and the hooks it calls. StandInServer does the plug-in loader's part through init.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {

    private File dataFolder;
    private Logger logger;
    private ConfigurationSection config;

    public void init(File dataFolder, Logger logger) {
        this.dataFolder = dataFolder;
        this.logger = logger;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    /** @return a file bundled with the plug-in, or null when there is none. */
    public InputStream getResource(String filename) {
        return getClass().getClassLoader().getResourceAsStream(filename);
    }

    public ConfigurationSection getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        Map<?, ?> values = null;
        try (Reader reader = Files.newBufferedReader(new File(dataFolder, "config.yml").toPath())) {
            values = new Yaml().load(reader);
        } catch (IOException e) {
            logger.severe("Could not load config.yml: " + e);
        }
        // Bukkit also sets the bundled config.yml as defaults. This stub doesn't, so a missing key
        // gives the caller's fallback.
        config = new ConfigurationSection(values == null ? Map.of() : values);
    }

    /** Copies the bundled config.yml into the data folder unless one is there already. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        try (InputStream input = getResource("config.yml")) {
            Files.createDirectories(dataFolder.toPath());
            Files.copy(input, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }
}
