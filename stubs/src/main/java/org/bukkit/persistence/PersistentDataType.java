// Stand-in for Paper (stubs/), written from GarriVia's calls; not the real Paper API.
package org.bukkit.persistence;

/** The kinds of value a PersistentDataContainer stores. */
public final class PersistentDataType<T> {
    public static final PersistentDataType<String> STRING = new PersistentDataType<>(String.class);
    public static final PersistentDataType<Byte> BYTE = new PersistentDataType<>(Byte.class);
    public static final PersistentDataType<Integer> INTEGER = new PersistentDataType<>(Integer.class);

    private final Class<T> type;

    private PersistentDataType(Class<T> type) {
        this.type = type;
    }

    public Class<T> getComplexType() {
        return type;
    }
}
