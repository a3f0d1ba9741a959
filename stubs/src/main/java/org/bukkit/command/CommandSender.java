// Stand-in for Paper (stubs/), written from GarriVia's calls; not the real Paper API.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {
    String getName();

    void sendMessage(Component message);

    boolean hasPermission(String permission);
}
