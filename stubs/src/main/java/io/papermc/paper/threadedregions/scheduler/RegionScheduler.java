// Stand-in for Paper (stubs/), written from GarriVia's calls; not the real Paper API.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

/** One tick loop serves every region here. */
public final class RegionScheduler {
    private final Server server;

    public RegionScheduler(Server server) {
        this.server = server;
    }

    public void execute(Plugin plugin, Location location, Runnable run) {
        server.schedule(plugin, location.getWorld(), ignored -> run.run(), null, 1L, 0L);
    }
}
