// Stand-in for Paper (stubs/), written from GarriVia's calls; not the real Paper API.
package org.bukkit.command;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The server's commands by name and alias. */
public final class CommandMap {
    private final Map<String, Command> known = new ConcurrentHashMap<>();

    public void register(Command command) {
        known.putIfAbsent(command.getName().toLowerCase(Locale.ROOT), command);
        command.getAliases().forEach(alias -> known.putIfAbsent(alias.toLowerCase(Locale.ROOT), command));
    }

    public void unregister(Command command) {
        known.values().removeIf(registered -> registered == command);
    }

    public Command getCommand(String label) {
        return known.get(label.toLowerCase(Locale.ROOT));
    }

    public Set<String> labels() {
        return known.keySet();
    }
}
