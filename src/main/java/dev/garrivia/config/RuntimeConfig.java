/*
 * Builds an immutable snapshot of armor sets, their command labels and global messages, and
 * rejects any input that breaks the size limits, the canonical format or the agreement between
 * indexes. The static factory `from` derives the command index from each set's labels and hands it
 * to the constructor. The constructor then checks the id index, then the command index against
 * labels recomputed from the already validated sets, then the messages. Only after all three pass
 * are the fields filled from unmodifiable copies. `Limits` checks itself in its compact
 * constructor, so every instance that reaches `RuntimeConfig` already meets its cross-field rules.
 */
package dev.garrivia.config;

import dev.garrivia.model.ArmorSet;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Snapshot inmutable, totalmente validado y listo para lecturas concurrentes.
 *
 * <p>La construcción valida cardinalidad, formato canónico, PDC y consistencia de
 * los índices. Si alguna condición falla, las bases y secciones de entrada quedan
 * intactas.</p>
 */
public final class RuntimeConfig {

    /**
     * Ids are 1 to 48 characters drawn from lowercase letters, digits, underscore and hyphen.
     */
    private static final Pattern VALID_ID = Pattern.compile("[a-z0-9_-]{1,48}");
    /**
     * A label must start with a letter or digit, so "-x" is rejected as a command even though it
     * would pass as an id; total length stays between 1 and 48.
     */
    private static final Pattern VALID_COMMAND_LABEL =
            Pattern.compile("[a-z0-9][a-z0-9_-]{0,47}");

    /**
     * Keys are canonical ids, and each value's `id()` equals its key.
     */
    private final Map<String, ArmorSet> byId;
    /**
     * Values are the set instances taken from the validated id index, not the ones passed in the
     * caller's command map.
     */
    private final Map<String, ArmorSet> byCommand;
    private final Map<String, String> messages;
    /**
     * Sorted in natural `String` order once, at construction time.
     */
    private final List<String> sortedIds;
    private final List<String> sortedCommandLabels;
    private final long revision;
    private final Limits limits;

    /** Límites explícitos aplicados al validar la configuración. */
    public record Limits(
            int maxArmorSets,
            int maxCommandsPerSet,
            int maxCommandLabels,
            int maxGlobalMessages,
            int maxCountdownSeconds,
            int maxActiveGlobal,
            int maxActivePerPlayer,
            int cooldownSeconds,
            int maxTotalItems,
            int animationPeriodTicks) {
        /**
         * DEFAULT passes the cross-field checks: 16 ≤ 1024 commands and 2 ≤ 32 active.
         */
        public static final Limits DEFAULT = new Limits(256, 16, 1024, 256, 3600, 32, 2, 15, 2880, 2);

        /**
         * Runs before the record fields are assigned and throws on the first rule that fails.
         */
        public Limits {
            requirePositive(maxArmorSets, "maxArmorSets");
            requirePositive(maxCommandsPerSet, "maxCommandsPerSet");
            requirePositive(maxCommandLabels, "maxCommandLabels");
            requirePositive(maxGlobalMessages, "maxGlobalMessages");
            requirePositive(maxCountdownSeconds, "maxCountdownSeconds");
            requirePositive(maxActiveGlobal, "maxActiveGlobal");
            requirePositive(maxActivePerPlayer, "maxActivePerPlayer");
            // Zero is allowed, which means no cooldown; 86400 is one day in seconds.
            if (cooldownSeconds < 0 || cooldownSeconds > 86_400) {
                throw new IllegalArgumentException("cooldownSeconds must be between 0 and 86400");
            }
            requirePositive(maxTotalItems, "maxTotalItems");
            // Only these five values pass, so for example 3 or 20 throws.
            if (animationPeriodTicks != 1 && animationPeriodTicks != 2 && animationPeriodTicks != 4
                    && animationPeriodTicks != 5 && animationPeriodTicks != 10) {
                throw new IllegalArgumentException("animationPeriodTicks must be 1, 2, 4, 5, or 10");
            }
            // A single set can never need more labels than the global label cap allows.
            if (maxCommandsPerSet > maxCommandLabels) {
                throw new IllegalArgumentException("maxCommandsPerSet cannot exceed maxCommandLabels");
            }
            if (maxActivePerPlayer > maxActiveGlobal) {
                throw new IllegalArgumentException("maxActivePerPlayer cannot exceed maxActiveGlobal");
            }
        }

        private static void requirePositive(int value, String property) {
            if (value < 1) {
                throw new IllegalArgumentException(property + " must be greater than zero");
            }
        }
    }

