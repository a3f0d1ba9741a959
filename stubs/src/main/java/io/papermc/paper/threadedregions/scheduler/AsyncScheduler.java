// Stand-in for Paper (stubs/), written from GarriVia's calls; not the real Paper API.
package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

/** Runs tasks on the server's pool, off the tick loop. */
public final class AsyncScheduler {
    private final Server server;

    public AsyncScheduler(Server server) {
        this.server = server;
    }

    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        return server.async(plugin, task);
    }

    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay, TimeUnit unit) {
        long ticks = Math.max(1L, unit.toMillis(delay) / 50L);
        return server.schedule(plugin, null, ignored -> runNow(plugin, task), null, ticks, 0L);
    }
}
