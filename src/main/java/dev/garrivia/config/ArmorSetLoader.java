/*
 * Reads, checks and builds the plugin's piñata armor sets from one YAML file each under the data
 * folder's pinatas directory, and writes new set files from a bundled template. load reads every
 * set through loadArmorSets and parse, then reads the messages and limits from config.yml, and
 * hands all of it to RuntimeConfig.from together with the caller's revision. Each parse helper
 * throws IllegalArgumentException on the first bad value. loadArmorSets collects those per-file
 * messages so that one rejection lists every broken file at once. The loader keeps no state beyond
 * the plugin and the directory path.
 */
package dev.garrivia.config;

import dev.garrivia.GarriViaPlugin;
import dev.garrivia.model.ArmorSet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public final class ArmorSetLoader {

    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();
    /**
     * Set ids may be 1 to 48 lowercase letters, digits, underscores or hyphens, with no rule on
     * the first character, so "-x" passes here while commandLabel would reject it as a label.
     */
    private static final Pattern VALID_ID          = Pattern.compile("[a-z0-9_-]{1,48}");
    private static final Pattern VALID_PDC         = Pattern.compile("[a-z0-9._:/-]{1,128}");
    private static final Pattern VALID_PERMISSION  = Pattern.compile("[a-z0-9._-]{1,128}");
    private static final int     SCHEMA_VERSION    = 1;
    /**
     * 256 KiB, that is 262144 bytes; a larger file is rejected before it is read.
     */
    private static final long    MAX_FILE_BYTES    = 256L * 1024L;
    /**
     * Labels that a set may not take as its command name or alias, checked after normalization.
     */
    private static final Set<String> RESERVED_COMMANDS = Set.of("garrivia", "dpinatas");
    /**
     * Paths inside the plugin JAR and, at the same time, relative to the data folder, so the
     * existence check and saveResource refer to the same file.
     */
    private static final List<String> DEFAULTS = List.of(
            "pinatas/party_diamond.yml",
            "pinatas/celestial_netherite.yml",
            "pinatas/royal_gold.yml"
    );

    private final GarriViaPlugin plugin;
    private final Path directory;

    public ArmorSetLoader(GarriViaPlugin plugin) {
        this.plugin = plugin;
        // Every set file read, created or counted by this class lives directly in this directory.
        this.directory = plugin.getDataFolder().toPath().resolve("pinatas");
    }

    /**
     * Installs the starter files only when the directory truly lacks YAML armor
     * sets.
     */
    public void ensureDefaultFiles() {
        // Any *.yml file in the directory, valid or not, counts as present and stops the copy; the
        // defaults are written only into an empty directory. An IOException here becomes an
        // unchecked IllegalStateException.
        try {
            Files.createDirectories(directory);
            try (DirectoryStream<Path> existing = Files.newDirectoryStream(directory, "*.yml")) {
                if (existing.iterator().hasNext()) {
                    return;
                }
            }
            for (String resource : DEFAULTS) {
                Path destination = plugin.getDataFolder().toPath().resolve(resource);
                if (Files.notExists(destination)) {
                    plugin.saveResource(resource, false);
                }
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Could not create the pinatas directory", exception);
        }
    }

    /**
     * Writes a new set from the template under the normalized name, e.g. " Party " becomes
     * party.yml. Invalid names and existing files come back as a CreateResult; only template or
     * disk problems throw IOException.
     */
    public CreateResult createDefault(String requestedName) throws IOException {
        String id = normalized(requestedName);
        if (!VALID_ID.matcher(id).matches()) {
            return CreateResult.INVALID_NAME;
        }
        Files.createDirectories(directory);
        Path destination = directory.resolve(id + ".yml").normalize();
        // The resolved file must sit directly in the directory; any other location is reported as
        // ALREADY_EXISTS, as is an existing file of that name.
        if (!destination.getParent().equals(directory.normalize()) || Files.exists(destination)) {
            return CreateResult.ALREADY_EXISTS;
        }

        Path temporary = null;
        try (InputStream input = plugin.getResource("templates/default-pinata.yml")) {
            if (input == null) {
                throw new IOException("templates/default-pinata.yml is missing from the JAR");
            }
            // Every @ID@ marker in the template becomes the id, so the new file's id matches its
            // file name as parse requires.
            String template = new String(input.readAllBytes(), StandardCharsets.UTF_8).replace("@ID@", id);
            // The temporary file is created in the target directory so that the move below stays
            // on one file system and can be atomic.
            temporary = Files.createTempFile(directory, "pinata-" + id + "-", ".tmp");
            Files.writeString(temporary, template, StandardCharsets.UTF_8,
                    StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
            try {
                // If the target appears between the check above and this move, the move may fail
                // with FileAlreadyExistsException, which is reported as ALREADY_EXISTS and leaves
                // the other file untouched.
                Files.move(temporary, destination, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException exception) {
                try {
                    // Without REPLACE_EXISTING this plain move also refuses to overwrite an
                    // existing file.
                    Files.move(temporary, destination);
                } catch (FileAlreadyExistsException alreadyExists) {
                    return CreateResult.ALREADY_EXISTS;
                }
            } catch (FileAlreadyExistsException exception) {
                return CreateResult.ALREADY_EXISTS;
            }
        } finally {
            // After a successful move the temporary path no longer exists and this does nothing.
            // On any early return or exception it removes the partly written file.
            if (temporary != null) {
                Files.deleteIfExists(temporary);
            }
        }
        return CreateResult.CREATED;
    }

    /**
     * Throws IllegalArgumentException when a set file or config.yml is invalid, so a caller
     * receives either a complete RuntimeConfig or none.
     */
    public RuntimeConfig load(long revision) {
        Map<String, ArmorSet> armorSets = loadArmorSets();

        YamlConfiguration global = loadYaml(plugin.getDataFolder().toPath().resolve("config.yml"));
        ConfigurationSection messagesSection = requireSection(global, "messages", "config.yml");
        Map<String, String> messages = new LinkedHashMap<>();
        // Only top-level keys are read, and each must hold a non-blank string, or the whole load
        // fails.
        for (String key : messagesSection.getKeys(false)) {
            messages.put(key, requireString(messagesSection, key, "config.yml"));
        }

        RuntimeConfig.Limits defaults = RuntimeConfig.Limits.DEFAULT;
        ConfigurationSection limits = requireSection(global, "limits", "config.yml");
        // The first five limits always take their built-in defaults. Only the last five come from
        // config.yml and fall back to the defaults when a key is absent.
        RuntimeConfig.Limits configuredLimits = new RuntimeConfig.Limits(
                defaults.maxArmorSets(), defaults.maxCommandsPerSet(), defaults.maxCommandLabels(),
                defaults.maxGlobalMessages(), defaults.maxCountdownSeconds(),
                limits.getInt("max-active-global", defaults.maxActiveGlobal()),
                limits.getInt("max-active-per-player", defaults.maxActivePerPlayer()),
                limits.getInt("cooldown-seconds", defaults.cooldownSeconds()),
                limits.getInt("max-total-items", defaults.maxTotalItems()),
                limits.getInt("animation-period-ticks", defaults.animationPeriodTicks())
        );
        return RuntimeConfig.from(armorSets, messages, revision, configuredLimits);
    }

    private Map<String, ArmorSet> loadArmorSets() {
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory, "*.yml")) {
            stream.forEach(files::add);
        } catch (IOException exception) {
            throw new IllegalArgumentException("Could not read plugins/GarriVia/pinatas", exception);
        }
        // Sorting by name makes the error list and the duplicate check run in the same order on
        // every load: of two files giving one id, the name that sorts first keeps it.
        files.sort(Comparator.comparing(path -> path.getFileName().toString()));
        // The count is checked against the built-in default maximum, before any file is parsed.
        if (files.size() > RuntimeConfig.Limits.DEFAULT.maxArmorSets()) {
            throw new IllegalArgumentException("Too many pinata files: " + files.size());
        }

        Map<String, ArmorSet> loaded = new LinkedHashMap<>();
        List<String> errors = new ArrayList<>();
        for (Path file : files) {
            String node = file.getFileName().toString();
            try {
                // With NOFOLLOW_LINKS a symbolic link is never treated as a regular file, so links
                // and directories named *.yml are rejected.
                if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                        || Files.isSymbolicLink(file)) {
                    throw new IllegalArgumentException("not a regular file");
                }
                if (Files.size(file) > MAX_FILE_BYTES) {
                    throw new IllegalArgumentException("exceeds 256 KiB");
                }
                ArmorSet armorSet = parse(node, loadYaml(file));
                // Duplicates are possible because ids and file names are compared lowercased: on a
                // case-sensitive disk, Gold.yml and gold.yml both yield id gold.
                ArmorSet previous = loaded.putIfAbsent(armorSet.id(), armorSet);
                if (previous != null) {
                    throw new IllegalArgumentException("duplicate id: " + armorSet.id());
                }
            } catch (IOException | IllegalArgumentException exception) {
                // One broken file does not stop the loop; its message is kept and the remaining
                // files are still checked.
                errors.add(node + ": " + exception.getMessage());
            }
        }
        if (!errors.isEmpty()) {
            throw new IllegalArgumentException("Configuration rejected:\n - "
                    + String.join("\n - ", errors));
        }
        // Map.copyOf gives an unmodifiable map whose iteration order is unspecified, so callers
        // must not depend on the sorted file order.
        return Map.copyOf(loaded);
    }

    private static YamlConfiguration loadYaml(Path file) {
        YamlConfiguration configuration = new YamlConfiguration();
        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            configuration.load(reader);
            return configuration;
        } catch (IOException | InvalidConfigurationException exception) {
            // Read and syntax errors become IllegalArgumentException so loadArmorSets can collect
            // them like any other rejection.
            throw new IllegalArgumentException("Invalid YAML in " + file.getFileName()
                    + ": " + exception.getMessage(), exception);
        }
    }

    private ArmorSet parse(String node, ConfigurationSection section) {
        // A missing key reads as -1, so a file without schema-version is rejected.
        if (section.getInt("schema-version", -1) != SCHEMA_VERSION) {
            throw new IllegalArgumentException("schema-version must be " + SCHEMA_VERSION);
        }
        String id = normalized(requireString(section, "id", node));
        if (!VALID_ID.matcher(id).matches()) {
            throw new IllegalArgumentException("invalid id; use only a-z, 0-9, hyphens, or underscores (maximum 48)");
        }
        // The expected id is the file name without ".yml", lowercased, e.g. Royal_Gold.yml gives
        // royal_gold.
        String expectedId = node.substring(0, node.length() - ".yml".length()).toLowerCase(Locale.ROOT);
        if (!expectedId.equals(id)) {
            throw new IllegalArgumentException("the file name must match id: " + id + ".yml");
        }

        ConfigurationSection armor = requireSection(section, "armor", node);
        ArmorSet.ArmorPiece helmet = parseArmorPiece(armor, "helmet", node);
        ArmorSet.ArmorPiece chestplate = parseArmorPiece(armor, "chestplate", node);
        ArmorSet.ArmorPiece leggings = parseArmorPiece(armor, "leggings", node);
        ArmorSet.ArmorPiece boots = parseArmorPiece(armor, "boots", node);

        String pdcValue = requireString(section, "pdc-value", node);
        if (!VALID_PDC.matcher(pdcValue).matches()) {
            throw new IllegalArgumentException("invalid pdc-value");
        }

        ConfigurationSection command = requireSection(section, "command", node);
        // The insertion-ordered set keeps the name first and drops aliases that normalize to a
        // label already present, e.g. "/Party" and "party".
        Set<String> commands = new LinkedHashSet<>();
        commands.add(commandLabel(requireString(command, "name", node)));
        for (String alias : command.getStringList("aliases")) {
            commands.add(commandLabel(alias));
        }
        String permission = requireString(section, "permission", node);
        if (!VALID_PERMISSION.matcher(permission).matches()) {
            throw new IllegalArgumentException("invalid permission");
        }

        ConfigurationSection pinata = requireSection(section, "pinata", node);
        ArmorSet.HeadVisual head = parseHead(pinata, node);
        // The countdown defaults to 30 seconds and must lie between 1 and the built-in maximum.
        int countdown = bounded(pinata.getInt("countdown-seconds", 30), 1,
                RuntimeConfig.Limits.DEFAULT.maxCountdownSeconds(), "countdown-seconds");
        ConfigurationSection hologram = requireSection(pinata, "hologram", node);
        ArmorSet.CountdownRenderer countdownRenderer = new ArmorSet.CountdownRenderer(countdown,
                requireString(hologram, "green", node), requireString(hologram, "yellow", node),
                requireString(hologram, "orange", node), requireString(hologram, "red", node));

        ConfigurationSection particle = requireSection(pinata, "particle", node);
        Particle particleType = enumValue(Particle.class, requireString(particle, "type", node), "particle.type");
        // Only particle types that need no extra data are accepted, since the pattern below has no
        // field for such data.
        if (particleType.getDataType() != Void.class) {
            throw new IllegalArgumentException("particle.type requires additional data: " + particleType);
        }
        // Count defaults to 16 within 0 to 200; each offset must lie between 0 and 10.
        ArmorSet.ParticlePattern particlePattern = new ArmorSet.ParticlePattern(
                bounded(particle.getInt("count", 16), 0, 200, "particle.count"),
                bounded(particle.getDouble("offset-x", 1.25D), 0.0D, 10.0D, "particle.offset-x"),
                bounded(particle.getDouble("offset-y", 0.75D), 0.0D, 10.0D, "particle.offset-y"),
                bounded(particle.getDouble("offset-z", 1.25D), 0.0D, 10.0D, "particle.offset-z"));
        double extra = bounded(particle.getDouble("extra", 0.02D), 0.0D, 10.0D, "particle.extra");
        ArmorSet.SoundEffect launchSound = parseSound(pinata, "launch-sound", node);
        ArmorSet.SoundEffect airSound = parseSound(pinata, "air-sound", node);
        ArmorSet.SoundEffect releaseSound = parseSound(pinata, "release-sound", node);
        ArmorSet.MenuSettings menu = parseMenu(section, node);
        ArmorSet.PinataMessages messages = parseMessages(section, node);

        return new ArmorSet(id, pdcValue, helmet, chestplate, leggings, boots,
                commands, permission, new ArmorSet.PinataSettings(head, countdown,
                countdownRenderer, particleType, particlePattern, extra, launchSound,
                airSound, releaseSound, menu, messages));
    }

    private ArmorSet.MenuSettings parseMenu(ConfigurationSection root, String node) {
        ConfigurationSection menu = requireSection(root, "menu", node);
        // The filler item is read with forced empty text, so it needs no name and any lore it has
        // is ignored.
        return new ArmorSet.MenuSettings(
                MINI_MESSAGE.deserialize(requireString(menu, "title", node)),
                parseMenuItem(menu, "cancel", node, false),
                parseMenuItem(menu, "filler", node, true),
                parseMenuItem(menu, "launch", node, false),
                parseSound(menu, "return-sound", node));
    }

    private ArmorSet.PinataMessages parseMessages(ConfigurationSection root, String node) {
        ConfigurationSection messages = requireSection(root, "messages", node);
        // The first three messages are parsed into components now; the two global messages are
        // kept as raw strings.
        return new ArmorSet.PinataMessages(
                MINI_MESSAGE.deserialize(requireString(messages, "no-items", node)),
                MINI_MESSAGE.deserialize(requireString(messages, "returned-actionbar", node)),
                MINI_MESSAGE.deserialize(requireString(messages, "started-player", node)),
                requireString(messages, "launched-global", node),
                requireString(messages, "ten-seconds-global", node));
    }

    private ArmorSet.MenuItem parseMenuItem(ConfigurationSection menu, String path, String node, boolean forceEmptyText) {
        ConfigurationSection item = requireSection(menu, path, node);
        Component name = forceEmptyText ? Component.empty()
                : MINI_MESSAGE.deserialize(requireString(item, "name", node));
        List<Component> lore = forceEmptyText ? List.of()
                : item.getStringList("lore").stream().map(MINI_MESSAGE::deserialize).toList();
        return new ArmorSet.MenuItem(itemMaterial(item, "menu." + path), name, lore,
                item.contains("custom-model-data") ? item.getInt("custom-model-data") : null);
    }

    private ArmorSet.ArmorPiece parseArmorPiece(ConfigurationSection armor, String slot, String node) {
        ConfigurationSection item = requireSection(armor, slot, node);
        return new ArmorSet.ArmorPiece(itemMaterial(item, slot),
                MINI_MESSAGE.deserialize(requireString(item, "name", node)),
                item.getStringList("lore").stream().map(MINI_MESSAGE::deserialize).toList(),
                item.contains("custom-model-data") ? item.getInt("custom-model-data") : null);
    }

    private ArmorSet.HeadVisual parseHead(ConfigurationSection pinata, String node) {
        ConfigurationSection head = requireSection(pinata, "head", node);
        Material material = itemMaterial(head, "pinata.head");
        // Any item material whose name ends in _HEAD is accepted, PLAYER_HEAD included.
        if (!material.name().endsWith("_HEAD") && material != Material.PLAYER_HEAD) {
            throw new IllegalArgumentException("pinata.head.material must be a head: " + material);
        }
        String textureValue = null;
        // An absent or blank skin-url leaves the texture value null.
        String configuredUrl = head.getString("skin-url", "").trim();
        if (!configuredUrl.isEmpty()) {
            if (material != Material.PLAYER_HEAD) {
                throw new IllegalArgumentException("skin-url can only be used with PLAYER_HEAD");
            }
            try {
                URI uri = URI.create(configuredUrl);
                if (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())) {
                    throw new IllegalArgumentException("skin-url must use http or https");
                }
                URL skinUrl = uri.toURL();
                // The URL is written into a textures JSON object and then Base64-encoded to give
                // the texture value stored on the head.
                String textureJson = "{\"textures\":{\"SKIN\":{\"url\":\"" + skinUrl.toExternalForm() + "\"}}}";
                textureValue = Base64.getEncoder().encodeToString(textureJson.getBytes(StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new IllegalArgumentException("invalid skin-url: " + configuredUrl);
            }
        }
        return new ArmorSet.HeadVisual(material,
                MINI_MESSAGE.deserialize(requireString(head, "name", node)),
                head.getStringList("lore").stream().map(MINI_MESSAGE::deserialize).toList(),
                head.contains("custom-model-data") ? head.getInt("custom-model-data") : null,
                textureValue);
    }

    private ArmorSet.SoundEffect parseSound(ConfigurationSection parent, String path, String node) {
        ConfigurationSection section = requireSection(parent, path, node);
        // fromString returns null for text that cannot form a namespaced key, which is reported as
        // invalid; a well-formed key must also exist in the sound registry.
        NamespacedKey key = NamespacedKey.fromString(requireString(section, "key", node));
        if (key == null) {
            throw new IllegalArgumentException(path + ".key is invalid");
        }
        Sound sound = Registry.SOUND_EVENT.get(key);
        if (sound == null) {
            throw new IllegalArgumentException(path + ".key does not exist: " + key);
        }
        // Volume and pitch default to 1.0; volume may be 0 to 10 and pitch 0 to 2.
        float volume = (float) bounded(section.getDouble("volume", 1.0D), 0.0D, 10.0D, path + ".volume");
        float pitch = (float) bounded(section.getDouble("pitch", 1.0D), 0.0D, 2.0D, path + ".pitch");
        return new ArmorSet.SoundEffect(sound, volume, pitch);
    }

    /**
     * The property label also serves as the node in error messages, e.g. a helmet without a
     * material gives "missing material in helmet".
     */
    private static Material itemMaterial(ConfigurationSection section, String property) {
        Material material = enumValue(Material.class, requireString(section, "material", property), property + ".material");
        if (!material.isItem()) {
            throw new IllegalArgumentException(property + ".material must be an item: " + material);
        }
        return material;
    }

    private static ConfigurationSection requireSection(ConfigurationSection parent, String path, String node) {
        ConfigurationSection section = parent.getConfigurationSection(path);
        if (section == null) {
            throw new IllegalArgumentException("missing section " + path + " in " + node);
        }
        return section;
    }

    private static String requireString(ConfigurationSection section, String path, String node) {
        String value = section.getString(path);
        // Blank strings such as "   " count as missing, so every required text value holds at
        // least one visible character.
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("missing " + path + " in " + node);
        }
        return value;
    }

    private static String commandLabel(String value) {
        // One leading slash is removed before lowercasing and trimming, e.g. "/Party-Time" becomes
        // party-time. The label must start with a letter or digit and be at most 48 characters.
        String label = normalized(value.startsWith("/") ? value.substring(1) : value);
        if (!label.matches("[a-z0-9][a-z0-9_-]{0,47}")) {
            throw new IllegalArgumentException("invalid command: " + value);
        }
        if (RESERVED_COMMANDS.contains(label)) {
            throw new IllegalArgumentException("reserved command: /" + label);
        }
        return label;
    }

    private static String normalized(String value) {
        // Lowercasing uses the root locale, so the result does not change with the server's
        // default language.
        return value.toLowerCase(Locale.ROOT).trim();
    }

    private static <T extends Enum<T>> T enumValue(Class<T> type, String raw, String property) {
        try {
            // Config names are uppercased to match constant names, e.g. diamond_helmet becomes
            // DIAMOND_HELMET. An unknown name is rethrown with the property and the raw text.
            return Enum.valueOf(type, raw.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("invalid " + property + ": " + raw);
        }
    }

    /**
     * Both bounds are inclusive.
     */
    private static int bounded(int value, int min, int max, String property) {
        if (value < min || value > max) {
            throw new IllegalArgumentException(property + " must be between " + min + " and " + max);
        }
        return value;
    }

    private static double bounded(double value, double min, double max, String property) {
        // NaN would pass both comparisons, since comparisons with NaN are false, so non-finite
        // values are rejected first.
        if (!Double.isFinite(value) || value < min || value > max) {
            throw new IllegalArgumentException(property + " must be between " + min + " and " + max);
        }
        return value;
    }

    public enum CreateResult { CREATED, ALREADY_EXISTS, INVALID_NAME }
}
