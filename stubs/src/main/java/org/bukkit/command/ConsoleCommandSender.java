// Stand-in for Paper (stubs/), written from GarriVia's calls; not the real Paper API.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

import org.bukkit.Server;

/** The server console: may do everything, prints what it is sent. */
public class ConsoleCommandSender implements CommandSender {
    private final Server server;

    public ConsoleCommandSender(Server server) {
        this.server = server;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public void sendMessage(Component message) {
        server.print(Server.plain(message));
    }

    @Override
    public boolean hasPermission(String permission) {
        // Always true here. Bukkit's console is judged as an operator, so a permission defaulting
        // to false is denied.
        return true;
    }
}
