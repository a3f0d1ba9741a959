// Stand-in for Paper (stubs/), written from GarriVia's calls; not the real Paper API.
package org.bukkit;

import java.util.Locale;
import java.util.regex.Pattern;

import org.bukkit.plugin.Plugin;

/** A namespace:key pair; a plugin's keys use its name in lower case as namespace. */
public record NamespacedKey(String namespace, String key) {
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9._-]+");
    private static final Pattern KEY = Pattern.compile("[a-z0-9/._-]+");

    public NamespacedKey {
        if (!NAMESPACE.matcher(namespace).matches() || !KEY.matcher(key).matches()) {
            throw new IllegalArgumentException("Invalid key " + namespace + ":" + key);
        }
    }

    public NamespacedKey(Plugin plugin, String key) {
        // The key is not lower-cased here, unlike Bukkit, which lower-cases it. Upper-case letters
        // fail the check.
        this(plugin.getName().toLowerCase(Locale.ROOT), key);
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey("minecraft", key);
    }

    /** Reads "namespace:key", or "key" in the minecraft namespace; null when invalid. */
    public static NamespacedKey fromString(String value) {
        // A leading colon, as in ":foo", gives null here, unlike Bukkit, which reads it as
        // minecraft:foo.
        int colon = value.indexOf(':');
        String namespace = colon < 0 ? "minecraft" : value.substring(0, colon);
        String key = value.substring(colon + 1);
        return NAMESPACE.matcher(namespace).matches() && KEY.matcher(key).matches()
                ? new NamespacedKey(namespace, key) : null;
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
