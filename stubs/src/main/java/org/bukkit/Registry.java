// Stand-in for Paper (stubs/), written from GarriVia's calls; not the real Paper API.
package org.bukkit;

/** Looks values up by key. */
public interface Registry<T> {
    Registry<Sound> SOUND_EVENT = Sound.BY_KEY::get;

    T get(NamespacedKey key);
}
