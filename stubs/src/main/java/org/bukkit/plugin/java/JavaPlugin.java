// Stand-in for the Paper API: the base of a plug-in, with its data folder, its config.yml, its commands and its logger.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Keeps what the server passes to init and loads config.yml from the data folder lazily, so init
 * must run before getConfig, saveDefaultConfig or getLogger.
 */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private String name;
    private File dataFolder;
    private Map<String, PluginCommand> commands;
    private FileConfiguration config;
    private Logger logger;

    /** Called by the server that loads the plug-in, before onEnable. */
    public final void init(Server server, String name, File dataFolder, Map<String, PluginCommand> commands) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        this.commands = commands;
    }

    @Override
    public String getName() { return name; }

    @Override
    public void onEnable() {}

    @Override
    public void onDisable() {}

    public Server getServer() { return server; }

    public File getDataFolder() { return dataFolder; }

    public PluginCommand getCommand(String name) { return commands.get(name); }

    /** Copies the jar's config.yml into the data folder unless one is there already. */
    public void saveDefaultConfig() {
        File file = configFile();
        if (file.exists()) return;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, file.toPath());
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public FileConfiguration getConfig() {
        // Unlike Paper, which also sets the jar's config.yml as defaults, this stub reads only the
        // data folder's file, so missing keys get no default.
        if (config == null) {
            config = new FileConfiguration();
            File file = configFile();
            try {
                if (file.exists()) config.load(file);
            } catch (IOException ex) {
                getLogger().severe("Could not load " + file + ": " + ex);
            }
        }
        return config;
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile());
        } catch (IOException ex) {
            getLogger().severe("Could not save config.yml: " + ex);
        }
    }

    private File configFile() { return new File(dataFolder, "config.yml"); }

    /** Prints through the server's logger as "[Name] LEVEL: message". */
    public Logger getLogger() {
        if (logger == null) {
            logger = new Logger(name, null) {
                @Override
                public void log(LogRecord record) {
                    record.setMessage("[" + getName() + "] " + record.getLevel() + ": " + record.getMessage());
                    super.log(record);
                }
            };
            logger.setParent(server.getLogger());
        }
        return logger;
    }
}