    public RuntimeConfig(
            Map<String, ArmorSet> byId,
            Map<String, ArmorSet> byCommand,
            Map<String, String> messages,
            long revision,
            Limits limits) {
        Objects.requireNonNull(byId, "byId");
        Objects.requireNonNull(byCommand, "byCommand");
        Objects.requireNonNull(messages, "messages");
        this.limits = Objects.requireNonNull(limits, "limits");
        // Zero is allowed and is the revision used by `empty()`.
        if (revision < 0) {
            throw new IllegalArgumentException("revision cannot be negative");
        }

        // Order matters here: the command index is checked against `idCopy`, so sets with bad ids
        // are rejected before their labels are examined.
        Map<String, ArmorSet> idCopy = validatedIdIndex(byId, limits);
        Map<String, ArmorSet> commandCopy = validatedCommandIndex(idCopy, byCommand, limits);
        Map<String, String> messageCopy = validatedMessages(messages, limits);

        // `Map.copyOf` yields unmodifiable maps, and the validated copies hold no null keys or
        // values. The sorted lists come from the mutable copies, and `toList()` also returns
        // unmodifiable lists.
        this.byId = Map.copyOf(idCopy);
        this.byCommand = Map.copyOf(commandCopy);
        this.messages = Map.copyOf(messageCopy);
        this.sortedIds = idCopy.keySet().stream().sorted().toList();
        this.sortedCommandLabels = commandCopy.keySet().stream().sorted().toList();
        this.revision = revision;
    }

    /** Construye el índice de comandos a partir de los sets y valida el snapshot resultante. */
    public static RuntimeConfig from(
            Map<String, ArmorSet> byId,
            Map<String, String> messages,
            long revision,
            Limits limits) {
        // `byId` is null-checked here because it is iterated before the constructor's own checks
        // run.
        Objects.requireNonNull(byId, "byId");
        Map<String, ArmorSet> byCommand = new HashMap<>();
        for (Map.Entry<String, ArmorSet> entry : byId.entrySet()) {
            ArmorSet set = Objects.requireNonNull(entry.getValue(), "armor set");
            for (String label : set.commandLabels()) {
                // `putIfAbsent` keeps the first set for each label. A label repeated inside the
                // same set is absorbed silently, while two different sets sharing a label throw.
                // Labels are not canonicalised here; the constructor rejects non-canonical ones.
                ArmorSet previous = byCommand.putIfAbsent(label, set);
                if (previous != null && !previous.id().equals(set.id())) {
                    throw new IllegalArgumentException("duplicate command /" + label + " in "
                            + previous.id() + " and " + set.id());
                }
            }
        }
        return new RuntimeConfig(byId, byCommand, messages, revision, limits);
    }

    /** Crea un snapshot vacío válido con límites por defecto. */
    public static RuntimeConfig empty() {
        return empty(Limits.DEFAULT);
    }

    public static RuntimeConfig empty(Limits limits) {
        // Empty maps pass every size check because each limit is at least 1.
        return new RuntimeConfig(Map.of(), Map.of(), Map.of(), 0L, limits);
    }

    public Map<String, ArmorSet> byId() { return byId; }
    public Map<String, ArmorSet> byCommand() { return byCommand; }
    public Map<String, String> messages() { return messages; }
    public List<String> sortedIds() { return sortedIds; }
    public List<String> sortedCommandLabels() { return sortedCommandLabels; }
    public long revision() { return revision; }
    public Limits limits() { return limits; }

    public ArmorSet armorSetById(String id) {
        // The lookup only lowercases and does not trim, so " iron" misses. It returns null for a
        // null or unknown id.
        return id == null ? null : byId.get(id.toLowerCase(Locale.ROOT));
    }

    public ArmorSet armorSetForCommand(String label) {
        return label == null ? null : byCommand.get(label.toLowerCase(Locale.ROOT));
    }

    public String message(String key) {
        // Message keys are matched exactly, with no case folding.
        return key == null ? null : messages.get(key);
    }

    private static Map<String, ArmorSet> validatedIdIndex(Map<String, ArmorSet> source, Limits limits) {
        // The size cap is checked before any entry is inspected.
        if (source.size() > limits.maxArmorSets()) {
            throw new IllegalArgumentException("too many armor sets: " + source.size()
                    + " (max " + limits.maxArmorSets() + ")");
        }
        Map<String, ArmorSet> result = new HashMap<>(mapCapacity(source.size()));
        // Maps each `pdcValue` to the first id that used it, so a clash can name both sets. Values
        // are compared case-sensitively.
        Map<String, String> pdcOwners = new HashMap<>(mapCapacity(source.size()));
        for (Map.Entry<String, ArmorSet> entry : source.entrySet()) {
            String id = requireCanonical(entry.getKey(), VALID_ID, "id");
            ArmorSet set = Objects.requireNonNull(entry.getValue(), "armor set para " + id);
            if (!id.equals(set.id())) {
                throw new IllegalArgumentException("index " + id + " points to set " + set.id());
            }
            if (set.pdcValue() == null || set.pdcValue().isBlank()) {
                throw new IllegalArgumentException("empty pdc-value in " + id);
            }
            String previousPdcOwner = pdcOwners.putIfAbsent(set.pdcValue(), id);
            if (previousPdcOwner != null) {
                throw new IllegalArgumentException("duplicate pdc-value in "
                        + previousPdcOwner + " and " + id);
            }
            if (set.commandLabels().isEmpty()) {
                throw new IllegalArgumentException("set " + id + " has no commands");
            }
            if (set.commandLabels().size() > limits.maxCommandsPerSet()) {
                throw new IllegalArgumentException("too many commands in " + id
                        + ": " + set.commandLabels().size() + " (max "
                        + limits.maxCommandsPerSet() + ")");
            }
            // With the default limit, 0 and 3601 throw, while 1 through 3600 pass.
            int countdown = set.pinata().countdownSeconds();
            if (countdown < 1 || countdown > limits.maxCountdownSeconds()) {
                throw new IllegalArgumentException("countdown-seconds is out of range in "
                        + id + ": " + countdown);
            }
            result.put(id, set);
        }
        return result;
    }

