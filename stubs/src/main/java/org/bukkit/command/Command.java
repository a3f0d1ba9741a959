// Stand-in for Paper (stubs/), written from GarriVia's calls; not the real Paper API.
package org.bukkit.command;

import java.util.List;

import net.kyori.adventure.text.Component;

public abstract class Command {
    private final String name;
    private final List<String> aliases;
    private final String permission;

    protected Command(String name, List<String> aliases, String permission) {
        this.name = name;
        this.aliases = List.copyOf(aliases);
        this.permission = permission;
    }

    public String getName() {
        return name;
    }

    public List<String> getAliases() {
        return aliases;
    }

    /** Whether the sender may run this command, without telling them. */
    public boolean permits(CommandSender sender) {
        return permission == null || sender.hasPermission(permission);
    }

    public boolean testPermission(CommandSender sender) {
        if (permits(sender)) {
            return true;
        }
        sender.sendMessage(Component.text(
                "I'm sorry, but you do not have permission to perform this command."));
        return false;
    }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        // This stub always returns an empty list, unlike Bukkit, whose default completes the names
        // of online players that match the last argument.
        return List.of();
    }
}
