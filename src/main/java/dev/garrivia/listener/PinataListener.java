/*
 * Connects server events to the plugin. A bare slash command with no arguments is offered to the
 * plugin as a pinata label, and the command is cancelled only when the plugin reports it opened
 * one. Tab completion merges matching configured labels into the existing suggestions. Inventory
 * click, drag and close events and player quits go to the menu manager, and each join asks the
 * plugin to deliver recovery for the joining player's UUID.
 */
package dev.garrivia.listener;

import com.destroystokyo.paper.event.server.AsyncTabCompleteEvent;

import dev.garrivia.GarriViaPlugin;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Routes configured command labels and forwards inventory events to the menu manager. */
public final class PinataListener implements Listener {
    private final GarriViaPlugin plugin;

    public PinataListener(GarriViaPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onConfiguredCommand(PlayerCommandPreprocessEvent event) {
        String message = event.getMessage();
        // Messages shorter than two characters or not starting with a slash are ignored, so a lone
        // "/" never reaches the label lookup.
        if (message.length() < 2 || message.charAt(0) != '/') return;
        int separator = message.indexOf(' ');
        // A space means the command has arguments, so only bare labels such as "/pinata" are
        // routed here, while "/pinata x" falls through to normal handling.
        if (separator >= 0) return;
        String command = message.substring(1).toLowerCase(Locale.ROOT);
        // The event is cancelled only when openConfiguredPinata returns true, so unknown labels
        // continue to the server's own command dispatch.
        if (!plugin.openConfiguredPinata(event.getPlayer(), command)) return;
        event.setCancelled(true);
    }

    /**
     * With ignoreCancelled set to false, the menu manager still receives clicks and drags that
     * another listener already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onInventoryClick(InventoryClickEvent event) {
        plugin.menuManager().handleClick(event);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onInventoryDrag(InventoryDragEvent event) {
        plugin.menuManager().handleDrag(event);
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        plugin.menuManager().handleClose(event);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        plugin.deliverRecovery(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onQuit(PlayerQuitEvent event) {
        plugin.menuManager().handleQuit(event.getPlayer());
    }

    @EventHandler(ignoreCancelled = true)
    public void onConfiguredCommandTabComplete(AsyncTabCompleteEvent event) {
        // Only command buffers that start with a slash are completed here.
        if (!event.isCommand() || !event.getBuffer().startsWith("/")) return;
        String command = event.getBuffer().substring(1).toLowerCase(Locale.ROOT);
        // Once the typed text contains a space, the player is completing arguments rather than the
        // label, so the suggestions are left alone.
        if (command.indexOf(' ') >= 0) return;
        List<String> labels = plugin.commandLabels().stream().filter(label -> label.startsWith(command)).toList();
        if (labels.isEmpty()) return;
        // The LinkedHashSet drops labels the server already suggested, and the merged result is
        // then sorted, so a label never appears twice.
        LinkedHashSet<String> decorated = new LinkedHashSet<>(event.getCompletions());
        decorated.addAll(labels);
        event.setCompletions(decorated.stream().sorted().toList());
    }
}