    private static Map<String, ArmorSet> validatedCommandIndex(
            Map<String, ArmorSet> byId,
            Map<String, ArmorSet> source,
            Limits limits) {
        if (source.size() > limits.maxCommandLabels()) {
            throw new IllegalArgumentException("too many command labels: " + source.size()
                    + " (max " + limits.maxCommandLabels() + ")");
        }
        // Rebuilds the label-to-set map from the validated sets instead of trusting `source`.
        // Labels that repeat within one set collapse into a single entry, just as they do in
        // `from`.
        Map<String, ArmorSet> expected = new HashMap<>(mapCapacity(source.size()));
        for (ArmorSet set : byId.values()) {
            for (String rawLabel : set.commandLabels()) {
                String label = requireCanonical(rawLabel, VALID_COMMAND_LABEL, "command");
                ArmorSet previous = expected.putIfAbsent(label, set);
                if (previous != null && !previous.id().equals(set.id())) {
                    throw new IllegalArgumentException("duplicate command /" + label + " in "
                            + previous.id() + " and " + set.id());
                }
            }
        }
        // Checked apart from the `source` size check, because `expected` can differ in size from
        // `source`.
        if (expected.size() > limits.maxCommandLabels()) {
            throw new IllegalArgumentException("too many command labels: " + expected.size()
                    + " (max " + limits.maxCommandLabels() + ")");
        }
        // Equal sizes, plus every `source` key appearing in `expected` with the same set id, prove
        // that both maps hold the same label set.
        if (source.size() != expected.size()) {
            throw new IllegalArgumentException("command index does not match the armor sets");
        }

        Map<String, ArmorSet> result = new HashMap<>(mapCapacity(source.size()));
        for (Map.Entry<String, ArmorSet> entry : source.entrySet()) {
            String label = requireCanonical(entry.getKey(), VALID_COMMAND_LABEL, "command");
            ArmorSet set = Objects.requireNonNull(entry.getValue(), "armor set para /" + label);
            ArmorSet canonical = expected.get(label);
            if (canonical == null || !canonical.id().equals(set.id())) {
                throw new IllegalArgumentException("index /" + label + " points to the wrong armor set");
            }
            // Stores the instance from `expected` so that `byCommand` and `byId` share the same
            // objects.
            result.put(label, canonical);
        }
        return result;
    }

    /**
     * Keys are not canonicalised, only required to be non-blank. Values must be non-null but may
     * be empty.
     */
    private static Map<String, String> validatedMessages(Map<String, String> source, Limits limits) {
        if (source.size() > limits.maxGlobalMessages()) {
            throw new IllegalArgumentException("too many global messages: " + source.size()
                    + " (max " + limits.maxGlobalMessages() + ")");
        }
        Map<String, String> result = new HashMap<>(mapCapacity(source.size()));
        for (Map.Entry<String, String> entry : source.entrySet()) {
            String key = Objects.requireNonNull(entry.getKey(), "message key");
            if (key.isBlank()) {
                throw new IllegalArgumentException("a message key is empty");
            }
            result.put(key, Objects.requireNonNull(entry.getValue(), "mensaje " + key));
        }
        return result;
    }

    private static String requireCanonical(String value, Pattern pattern, String property) {
        Objects.requireNonNull(value, property);
        // Values are rejected, not normalised. "Iron" fails because it differs from "iron", and "
        // iron" fails because it differs from its trimmed form. The regex check then follows.
        if (!value.equals(value.trim().toLowerCase(Locale.ROOT)) || !pattern.matcher(value).matches()) {
            throw new IllegalArgumentException("non-canonical " + property + ": " + value);
        }
        return value;
    }

    private static int mapCapacity(int size) {
        // Sizes the map so that `size` entries fit under the 0.75 load factor without a resize.
        // For example, 10 gives ceil(13.33) = 14, and 2 gives 3.
        return size < 3 ? size + 1 : (int) Math.ceil(size / 0.75d);
    }
}
