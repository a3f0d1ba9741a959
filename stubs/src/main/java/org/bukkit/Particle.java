// Stand-in for Paper (stubs/), written from GarriVia's calls; not the real Paper API.
package org.bukkit;

public enum Particle {
    FIREWORK, END_ROD, TOTEM_OF_UNDYING, HAPPY_VILLAGER, HEART, NOTE, FLAME, CLOUD, ENCHANT,
    DUST(Object.class);

    private final Class<?> dataType;

    Particle() {
        this(Void.class);
    }

    Particle(Class<?> dataType) {
        this.dataType = dataType;
    }

    /** Void.class when the particle needs no extra data. */
    public Class<?> getDataType() {
        return dataType;
    }
}
