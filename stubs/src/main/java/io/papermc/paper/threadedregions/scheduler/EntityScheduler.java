// Stand-in for Paper (stubs/), written from GarriVia's calls; not the real Paper API.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/** Runs tasks while its entity exists; once the entity is removed, their retired callbacks run instead. */
public final class EntityScheduler {
    private final Entity entity;

    public EntityScheduler(Entity entity) {
        this.entity = entity;
    }

    /** Null when the entity is already removed. */
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        return runDelayed(plugin, task, retired, 1L);
    }

    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delay) {
        return runAtFixedRate(plugin, task, retired, delay, 0L);
    }

    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired,
                                        long initialDelay, long period) {
        return plugin.getServer().schedule(plugin, entity, task, retired, initialDelay, period);
    }

    public boolean execute(Plugin plugin, Runnable run, Runnable retired, long delay) {
        return runDelayed(plugin, ignored -> run.run(), retired, delay) != null;
    }
}
