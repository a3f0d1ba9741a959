// Stand-in for Paper (stubs/), written from GarriVia's calls; not the real Paper API.
package org.bukkit.plugin.java;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

/** A plugin loaded from its jar as Paper does: plugin.yml names the main class and declares the commands. */
public abstract class JavaPlugin implements Plugin {
    private static JavaPlugin.Loading loading;

    private final Server server;
    private final File file;
    private final String name;
    private final File dataFolder;
    private final Logger logger = Logger.getAnonymousLogger();
    private final Map<String, Object> description;
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private boolean enabled;

    private record Loading(Server server, File file, Map<String, Object> description) {
    }

    protected JavaPlugin() {
        Loading current = loading;
        if (current == null) {
            throw new IllegalStateException("A plugin is made by the server's plugin loader");
        }
        server = current.server();
        file = current.file();
        description = current.description();
        name = String.valueOf(current.description().get("name"));
        dataFolder = new File(server.getPluginsFolder(), name);
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                server.log(name, record.getLevel(), record.getMessage(), record.getThrown());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        Map<String, Map<String, Object>> declared = map(current.description().get("commands"));
        declared.forEach((command, values) -> {
            Map<String, Object> settings = values == null ? Map.of() : values;
            Object aliases = settings.get("aliases");
            commands.put(command.toLowerCase(Locale.ROOT), new PluginCommand(command,
                    aliases instanceof List<?> list ? list.stream().map(String::valueOf).toList()
                            : aliases == null ? List.of() : List.of(aliases.toString()),
                    (String) settings.get("permission"), (String) settings.get("usage"), this));
        });
    }

    /** Reads plugin.yml from the jar and makes its main class in a class loader of its own. */
    public static synchronized JavaPlugin load(Server server, File jar) throws IOException, ReflectiveOperationException {
        Map<String, Object> description;
        try (JarFile file = new JarFile(jar)) {
            JarEntry entry = file.getJarEntry("plugin.yml");
            if (entry == null) {
                throw new IOException(jar + " has no plugin.yml");
            }
            description = new Yaml().load(file.getInputStream(entry));
        }
        ClassLoader classLoader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, JavaPlugin.class.getClassLoader());
        loading = new Loading(server, jar, description);
        try {
            return (JavaPlugin) Class.forName(String.valueOf(description.get("main")), true, classLoader)
                    .getDeclaredConstructor().newInstance();
        } finally {
            loading = null;
        }
    }

    @SuppressWarnings("unchecked")
    public static <V> Map<String, V> map(Object value) {
        return value instanceof Map<?, ?> map ? (Map<String, V>) map : Map.of();
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public final String getName() {
        return name;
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

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    /** Calls onEnable or onDisable; the plugin counts as enabled while either runs. */
    public final void setEnabled(boolean enable) {
        if (enable == enabled) {
            return;
        }
        if (enable) {
            enabled = true;
            onEnable();
        } else {
            try {
                // While onDisable runs, isEnabled still gives true here, whereas Bukkit sets it
                // false before calling onDisable.
                onDisable();
            } finally {
                enabled = false;
            }
        }
    }

    /** plugin.yml as read. */
    public final Map<String, Object> getDescription() {
        // Bukkit gives a PluginDescriptionFile here, while this stub gives the parsed YAML map
        // itself.
        return description;
    }

    public final Collection<PluginCommand> commands() {
        return commands.values();
    }

    public final PluginCommand getCommand(String command) {
        // Only command names declared in plugin.yml are found here, not aliases, while Bukkit
        // looks the name up in the server's command map, which also resolves aliases.
        return commands.get(command.toLowerCase(Locale.ROOT));
    }

    /** A file of the plugin's jar, or null. */
    public final InputStream getResource(String path) {
        try (JarFile jar = new JarFile(file)) {
            JarEntry entry = jar.getJarEntry(path);
            return entry == null ? null : new ByteArrayInputStream(jar.getInputStream(entry).readAllBytes());
        } catch (IOException exception) {
            return null;
        }
    }

    /** Copies a file of the jar into the data folder. */
    public final void saveResource(String path, boolean replace) {
        File out = new File(dataFolder, path);
        try (InputStream in = getResource(path)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found in " + file);
            }
            if (out.exists() && !replace) {
                logger.warning("Could not save " + out + " because it already exists.");
                return;
            }
            Files.createDirectories(out.getParentFile().toPath());
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            logger.severe("Could not save " + out + ": " + exception.getMessage());
        }
    }

    public final void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) {
            saveResource("config.yml", false);
        }
    }
}
