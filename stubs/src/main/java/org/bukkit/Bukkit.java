// Stand-in for Paper (stubs/), written from GarriVia's calls; not the real Paper API.
package org.bukkit;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** The running server, for static callers. */
public final class Bukkit {
    private static volatile Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /**
     * Replaces any earlier server, unlike Bukkit, which throws when a server is already set.
     */
    public static void setServer(Server running) {
        server = running;
    }

    public static Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return new Inventory(holder, size, title);
    }
}
