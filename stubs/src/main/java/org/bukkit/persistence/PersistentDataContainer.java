// Stand-in for Paper (stubs/), written from GarriVia's calls; not the real Paper API.
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

/** Tagged values kept on an item or entity. */
public final class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public <T> void set(NamespacedKey key, PersistentDataType<T> type, T value) {
        // The type is ignored; Bukkit stores the value converted to its primitive type.
        values.put(key, value);
    }

    public <T> T get(NamespacedKey key, PersistentDataType<T> type) {
        Object value = values.get(key);
        // A wrong type gives null here; Bukkit throws.
        return type.getComplexType().isInstance(value) ? type.getComplexType().cast(value) : null;
    }

    public <T> boolean has(NamespacedKey key, PersistentDataType<T> type) {
        return get(key, type) != null;
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public Map<NamespacedKey, Object> values() {
        return values;
    }

    public PersistentDataContainer copy() {
        PersistentDataContainer copy = new PersistentDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PersistentDataContainer container && values.equals(container.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
