// Stand-in for Paper (stubs/), written from GarriVia's calls; not the real Paper API.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** A task of the server's tick loop (or of its async pool), optionally bound to an entity. */
public final class ScheduledTask {
    private final Plugin plugin;
    private final Object owner;
    private final Consumer<ScheduledTask> action;
    private final Runnable retired;
    private final long period;
    private long due;
    private volatile boolean cancelled;

    public ScheduledTask(Plugin plugin, Object owner, Consumer<ScheduledTask> action, Runnable retired,
                         long due, long period) {
        this.plugin = plugin;
        this.owner = owner;
        this.action = action;
        this.retired = retired;
        this.due = due;
        this.period = period;
    }

    public Plugin getOwningPlugin() {
        return plugin;
    }

    public Object owner() {
        return owner;
    }

    public Runnable retired() {
        return retired;
    }

    public void cancel() {
        cancelled = true;
    }

    /** Runs the task when it is due at this tick; false once it is done. */
    public boolean runIfDue(long tick) {
        if (cancelled) {
            return false;
        }
        if (tick < due) {
            return true;
        }
        action.accept(this);
        due = tick + period;
        return period > 0 && !cancelled;
    }
}
