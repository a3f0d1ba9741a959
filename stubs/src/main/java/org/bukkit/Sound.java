// Stand-in for Paper (stubs/), written from GarriVia's calls; not the real Paper API.
package org.bukkit;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** A sound event, known by its key through Registry.SOUND_EVENT. */
public record Sound(NamespacedKey key) {
    static final Map<NamespacedKey, Sound> BY_KEY = Stream.of(
            "entity.firework_rocket.launch", "entity.firework_rocket.blast", "entity.firework_rocket.twinkle",
            "entity.generic.explode", "entity.item.pickup", "block.note_block.pling", "block.note_block.bell",
            "block.amethyst_block.chime", "block.beacon.activate", "ui.toast.challenge_complete")
            .map(NamespacedKey::minecraft)
            .collect(Collectors.toMap(Function.identity(), Sound::new));
}
