// Stand-in for Paper (stubs/), written from GarriVia's calls; not the real Paper API.
package org.bukkit.inventory.meta.components;

import java.util.List;

public final class CustomModelDataComponent {
    private List<Float> floats = List.of();

    public List<Float> getFloats() {
        return floats;
    }

    public void setFloats(List<Float> floats) {
        this.floats = List.copyOf(floats);
    }
}
