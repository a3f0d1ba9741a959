/*
 * Holds an immutable armor set definition: four pieces, command labels, a permission and pinata
 * settings, with nested records grouping the head, menu items, messages and sounds that a pinata
 * uses. Compact constructors copy the label set and lore lists so later changes by callers do not
 * leak in. Two helper classes precompute values. ParticlePattern fills fixed offset arrays once in
 * its constructor, and CountdownRenderer builds one colored label per second on first use and
 * caches it for every later call.
 */
package dev.garrivia.model;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;

/** Immutable armor set definition with its pieces, command labels and pinata settings. */
public record ArmorSet(
        String id,
        String pdcValue,
        ArmorPiece helmet,
        ArmorPiece chestplate,
        ArmorPiece leggings,
        ArmorPiece boots,
        Set<String> commandLabels,
        String permission,
        PinataSettings pinata) {

    /**
     * Set.copyOf returns an unmodifiable copy, throws on a null set or null label, and collapses
     * duplicate labels.
     */
    public ArmorSet {
        commandLabels = Set.copyOf(commandLabels);
    }

    /**
     * No separate name is stored; the set is named by its helmet.
     */
    public Component displayName() {
        return helmet.displayName();
    }

    /**
     * Pieces come in the order helmet, chestplate, leggings, boots, and List.of throws if any
     * piece is null.
     */
    public List<ArmorPiece> pieces() {
        return List.of(helmet, chestplate, leggings, boots);
    }

    public record ArmorPiece(Material material, Component displayName, List<Component> lore, Integer customModelData) {
        public ArmorPiece {
            // List.copyOf makes the lore unmodifiable and rejects null lines; HeadVisual and
            // MenuItem follow the same rule.
            lore = List.copyOf(lore);
        }
    }

    public record HeadVisual(
            Material material,
            Component displayName,
            List<Component> lore,
            Integer customModelData,
            String textureValue) {

        public HeadVisual {
            lore = List.copyOf(lore);
        }
    }

    public record MenuItem(Material material, Component displayName, List<Component> lore, Integer customModelData) {
        public MenuItem {
            lore = List.copyOf(lore);
        }
    }

    public record MenuSettings(
            Component title,
            MenuItem cancelItem,
            MenuItem fillerItem,
            MenuItem launchItem,
            SoundEffect returnSound) {
    }

    public record PinataMessages(
            Component noItems,
            Component returnedActionBar,
            Component startedPlayer,
            String launchedGlobal,
            String tenSecondsGlobal) {
    }

    /** Pinata launch, audiovisual, menu and message parameters. */
    public record PinataSettings(
            HeadVisual head,
            int countdownSeconds,
            CountdownRenderer countdownRenderer,
            Particle particle,
            ParticlePattern particlePattern,
            double particleExtra,
            SoundEffect launchSound,
            SoundEffect airSound,
            SoundEffect releaseSound,
            MenuSettings menu,
            PinataMessages messages) {

        /**
         * Clamping and caching happen in the renderer, so any int is accepted here.
         */
        public Component countdownLabel(int secondsRemaining) {
            return countdownRenderer.render(secondsRemaining);
        }
    }

    /** Evenly distributed (golden-angle) unit-sphere offsets scaled independently per axis. */
    public static final class ParticlePattern {
        /**
         * The golden angle is π(3 − √5), about 2.4 radians. Advancing theta by it each step keeps
         * successive points from lining up in columns around the sphere.
         */
        private static final double GOLDEN_ANGLE = Math.PI * (3.0 - Math.sqrt(5.0));

        private final double[] x;
        private final double[] y;
        private final double[] z;

        public ParticlePattern(int count, double radiusX, double radiusY, double radiusZ) {
            // A count of zero is allowed and yields an empty pattern whose size is 0.
            if (count < 0) throw new IllegalArgumentException("particle count cannot be negative");
            if (radiusX < 0 || radiusY < 0 || radiusZ < 0) {
                throw new IllegalArgumentException("particle radii cannot be negative");
            }

            x = new double[count];
            y = new double[count];
            z = new double[count];
            for (int i = 0; i < count; i++) {
                // The unit height steps evenly from just below 1 to just above −1 at bucket
                // midpoints; with count 4 the values are 0.75, 0.25, −0.25 and −0.75.
                double unitY = 1.0 - (2.0 * (i + 0.5) / count);
                // This is the horizontal radius of the unit sphere at that height, √(1 − y²), so y
                // = 0.75 gives about 0.661. The max guards against a tiny negative value from
                // rounding.
                double ringRadius = Math.sqrt(Math.max(0.0, 1.0 - (unitY * unitY)));
                double theta = GOLDEN_ANGLE * i;
                // Each axis is scaled by its own radius, so unequal radii stretch the sphere into
                // an ellipsoid.
                x[i] = Math.cos(theta) * ringRadius * radiusX;
                y[i] = unitY * radiusY;
                z[i] = Math.sin(theta) * ringRadius * radiusZ;
            }
        }

        public int size() {
            return x.length;
        }

        public double x(int index) {
            return x[index];
        }

        public double y(int index) {
            return y[index];
        }

        public double z(int index) {
            return z[index];
        }
    }

    /** Renders countdown labels, caching one component per second in a thread-safe array. */
    public static final class CountdownRenderer {
        private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();

        private final int totalSeconds;
        /**
         * The four color fields are MiniMessage templates, each given a "seconds" placeholder when
         * rendered.
         */
        private final String green;
        private final String yellow;
        private final String orange;
        private final String red;
        private final AtomicReferenceArray<Component> cache;

        public CountdownRenderer(int totalSeconds, String green, String yellow, String orange, String red) {
            this.totalSeconds = totalSeconds;
            this.green = green;
            this.yellow = yellow;
            this.orange = orange;
            this.red = red;
            // There is one cache slot per second from 0 through totalSeconds inclusive, which
            // matches the clamped range in render.
            cache = new AtomicReferenceArray<>(totalSeconds + 1);
        }

        public Component render(int secondsRemaining) {
            // The input is clamped to [0, totalSeconds], so with a total of 10, a value of 99
            // renders as 10 and −3 renders as 0.
            int bounded = Math.max(0, Math.min(secondsRemaining, totalSeconds));
            Component cached = cache.get(bounded);
            if (cached != null) return cached;

            // The ratio picks the template. With a total of 20: 16 gives 0.8 (green); 15 gives
            // exactly 0.75, which is not above 0.75 (yellow); 8 gives 0.4 (orange); and 5 gives
            // 0.25 (red).
            double remainingRatio = (double) bounded / totalSeconds;
            String mini = remainingRatio > 0.75 ? green
                    : remainingRatio > 0.50 ? yellow
                    : remainingRatio > 0.25 ? orange
                    : red;
            // Placeholder.unparsed inserts the number as literal text, not as MiniMessage markup.
            Component rendered = MINI_MESSAGE.deserialize(mini, Placeholder.unparsed("seconds", Integer.toString(bounded)));
            // If two threads render the same second at once, compareAndSet lets only the first
            // store its component and the other returns the stored one, so all callers share one
            // instance per second.
            return cache.compareAndSet(bounded, null, rendered) ? rendered : cache.get(bounded);
        }
    }

    public record SoundEffect(Sound sound, float volume, float pitch) {
    }
}
