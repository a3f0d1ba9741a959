// Stand-in for Paper (stubs/), written from GarriVia's calls; not the real Paper API.
package com.destroystokyo.paper.event.server;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Unlike Paper's event, this one is built without a sender and has no getSender.
 */
public class AsyncTabCompleteEvent extends Event implements Cancellable {
    private final String buffer;
    private final boolean command;
    private List<String> completions;

    public AsyncTabCompleteEvent(String buffer, boolean command, List<String> completions) {
        this.buffer = buffer;
        this.command = command;
        this.completions = new ArrayList<>(completions);
    }

    public String getBuffer() {
        return buffer;
    }

    public boolean isCommand() {
        return command;
    }

    public List<String> getCompletions() {
        return completions;
    }

    public void setCompletions(List<String> completions) {
        this.completions = new ArrayList<>(completions);
    }
}
