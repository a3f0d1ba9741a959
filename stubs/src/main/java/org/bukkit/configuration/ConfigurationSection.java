// Stand-in for Paper (stubs/), written from GarriVia's calls; not the real Paper API.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A YAML mapping; paths here are single keys. */
public class ConfigurationSection {
    protected final Map<String, Object> values = new LinkedHashMap<>();

    /**
     * The deep flag is ignored, so only top-level keys come back; Bukkit with deep true also lists
     * nested keys as dotted paths.
     */
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(values.keySet());
    }

    public boolean contains(String path) {
        return values.containsKey(path);
    }

    public ConfigurationSection getConfigurationSection(String path) {
        if (!(values.get(path) instanceof Map<?, ?> map)) {
            return null;
        }
        ConfigurationSection section = new ConfigurationSection();
        map.forEach((key, value) -> section.values.put(String.valueOf(key), value));
        return section;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    /** Scalars as text; def for a missing value, a list or a section. */
    public String getString(String path, String def) {
        Object value = values.get(path);
        return value == null || value instanceof Map || value instanceof List ? def : value.toString();
    }

    public int getInt(String path) {
        return getInt(path, 0);
    }

    public int getInt(String path, int def) {
        return values.get(path) instanceof Number number ? number.intValue() : def;
    }

    public double getDouble(String path, double def) {
        return values.get(path) instanceof Number number ? number.doubleValue() : def;
    }

    public List<String> getStringList(String path) {
        return values.get(path) instanceof List<?> list
                ? list.stream().filter(item -> !(item instanceof Map || item instanceof List)).map(String::valueOf).toList()
                : List.of();
    }
}
