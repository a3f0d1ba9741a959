// Stand-in for Paper (stubs/), written from GarriVia's calls; not the real Paper API.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/** The loaded plugins and their event handlers. */
public final class PluginManager {
    private final Server server;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<RegisteredHandler> handlers = new CopyOnWriteArrayList<>();

    private record RegisteredHandler(Plugin plugin, Listener listener, Method method, EventHandler settings) {
    }

    public PluginManager(Server server) {
        this.server = server;
    }

    public List<JavaPlugin> getPlugins() {
        return List.copyOf(plugins);
    }

    public void addPlugin(JavaPlugin plugin) {
        plugins.add(plugin);
    }

    /** Finds the listener's @EventHandler methods; handlers run by priority, then in registration order. */
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned, while Bukkit also takes the listener class's own
        // non-public handler methods.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler settings = method.getAnnotation(EventHandler.class);
            if (settings != null && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new RegisteredHandler(plugin, listener, method, settings));
            }
        }
        handlers.sort(Comparator.comparing(handler -> handler.settings().priority()));
    }

    public void callEvent(Event event) {
        for (RegisteredHandler handler : handlers) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)
                    || handler.settings().ignoreCancelled() && event instanceof Cancellable cancellable
                    && cancellable.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException exception) {
                server.log(handler.plugin().getName(), Level.SEVERE,
                        "Could not pass event " + event.getClass().getSimpleName(), exception.getCause());
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }

    /** Registers the plugin's commands and calls onEnable; a plugin that fails there is disabled. */
    public void enablePlugin(JavaPlugin plugin) {
        plugin.commands().forEach(server.getCommandMap()::register);
        try {
            plugin.setEnabled(true);
        } catch (Throwable throwable) {
            server.log(plugin.getName(), Level.SEVERE, "Error occurred while enabling " + plugin.getName(), throwable);
            disablePlugin(plugin);
        }
    }

    /** Calls onDisable, then drops the plugin's tasks, handlers and commands. */
    public void disablePlugin(JavaPlugin plugin) {
        try {
            plugin.setEnabled(false);
        } catch (Throwable throwable) {
            server.log(plugin.getName(), Level.SEVERE, "Error occurred while disabling " + plugin.getName(), throwable);
        }
        server.cancelTasks(plugin);
        handlers.removeIf(handler -> handler.plugin() == plugin);
        plugin.commands().forEach(server.getCommandMap()::unregister);
    }
}
