package dev.garrivia.command;

import dev.garrivia.GarriViaPlugin;

import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** Executor and tab completer of /pinata &lt;id&gt;: opens a set's menu by its id. */
public final class ConfiguredPinataCommand implements CommandExecutor, TabCompleter {
    private final GarriViaPlugin plugin;

    public ConfiguredPinataCommand(GarriViaPlugin plugin) {
        this.plugin = plugin;
    }

    // False (the server then shows the usage) for the console, a missing id or an unknown one.
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return sender instanceof Player player && args.length == 1
                && plugin.openConfiguredPinataById(player, args[0]);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 1) {
            return List.of();
        }
        String prefix = args[0].toLowerCase(Locale.ROOT);
        return plugin.armorSetIds().stream().filter(id -> id.startsWith(prefix)).toList();
    }
}
