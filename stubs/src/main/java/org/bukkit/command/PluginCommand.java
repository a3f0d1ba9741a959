// Stand-in for Paper (stubs/), written from GarriVia's calls; not the real Paper API.
package org.bukkit.command;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.plugin.Plugin;

/** A command declared in plugin.yml, run by the executor the plugin sets. */
public final class PluginCommand extends Command implements PluginIdentifiableCommand {
    private final Plugin plugin;
    private final String usage;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, List<String> aliases, String permission, String usage, Plugin plugin) {
        super(name, aliases, permission);
        this.usage = usage;
        this.plugin = plugin;
    }

    @Override
    public Plugin getPlugin() {
        return plugin;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // A disabled plugin or an unset executor gives a message and false here, while Bukkit
        // throws a CommandException for a disabled plugin and uses the owning plugin as executor
        // when none is set.
        if (!plugin.isEnabled() || executor == null) {
            sender.sendMessage(Component.text("Cannot execute /" + label + ": " + plugin.getName() + " is disabled."));
            return false;
        }
        if (!testPermission(sender)) {
            return true;
        }
        boolean done = executor.onCommand(sender, this, label, args);
        if (!done && usage != null) {
            for (String line : usage.replace("<command>", label).split("\n")) {
                sender.sendMessage(Component.text(line));
            }
        }
        return done;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        return completer == null || !plugin.isEnabled() || !permits(sender)
                ? List.of() : completer.onTabComplete(sender, this, label, args);
    }
}
