// Stand-in for Paper (stubs/), written from GarriVia's calls; not the real Paper API.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public final class GlobalRegionScheduler {
    private final Server server;

    public GlobalRegionScheduler(Server server) {
        this.server = server;
    }

    /** Runs on the next tick. */
    public void execute(Plugin plugin, Runnable run) {
        server.schedule(plugin, null, ignored -> run.run(), null, 1L, 0L);
    }
}
