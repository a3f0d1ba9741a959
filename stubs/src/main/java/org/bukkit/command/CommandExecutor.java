// Stand-in for Paper (stubs/), written from GarriVia's calls; not the real Paper API.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
