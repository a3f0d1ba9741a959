/*
 * Loads armor-set configuration and saved item recoveries at startup, wires the admin and pinata
 * commands, listener and menu manager, and opens a set's menu only for players wearing every
 * matching piece. The live configuration is a single volatile RuntimeConfig reference: reload and
 * create load a candidate on the async scheduler, then validate and publish it on the global
 * region scheduler, with an AtomicBoolean letting only one such operation run at a time. Player
 * and admin texts are MiniMessage templates looked up in the current configuration. Pending
 * recoveries are handed back through a claim that is later completed or released.
 */
package dev.garrivia;

import dev.garrivia.command.ConfiguredPinataCommand;
import dev.garrivia.command.GarriViaCommand;
import dev.garrivia.config.ArmorSetLoader;
import dev.garrivia.config.RuntimeConfig;
import dev.garrivia.gui.MenuManager;
import dev.garrivia.listener.PinataListener;
import dev.garrivia.model.ArmorSet;
import dev.garrivia.service.PinataService;
import dev.garrivia.service.RecoveryStore;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.NamespacedKey;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public final class GarriViaPlugin extends JavaPlugin {
    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();
    private static final String ADMIN_PREFIX_KEY = "admin-prefix";
    private static final String DEFAULT_ADMIN_PREFIX = "<#9863E7>\u23f5 DuskImmunity <dark_gray>| <reset>";
    /**
     * Fallback templates used by messageSource only when the loaded configuration lacks these
     * keys; the label and id tags in them are filled from the placeholders callers pass.
     */
    private static final Map<String, String> DEFAULT_ADMIN_MESSAGES = Map.of(
            "admin-usage",
            "<red>Usage: <white>/<label> <gray>give [player] [armor_id] | "
                    + "create [name] | reload",
            "admin-player-offline", "<red>The player must be online.",
            "admin-unknown-armor", "<red>Unknown armor_id: <white><id><red>."
    );

    /**
     * Each armor piece made by createArmorItem stores its set's pdcValue under this key, and
     * isCorrectPiece reads the same key, so changing it would make armor already handed out stop
     * matching.
     */
    private final NamespacedKey armorKey = new NamespacedKey(this, "armor-id");
    // Set while a reload or create is in progress; also set on disable to block further operations.
    private final AtomicBoolean configurationOperation = new AtomicBoolean();
    /**
     * Every load attempt takes the next number, including attempts that fail, so published
     * revisions can skip numbers, for example 1 then 3 after a rejected reload.
     */
    private final AtomicLong revisionSequence = new AtomicLong();
    /**
     * Volatile because async loaders, the global region thread and player threads all read it;
     * starts empty until onEnable publishes the first revision.
     */
    private volatile RuntimeConfig runtimeConfig = RuntimeConfig.empty();
    private ArmorSetLoader armorSetLoader;
    private RecoveryStore recoveryStore;
    private PinataService pinataService;
    private MenuManager menuManager;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        armorSetLoader = new ArmorSetLoader(this);
        armorSetLoader.ensureDefaultFiles();
        recoveryStore = new RecoveryStore(this);
        // Recoveries load before the configuration, and any failure here stops enabling before
        // services or commands exist, so the plugin never runs on a partial configuration.
        try {
            recoveryStore.load();
            RuntimeConfig initial = armorSetLoader.load(revisionSequence.incrementAndGet());
            validateExternalCommandCollisions(initial);
            runtimeConfig = initial;
        } catch (IOException | IllegalArgumentException exception) {
            throw new IllegalStateException(
                    "GarriVia could not load a safe configuration",
                    exception
            );
        }
        // Built only after runtimeConfig is assigned, because it takes the limits of the published
        // revision.
        pinataService = new PinataService(this, recoveryStore, runtimeConfig.limits());
        menuManager = new MenuManager(this, pinataService, recoveryStore);
        GarriViaCommand adminCommand = new GarriViaCommand(this);
        // requireNonNull fails fast with a clear message when plugin.yml does not declare the
        // command; the second getCommand call below relies on that check.
        Objects.requireNonNull(getCommand("garrivia"), "Missing /garrivia in plugin.yml")
                .setExecutor(adminCommand);
        getCommand("garrivia").setTabCompleter(adminCommand);
        ConfiguredPinataCommand pinataCommand = new ConfiguredPinataCommand(this);
        Objects.requireNonNull(getCommand("pinata"), "Missing /pinata in plugin.yml")
                .setExecutor(pinataCommand);
        getCommand("pinata").setTabCompleter(pinataCommand);
        getServer().getPluginManager().registerEvents(new PinataListener(this), this);
        // Orphaned carriers are cleaned up before pending recoveries are delivered; the UUID
        // overload skips any player who is not online.
        pinataService.cleanupOrphanedCarriers();
        recoveryStore.pendingPlayerIds().forEach(this::deliverRecovery);
        getLogger().info("Loaded " + runtimeConfig.byId().size()
                + " armor sets; revision " + runtimeConfig.revision() + ".");
    }

    @Override
    public void onDisable() {
        // Set first and never cleared, so any reload or create requested during or after shutdown
        // reports busy instead of scheduling work.
        configurationOperation.set(true);
        if (menuManager != null) {
            menuManager.shutdown();
        }
        if (pinataService != null) {
            pinataService.shutdown();
        }
    }

    public RuntimeConfig runtimeConfig() {
        return runtimeConfig;
    }

    public void requestReload(CommandSender sender) {
        // compareAndSet acts as a non-blocking lock: a second request while one is running gets
        // reload-busy and schedules nothing. The flag is cleared by publishRuntime or
        // rejectRuntime.
        if (!configurationOperation.compareAndSet(false, true)) {
            adminMessage(sender, "reload-busy", null, null);
            return;
        }
        adminMessage(sender, "reload-started", null, null);
        // The revision is taken on the calling thread before the async load, so each request's
        // candidate has its own number.
        long revision = revisionSequence.incrementAndGet();
        // File loading runs off the server threads; publishing is handed to the global region
        // scheduler so the swap and reconfigure happen on that one thread. Failures of the load go
        // to rejectRuntime, which clears the flag.
        getServer().getAsyncScheduler().runNow(this, ignored -> {
            try {
                RuntimeConfig candidate = armorSetLoader.load(revision);
                getServer().getGlobalRegionScheduler().execute(this, () ->
                        publishRuntime(sender, candidate, "config-reloaded",
                                Integer.toString(candidate.byId().size())));
            } catch (RuntimeException exception) {
                rejectRuntime(sender, exception);
            }
        });
    }

    /**
     * Works like requestReload but first writes a default armor set named by the admin. A result
     * other than CREATED clears the flag and reports pinata-exists or pinata-invalid-name with the
     * name as typed; success reloads and publishes.
     */
    public void requestCreate(CommandSender sender, String name) {
        if (!configurationOperation.compareAndSet(false, true)) {
            adminMessage(sender, "reload-busy", null, null);
            return;
        }
        long revision = revisionSequence.incrementAndGet();
        getServer().getAsyncScheduler().runNow(this, ignored -> {
            try {
                ArmorSetLoader.CreateResult result = armorSetLoader.createDefault(name);
                if (result != ArmorSetLoader.CreateResult.CREATED) {
                    getServer().getGlobalRegionScheduler().execute(this, () -> {
                        configurationOperation.set(false);
                        adminMessageSafely(sender,
                                result == ArmorSetLoader.CreateResult.ALREADY_EXISTS
                                        ? "pinata-exists"
                                        : "pinata-invalid-name",
                                null,
                                Map.of("id", name));
                    });
                    return;
                }
                RuntimeConfig candidate = armorSetLoader.load(revision);
                getServer().getGlobalRegionScheduler().execute(this, () ->
                        publishRuntime(sender, candidate, "pinata-created",
                                name.toLowerCase(Locale.ROOT)));
            } catch (IOException | RuntimeException exception) {
                rejectRuntime(sender, exception);
            }
        });
    }

    /**
     * Runs on the global region scheduler. Validation comes before assignment, so a candidate
     * whose labels collide with another owner's commands is never published. The same value fills
     * both count and id, so a reload reporting 5 sets and a create reporting a new id share one
     * placeholder map; the finally block clears the busy flag on every path.
     */
    private void publishRuntime(
            CommandSender sender,
            RuntimeConfig candidate,
            String successMessage,
            String value
    ) {
        try {
            validateExternalCommandCollisions(candidate);
            runtimeConfig = candidate;
            pinataService.reconfigure(candidate.limits());
            adminMessageSafely(sender, successMessage, null, Map.of(
                    "count", value,
                    "id", value
            ));
            getLogger().info("Published atomic configuration revision " + candidate.revision());
        } catch (RuntimeException exception) {
            getLogger().severe("Configuration rejected; keeping revision "
                    + runtimeConfig.revision() + ": " + exception.getMessage());
            adminMessageSafely(sender, "reload-failed", null, Map.of());
        } finally {
            configurationOperation.set(false);
        }
    }

    /**
     * Called on the async thread, so the logged revision is the one still published. Clearing the
     * flag and messaging the sender are moved to the global region scheduler; if scheduling itself
     * throws, the flag is cleared directly so later reloads are not blocked forever.
     */
    private void rejectRuntime(CommandSender sender, Exception exception) {
        getLogger().severe("Configuration rejected; keeping revision "
                + runtimeConfig.revision() + ": " + exception.getMessage());
        try {
            getServer().getGlobalRegionScheduler().execute(this, () -> {
                configurationOperation.set(false);
                adminMessageSafely(sender, "reload-failed", null, Map.of());
            });
        } catch (RuntimeException ignored) {
            configurationOperation.set(false);
        }
    }

    // Rejects configured labels that are already registered by another plugin or the server.
    private void validateExternalCommandCollisions(RuntimeConfig candidate) {
        // A label registered by this plugin passes, so a reload that keeps its existing labels
        // does not collide with its own earlier registrations; a label owned by the server or
        // another plugin throws with that command's class name.
        for (String label : candidate.sortedCommandLabels()) {
            Command registered = getServer().getCommandMap().getCommand(label);
            if (registered == null) {
                continue;
            }
            if (registered instanceof PluginIdentifiableCommand identifiable
                    && identifiable.getPlugin() == this) {
                continue;
            }
            throw new IllegalArgumentException("Command /" + label + " already belongs to "
                    + registered.getClass().getSimpleName());
        }
    }

    /**
     * These accessors read runtimeConfig on every call, so two calls in a row can see different
     * revisions if a reload publishes between them.
     */
    public ArmorSet armorSetForCommand(String command) {
        return runtimeConfig.armorSetForCommand(command);
    }

    public ArmorSet armorSetById(String id) {
        return runtimeConfig.armorSetById(id);
    }

    public Collection<String> armorSetIds() {
        return runtimeConfig.sortedIds();
    }

    public int armorSetCount() {
        return runtimeConfig.byId().size();
    }

    public Collection<String> commandLabels() {
        return runtimeConfig.sortedCommandLabels();
    }

    public MenuManager menuManager() {
        return menuManager;
    }

    public boolean openConfiguredPinata(Player player, String commandLabel) {
        return openArmorSet(player, armorSetForCommand(commandLabel));
    }

    public boolean openConfiguredPinataById(Player player, String id) {
        return openArmorSet(player, armorSetById(id));
    }

    /**
     * Returns false only when no set matches the label or id, so callers can treat it as unknown;
     * permission and armor failures return true because a message has already been sent. The menu
     * opens on the player's own scheduler.
     */
    private boolean openArmorSet(Player player, ArmorSet armorSet) {
        if (armorSet == null) {
            return false;
        }
        if (!player.hasPermission(armorSet.permission())) {
            message(player, "no-permission", armorSet, null);
            return true;
        }
        if (!hasEquippedArmor(player, armorSet)) {
            message(player, "no-armor", armorSet, null);
            return true;
        }
        player.getScheduler().run(this, ignored -> menuManager.open(player, armorSet), null);
        return true;
    }

    /**
     * One item per piece, in the order pieces() returns them, each tagged with the set's pdcValue.
     */
    public List<ItemStack> createArmorItems(ArmorSet armorSet) {
        return armorSet.pieces().stream()
                .map(piece -> createArmorItem(piece, armorSet.pdcValue()))
                .toList();
    }

    private ItemStack createArmorItem(ArmorSet.ArmorPiece piece, String pdcValue) {
        ItemStack item = new ItemStack(piece.material());
        ItemMeta meta = item.getItemMeta();
        meta.displayName(piece.displayName());
        meta.lore(piece.lore());
        // Custom model data is written as a one-element float list on the component; pieces
        // without it keep the material's default model.
        if (piece.customModelData() != null) {
            CustomModelDataComponent component = meta.getCustomModelDataComponent();
            component.setFloats(List.of(piece.customModelData().floatValue()));
            meta.setCustomModelDataComponent(component);
        }
        meta.getPersistentDataContainer().set(armorKey, PersistentDataType.STRING, pdcValue);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * All four slots must match, checked helmet, chestplate, leggings, then boots, stopping at the
     * first miss.
     */
    public boolean hasEquippedArmor(Player player, ArmorSet armorSet) {
        PlayerInventory inventory = player.getInventory();
        return isCorrectPiece(inventory.getHelmet(), armorSet.helmet(), armorSet.pdcValue())
                && isCorrectPiece(inventory.getChestplate(), armorSet.chestplate(),
                armorSet.pdcValue())
                && isCorrectPiece(inventory.getLeggings(), armorSet.leggings(), armorSet.pdcValue())
                && isCorrectPiece(inventory.getBoots(), armorSet.boots(), armorSet.pdcValue());
    }

    private boolean isCorrectPiece(
            ItemStack item,
            ArmorSet.ArmorPiece expected,
            String pdcValue
    ) {
        // Only material and the stored tag are compared; display name, lore and model data are
        // not, and an item without meta never matches.
        if (item == null || item.getType() != expected.material() || !item.hasItemMeta()) {
            return false;
        }
        String value = item.getItemMeta().getPersistentDataContainer()
                .get(armorKey, PersistentDataType.STRING);
        // Calling equals on the expected value means a missing tag, read as null, simply gives
        // false.
        return pdcValue.equals(value);
    }

    public void message(
            CommandSender recipient,
            String path,
            ArmorSet armorSet,
            String playerOrCount
    ) {
        // One string is bound to the player, count and id tags so any of them can be used by the
        // template; with a null argument no placeholders are bound.
        Map<String, String> placeholders = playerOrCount == null
                ? Map.of()
                : Map.of("player", playerOrCount,
                        "count", playerOrCount,
                        "id", playerOrCount);
        recipient.sendMessage(renderMessage(path, armorSet, placeholders));
    }

    public void messageWithPlaceholders(
            CommandSender recipient,
            String path,
            ArmorSet armorSet,
            Map<String, String> placeholders
    ) {
        recipient.sendMessage(renderMessage(path, armorSet, placeholders));
    }

    public void adminMessage(
            CommandSender recipient,
            String path,
            ArmorSet armorSet,
            String playerOrCount
    ) {
        Map<String, String> placeholders = playerOrCount == null
                ? Map.of()
                : Map.of("player", playerOrCount,
                        "count", playerOrCount,
                        "id", playerOrCount);
        recipient.sendMessage(renderAdminMessage(path, armorSet, placeholders));
    }

    public void adminMessageWithPlaceholders(
            CommandSender recipient,
            String path,
            ArmorSet armorSet,
            Map<String, String> placeholders
    ) {
        recipient.sendMessage(renderAdminMessage(path, armorSet, placeholders));
    }

    private Component renderMessage(
            String path,
            ArmorSet armorSet,
            Map<String, String> placeholders
    ) {
        String source = messageSource(path);
        return renderTemplate(source, armorSet, placeholders);
    }

    private Component renderAdminMessage(
            String path,
            ArmorSet armorSet,
            Map<String, String> placeholders
    ) {
        // The configured prefix, or the default, is joined to the template text before parsing, so
        // both are parsed as one MiniMessage string.
        String prefix = runtimeConfig.messages()
                .getOrDefault(ADMIN_PREFIX_KEY, DEFAULT_ADMIN_PREFIX);
        return renderTemplate(prefix + messageSource(path), armorSet, placeholders);
    }

    private String messageSource(String path) {
        // Lookup order is the loaded messages, then the built-in admin defaults, then a red text
        // naming the missing path, so an absent key never throws.
        return runtimeConfig.messages().getOrDefault(path, DEFAULT_ADMIN_MESSAGES.getOrDefault(
                path, "<red>Message not configured: " + path));
    }

    private Component renderTemplate(
            String source,
            ArmorSet armorSet,
            Map<String, String> placeholders
    ) {
        TagResolver.Builder resolver = TagResolver.builder();
        // Unparsed placeholders insert values as literal text, so tags inside a player name or id
        // are not interpreted; the armor tag inserts the set's display name as a component.
        placeholders.forEach((key, value) -> resolver.resolver(Placeholder.unparsed(key, value)));
        if (armorSet != null) {
            resolver.resolver(Placeholder.component("armor", armorSet.displayName()));
        }
        return MINI_MESSAGE.deserialize(source, resolver.build());
    }

    // Sends on the player's own scheduler so it is safe to call from other threads.
    private void adminMessageSafely(
            CommandSender recipient,
            String path,
            ArmorSet armorSet,
            Map<String, String> placeholders
    ) {
        // Rendering happens on the calling thread; only sending to a player is deferred, while any
        // other sender receives the component directly.
        Component component = renderAdminMessage(path, armorSet, placeholders);
        if (recipient instanceof Player player) {
            player.getScheduler().run(this, ignored -> player.sendMessage(component), null);
        } else {
            recipient.sendMessage(component);
        }
    }

    public void broadcastTemplate(String template, String playerName) {
        // Parsed once, then sent to the console on the global region scheduler and to each online
        // player on that player's own scheduler.
        Component component = MINI_MESSAGE.deserialize(
                template,
                Placeholder.unparsed("player", playerName)
        );
        getServer().getGlobalRegionScheduler().execute(this, () -> {
            getServer().getConsoleSender().sendMessage(component);
            for (Player recipient : getServer().getOnlinePlayers()) {
                recipient.getScheduler().run(this, ignored -> recipient.sendMessage(component), null);
            }
        });
    }

    /**
     * Skips scheduling once the plugin is disabled. Otherwise it looks the player up on the global
     * region scheduler and, only if online, switches to the player's scheduler to run the Player
     * overload.
     */
    public void deliverRecovery(UUID playerId) {
        if (!isEnabled()) {
            return;
        }
        getServer().getGlobalRegionScheduler().execute(this, () -> {
            Player player = getServer().getPlayer(playerId);
            if (player != null) {
                player.getScheduler().run(this, ignored -> deliverRecovery(player), null);
            }
        });
    }

    public void deliverRecovery(Player player) {
        // An empty claim means nothing is pending for this player; a non-empty claim is later
        // either completed or released back to the store.
        Optional<RecoveryStore.Claim> optionalClaim = recoveryStore.claim(player.getUniqueId());
        if (optionalClaim.isEmpty()) {
            return;
        }
        RecoveryStore.Claim claim = optionalClaim.get();
        try {
            // addItem returns the items that did not fit, and those are dropped at the player's
            // location so none are lost to a full inventory.
            Map<Integer, ItemStack> overflow = player.getInventory()
                    .addItem(claim.items().toArray(ItemStack[]::new));
            overflow.values().forEach(item -> player.getWorld()
                    .dropItemNaturally(player.getLocation(), item));
            message(player, "recovered-items", null, null);
        } catch (RuntimeException exception) {
            // If handing items over throws, the claim goes back to the store and the exception is
            // rethrown.
            recoveryStore.release(claim);
            throw exception;
        }
        // Completing the claim can throw IOException, so it runs on the async scheduler; on
        // failure the claim is released and the error logged with the player's id.
        getServer().getAsyncScheduler().runNow(this, ignored -> {
            try {
                recoveryStore.complete(claim);
            } catch (IOException ioException) {
                recoveryStore.release(claim);
                getLogger().severe("Could not complete recovery for "
                        + player.getUniqueId() + ": " + ioException.getMessage());
            }
        });
    }
}
