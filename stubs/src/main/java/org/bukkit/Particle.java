// Stand-in for Paper (stubs/), written from GarriVia's calls; not the real Paper API.
package org.bukkit;

/** The particles of the shipped sets; none of them needs extra data. */
public enum Particle {
    FIREWORK, END_ROD, TOTEM_OF_UNDYING;

    /** Void.class when the particle needs no extra data. */
    public Class<?> getDataType() {
        return Void.class;
    }
}
