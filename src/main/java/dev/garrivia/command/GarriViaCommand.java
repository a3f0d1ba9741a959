/*
 * Handles /garrivia by dispatching on the lowercased first argument and the exact argument count:
 * give, create or reload run only with their right count, and anything else sends the admin-usage
 * message with the label filled in. onCommand always returns true, so the server never prints its
 * own usage. give looks up the online player and the armor set, builds the items, and adds them
 * through the player's entity scheduler. Tab completion offers the subcommands first, then online
 * player names and set ids for give. Options are filtered case-insensitively by the prefix of the
 * last argument.
 */
package dev.garrivia.command;

import dev.garrivia.GarriViaPlugin;
import dev.garrivia.model.ArmorSet;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Executor and tab completer of /garrivia: give, create and reload. */
public final class GarriViaCommand implements CommandExecutor, TabCompleter {
    private static final List<String> SUBCOMMANDS = List.of("give", "create", "reload");

    private final GarriViaPlugin plugin;

    public GarriViaCommand(GarriViaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String subcommand = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        if (subcommand.equals("give") && args.length == 3) {
            give(sender, args[1], args[2]);
        } else if (subcommand.equals("create") && args.length == 2) {
            plugin.requestCreate(sender, args[1]);
        } else if (subcommand.equals("reload") && args.length == 1) {
            plugin.requestReload(sender);
        } else {
            plugin.adminMessageWithPlaceholders(sender, "admin-usage", null, Map.of("label", label));
        }
        return true;
    }

    private void give(CommandSender sender, String playerName, String armorId) {
        Player target = plugin.getServer().getPlayerExact(playerName);
        if (target == null) {
            plugin.adminMessage(sender, "admin-player-offline", null, null);
            return;
        }
        ArmorSet armorSet = plugin.armorSetById(armorId);
        if (armorSet == null) {
            plugin.adminMessageWithPlaceholders(sender, "admin-unknown-armor", null, Map.of("id", armorId));
            return;
        }
        List<ItemStack> items = plugin.createArmorItems(armorSet);
        // The inventory change runs as a task on the target's entity scheduler. addItem returns
        // the stacks that did not fit, and each of them is dropped at the player's location. The
        // confirmation below is sent without waiting for this task to run.
        target.getScheduler().run(plugin, ignored -> target.getInventory()
                .addItem(items.toArray(ItemStack[]::new)).values()
                .forEach(item -> target.getWorld().dropItemNaturally(target.getLocation(), item)), null);
        plugin.adminMessageWithPlaceholders(sender, "armor-given", armorSet, Map.of("player", target.getName()));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        Collection<String> options = switch (args.length) {
            case 1 -> SUBCOMMANDS;
            case 2 -> args[0].equalsIgnoreCase("give")
                    ? plugin.getServer().getOnlinePlayers().stream().map(Player::getName).toList()
                    : List.of();
            case 3 -> args[0].equalsIgnoreCase("give") ? plugin.armorSetIds() : List.of();
            default -> List.of();
        };
        // The prefix is the last argument, which is empty right after a space, so every option
        // matches then. For example, "/garrivia give Al" offers the online names that start with
        // "al", ignoring case.
        String prefix = args[args.length - 1].toLowerCase(Locale.ROOT);
        return options.stream().filter(option -> option.toLowerCase(Locale.ROOT).startsWith(prefix)).toList();
    }
}
