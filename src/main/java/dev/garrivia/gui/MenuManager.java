/*
 * Runs a 54-slot chest menu per player. Slots 0 to 44 hold the items offered, slot 45 cancels, 46
 * to 52 are filler and 53 launches a pinata with the offered items. Inventory events are matched
 * to the player's MenuSession, whose atomic state lets exactly one outcome win: a return of items
 * to the player, a launch, or a recovery write to RecoveryStore. A launch reserves an admission
 * lease, escrows the items on an async thread, then finishes on the player's scheduler. While the
 * menu is open, one-tick-delayed snapshots of storage let shutdown or a retired player still be
 * recovered.
 */
package dev.garrivia.gui;

import dev.garrivia.GarriViaPlugin;
import dev.garrivia.model.ArmorSet;
import dev.garrivia.service.PinataAdmissionController;
import dev.garrivia.service.PinataService;
import dev.garrivia.service.RecoveryStore;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;

public final class MenuManager {

    /**
     * Storage is slots 0 to 44. Any top slot at or above this index is treated as part of the
     * control row.
     */
    public static final int STORAGE_END_EXCLUSIVE = 45;

    private static final int CANCEL_SLOT = 45;
    private static final int LAUNCH_SLOT = 53;

    private final GarriViaPlugin plugin;
    private final PinataService pinataService;
    private final RecoveryStore recoveryStore;
    /**
     * Holds at most one session per player. Entries are removed with remove(key, session), so
     * removing a replaced session never evicts the newer one.
     */
    private final Map<UUID, MenuSession> sessionsByPlayer = new ConcurrentHashMap<>();

    public MenuManager(
            GarriViaPlugin plugin,
            PinataService pinataService,
            RecoveryStore recoveryStore
    ) {
        this.plugin = plugin;
        this.pinataService = pinataService;
        this.recoveryStore = recoveryStore;
    }

    /**
     * Each menu gets a fresh session id linking holder, inventory and session. Later lookups
     * reject events whose holder id does not match the player's current session.
     */
    public void open(Player player, ArmorSet armorSet) {
        UUID sessionId = UUID.randomUUID();
        PinataMenuHolder holder = new PinataMenuHolder(sessionId);
        Inventory inventory = Bukkit.createInventory(
                holder,
                54,
                armorSet.pinata().menu().title()
        );
        holder.bind(inventory);

        decorate(inventory, armorSet.pinata().menu());
        MenuSession session = new MenuSession(sessionId, player.getUniqueId(), armorSet, inventory);
        // The new session replaces any old one first, and an old OPEN session has its items
        // returned without a close call. The old view's close event then finds no matching session
        // and is ignored.
        MenuSession previous = sessionsByPlayer.put(player.getUniqueId(), session);
        if (previous != null && previous.beginReturn()) {
            finishReturn(player, previous, false);
        }
        player.openInventory(inventory);
    }

    /**
     * Ignores events that do not belong to the clicker's current menu. Once the session has left
     * OPEN, every click is cancelled so storage cannot change during a return or launch.
     */
    public void handleClick(InventoryClickEvent event) {
        MenuSession session = session(
                event.getWhoClicked(),
                event.getView().getTopInventory()
        );
        if (session == null) {
            return;
        }
        if (!session.isOpen()) {
            event.setCancelled(true);
            return;
        }

        int rawSlot = event.getRawSlot();
        // Negative raw slots are clicks outside the window, left alone.
        if (rawSlot < 0) {
            return;
        }
        Player player = (Player) event.getWhoClicked();

        // Raw slots at or past the top size are in the player's own inventory. A shift-click is
        // cancelled and done by hand so items only land in storage, and the snapshot is refreshed
        // at once because the move is already applied. Double-click collection is cancelled
        // because it can pull matching stacks from the menu.
        if (rawSlot >= event.getView().getTopInventory().getSize()) {
            if (event.getAction() == InventoryAction.MOVE_TO_OTHER_INVENTORY) {
                event.setCancelled(true);
                moveFromPlayerToStorage(event, session);
                session.updateRecoverySnapshot(copyStorage(session.inventory()));
            } else if (event.getAction() == InventoryAction.COLLECT_TO_CURSOR) {
                event.setCancelled(true);
            }
            return;
        }

        // The click event fires before the inventory changes, so ordinary storage clicks are
        // allowed and snapshotted a tick later.
        if (rawSlot < STORAGE_END_EXCLUSIVE) {
            if (event.getAction() == InventoryAction.MOVE_TO_OTHER_INVENTORY
                    || event.getAction() == InventoryAction.COLLECT_TO_CURSOR) {
                event.setCancelled(true);
            } else {
                scheduleSnapshot(player, session);
            }
            return;
        }

        // Control-row items never move. A cancel click schedules a return only if it is the call
        // that takes the session out of OPEN.
        event.setCancelled(true);
        if (rawSlot == CANCEL_SLOT && session.beginReturn()) {
            scheduleReturn(player, session);
        } else if (rawSlot == LAUNCH_SLOT) {
            beginLaunch(player, session);
        }
    }

    /**
     * Cancels the whole drag if any raw slot lands in the control row, from 45 up to the top size.
     */
    public void handleDrag(InventoryDragEvent event) {
        MenuSession session = session(
                event.getWhoClicked(),
                event.getView().getTopInventory()
        );
        if (session == null) {
            return;
        }
        if (!session.isOpen()) {
            event.setCancelled(true);
            return;
        }
        for (int rawSlot : event.getRawSlots()) {
            if (rawSlot >= STORAGE_END_EXCLUSIVE
                    && rawSlot < event.getView().getTopInventory().getSize()) {
                event.setCancelled(true);
                return;
            }
        }
        scheduleSnapshot((Player) event.getWhoClicked(), session);
    }

    /**
     * The view is already closing, so items are returned without calling closeInventory.
     */
    public void handleClose(InventoryCloseEvent event) {
        MenuSession session = session(event.getPlayer(), event.getInventory());
        if (session != null && session.beginReturn()) {
            finishReturn((Player) event.getPlayer(), session, false);
        }
    }

    /**
     * Returns an OPEN session now, and completes a return already queued by the cancel button
     * instead of waiting a tick. LAUNCH_PENDING is left to the launch path.
     */
    public void handleQuit(Player player) {
        MenuSession session = sessionsByPlayer.get(player.getUniqueId());
        if (session == null) {
            return;
        }
        if (session.beginReturn() || session.state() == MenuSession.State.RETURN_PENDING) {
            finishReturn(player, session, false);
        }
    }

    /**
     * Iterates a copy because recoverSession removes entries. Returned or launched sessions are
     * skipped by claimRecovery.
     */
    public void shutdown() {
        for (MenuSession session : List.copyOf(sessionsByPlayer.values())) {
            recoverSession(session, "shutdown");
        }
        sessionsByPlayer.clear();
    }

    /**
     * Checks run in order: storage not empty, item count within the limit, an admission lease,
     * then the switch from OPEN to LAUNCH_PENDING. If that switch fails, the fresh lease is
     * released. The count sums amounts, so stacks of 64, 64 and 10 count as 138.
     */
    private void beginLaunch(Player player, MenuSession session) {
        List<ItemStack> rewards = copyStorage(session.inventory());
        if (rewards.isEmpty()) {
            player.sendMessage(session.armorSet().pinata().messages().noItems());
            return;
        }
        long totalItems = rewards.stream()
                .mapToLong(ItemStack::getAmount)
                .sum();
        if (totalItems > plugin.runtimeConfig().limits().maxTotalItems()) {
            plugin.message(player, "pinata-too-many-items", session.armorSet(), null);
            return;
        }

        PinataAdmissionController.Attempt attempt = pinataService.tryReserve(player.getUniqueId());
        if (!attempt.successful()) {
            sendAdmissionFailure(player, session.armorSet(), attempt);
            return;
        }
        if (!session.beginLaunch()) {
            attempt.lease().release();
            return;
        }

        UUID payoutId = UUID.randomUUID();
        MenuSession.PendingLaunch pending =
                new MenuSession.PendingLaunch(payoutId, rewards, attempt.lease());
        session.setPendingLaunch(pending);
        // Escrow is written off the main thread, then work returns to the player's scheduler. A
        // retired player or a null task sends the pending launch to recovery. If escrow fails,
        // abortLaunch reopens the menu with the items in place.
        plugin.getServer().getAsyncScheduler().runNow(plugin, task -> {
            try {
                recoveryStore.hold(player.getUniqueId(), payoutId, rewards);
                ScheduledTask scheduled = player.getScheduler().run(
                        plugin,
                        ignored -> finishLaunch(player, session),
                        () -> recoverSession(session, "player retired during commit")
                );
                if (scheduled == null) {
                    recoverSession(session, "player scheduler rejected task");
                }
            } catch (IOException | RuntimeException exception) {
                plugin.getLogger().warning(
                        "Could not confirm escrow " + payoutId + ": " + exception.getMessage()
                );
                ScheduledTask scheduled = player.getScheduler().run(
                        plugin,
                        ignored -> abortLaunch(player, session),
                        () -> recoverSession(session, "escrow failure after player retirement")
                );
                if (scheduled == null) {
                    recoverSession(session, "escrow failure without scheduler");
                }
            }
        });
    }

    /**
     * completeLaunch must win against a concurrent recovery. If it loses, recoverSession does
     * nothing further, because recovery already claimed the session.
     */
    private void finishLaunch(Player player, MenuSession session) {
        MenuSession.PendingLaunch pending = session.pendingLaunch();
        if (pending == null) {
            recoverSession(session, "commit lost ownership");
            return;
        }
        try {
            if (!session.completeLaunch()) {
                recoverSession(session, "commit lost ownership");
                return;
            }
            // The session is removed and storage emptied before closeInventory, so the close event
            // finds no session and returns nothing. The launch uses the items copied when it
            // began.
            sessionsByPlayer.remove(player.getUniqueId(), session);
            takeStorage(session.inventory());
            session.clearRecoverySnapshot();
            session.clearPendingLaunch();
            player.closeInventory();
        } catch (RuntimeException exception) {
            recoverCommittedLaunch(player, session, pending, "GUI finalization failure");
            return;
        }

        if (pinataService.launch(
                player,
                session.armorSet().pinata(),
                pending.items(),
                pending.payoutId(),
                pending.lease()
        )) {
            player.sendMessage(session.armorSet().pinata().messages().startedPlayer());
        } else {
            plugin.message(player, "launch-failed-refunded", session.armorSet(), null);
        }
    }

    /**
     * Covers launches already marked LAUNCHED. It drops the session and releases the lease, then
     * asynchronously moves the escrowed payout into recovery and delivers it. A failed write is
     * only logged.
     */
    private void recoverCommittedLaunch(
            Player player,
            MenuSession session,
            MenuSession.PendingLaunch pending,
            String reason
    ) {
        sessionsByPlayer.remove(player.getUniqueId(), session);
        session.clearPendingLaunch();
        session.clearRecoverySnapshot();
        pending.lease().release();
        plugin.getServer().getAsyncScheduler().runNow(plugin, task -> {
            try {
                recoveryStore.recover(player.getUniqueId(), pending.payoutId(), pending.items());
                plugin.deliverRecovery(player.getUniqueId());
            } catch (IOException exception) {
                plugin.getLogger().severe(
                        "Could not recover launch after " + reason + ": " + exception.getMessage()
                );
            }
        });
        plugin.message(player, "launch-failed-refunded", session.armorSet(), null);
    }

    /**
     * Going back to OPEN lets the player keep editing. The snapshot is rescheduled because updates
     * were ignored while the launch was pending.
     */
    private void abortLaunch(Player player, MenuSession session) {
        MenuSession.PendingLaunch pending = session.clearPendingLaunch();
        if (pending != null) {
            pending.lease().release();
        }
        if (session.abortLaunch()) {
            scheduleSnapshot(player, session);
            plugin.message(player, "launch-failed-refunded", session.armorSet(), null);
        }
    }

    /**
     * The return runs one tick later rather than inside the click handler.
     */
    private void scheduleReturn(Player player, MenuSession session) {
        ScheduledTask task = player.getScheduler().runDelayed(
                plugin,
                ignored -> finishReturn(player, session, true),
                () -> recoverSession(session, "player retired before return"),
                1L
        );
        if (task == null) {
            recoverSession(session, "scheduler rejected return");
        }
    }

    /**
     * Only the caller that moves RETURN_PENDING to RETURNED goes on, so items are handed back
     * once. If handing them out throws, they are written to the store instead.
     */
    private void finishReturn(Player player, MenuSession session, boolean closeInventory) {
        if (!session.completeReturn()) {
            return;
        }
        sessionsByPlayer.remove(player.getUniqueId(), session);
        List<ItemStack> items = takeStorage(session.inventory());
        session.clearRecoverySnapshot();

        try {
            returnItemsAndNotify(player, session, items);
        } catch (RuntimeException exception) {
            persistEmergencyReturn(session.playerId(), items, "inventory return failure");
        }
        if (closeInventory) {
            player.closeInventory();
        }
    }

    private void persistEmergencyReturn(UUID playerId, List<ItemStack> items, String reason) {
        if (items.isEmpty()) {
            return;
        }
        try {
            recoveryStore.deposit(playerId, items);
        } catch (IOException exception) {
            plugin.getLogger().severe(
                    "Could not persist return after " + reason + ": " + exception.getMessage()
            );
        }
    }

    /**
     * Stacks that do not fit go on the ground at the player's location. The message and sound play
     * only if something was returned.
     */
    private void returnItemsAndNotify(
            Player player,
            MenuSession session,
            List<ItemStack> storedItems
    ) {
        if (storedItems.isEmpty()) {
            return;
        }
        Map<Integer, ItemStack> overflow =
                player.getInventory().addItem(storedItems.toArray(ItemStack[]::new));
        overflow.values().forEach(item ->
                player.getWorld().dropItemNaturally(player.getLocation(), item));

        ArmorSet.PinataSettings settings = session.armorSet().pinata();
        player.sendActionBar(settings.messages().returnedActionBar());
        ArmorSet.SoundEffect sound = settings.menu().returnSound();
        player.playSound(player.getLocation(), sound.sound(), sound.volume(), sound.pitch());
    }

    /**
     * Only the first claimant acts. A pending launch takes precedence: its lease is released and
     * its items are recorded under its payout id. Otherwise the last snapshot, which can lag the
     * live inventory by a tick, is deposited. If the write fails, the snapshot is kept.
     */
    private void recoverSession(MenuSession session, String reason) {
        if (!session.claimRecovery()) {
            return;
        }
        sessionsByPlayer.remove(session.playerId(), session);
        MenuSession.PendingLaunch pending = session.clearPendingLaunch();
        try {
            if (pending != null) {
                pending.lease().release();
                recoveryStore.recover(session.playerId(), pending.payoutId(), pending.items());
            } else {
                List<ItemStack> snapshot = session.recoverySnapshot();
                if (!snapshot.isEmpty()) {
                    recoveryStore.deposit(session.playerId(), snapshot);
                }
            }
            session.clearRecoverySnapshot();
        } catch (IOException exception) {
            plugin.getLogger().severe(
                    "Could not save a session during " + reason + ": " + exception.getMessage()
            );
        }
    }

    /**
     * The flag allows one queued snapshot per session. It is cleared when the task runs, when the
     * player retires or when scheduling fails.
     */
    private void scheduleSnapshot(Player player, MenuSession session) {
        if (!session.isOpen() || !session.markSnapshotScheduled()) {
            return;
        }
        ScheduledTask task = player.getScheduler().runDelayed(plugin, ignored -> {
            session.clearSnapshotScheduled();
            if (session.isOpen()) {
                session.updateRecoverySnapshot(copyStorage(session.inventory()));
            }
        }, session::clearSnapshotScheduled, 1L);
        if (task == null) {
            session.clearSnapshotScheduled();
        }
    }

    private void sendAdmissionFailure(
            Player player,
            ArmorSet armorSet,
            PinataAdmissionController.Attempt attempt
    ) {
        switch (attempt.result()) {
            // For example, 1_500_000_000 ns plus 999_999_999 gives 2_499_999_999 ns, which
            // truncates to 2 seconds. A zero remainder gives 0, which is raised to 1.
            case COOLDOWN -> {
                // Round the remaining cooldown up to whole seconds.
                long seconds = Math.max(
                        1L,
                        TimeUnit.NANOSECONDS.toSeconds(attempt.retryAfterNanos() + 999_999_999L)
                );
                plugin.messageWithPlaceholders(
                        player,
                        "pinata-cooldown",
                        armorSet,
                        Map.of("seconds", Long.toString(seconds))
                );
            }
            case PLAYER_LIMIT -> plugin.message(player, "pinata-player-limit", armorSet, null);
            case GLOBAL_LIMIT -> plugin.message(player, "pinata-global-limit", armorSet, null);
            case SUCCESS -> throw new IllegalStateException("SUCCESS is not a rejection");
        }
    }

    /**
     * Tops up similar stacks in slots 0 to 44 first, then fills empty slots. Each slot is capped
     * by both the item and inventory stack limits. For example, 64 items with a similar 60-item
     * stack in slot 0 put 4 there and 60 in the first empty slot. If nothing moved, the source is
     * left as it was. Otherwise the clicked slot gets the remainder or is emptied.
     */
    private static void moveFromPlayerToStorage(
            InventoryClickEvent event,
            MenuSession session
    ) {
        ItemStack source = event.getCurrentItem();
        if (source == null || source.getType().isAir()) {
            return;
        }
        int remaining = source.getAmount();
        Inventory inventory = session.inventory();
        for (int slot = 0; slot < STORAGE_END_EXCLUSIVE && remaining > 0; slot++) {
            ItemStack target = inventory.getItem(slot);
            if (target == null || target.getType().isAir() || !target.isSimilar(source)) {
                continue;
            }
            int maximum = Math.min(target.getMaxStackSize(), inventory.getMaxStackSize());
            if (target.getAmount() < maximum) {
                int moved = Math.min(remaining, maximum - target.getAmount());
                target.setAmount(target.getAmount() + moved);
                remaining -= moved;
            }
        }
        for (int slot = 0; slot < STORAGE_END_EXCLUSIVE && remaining > 0; slot++) {
            ItemStack target = inventory.getItem(slot);
            if (target != null && !target.getType().isAir()) {
                continue;
            }
            int moved = Math.min(remaining, Math.min(source.getMaxStackSize(), inventory.getMaxStackSize()));
            ItemStack movedStack = source.clone();
            movedStack.setAmount(moved);
            inventory.setItem(slot, movedStack);
            remaining -= moved;
        }
        if (remaining == source.getAmount()) {
            return;
        }
        if (remaining == 0) {
            event.setCurrentItem(null);
        } else {
            ItemStack remainder = source.clone();
            remainder.setAmount(remaining);
            event.setCurrentItem(remainder);
        }
    }

    /**
     * Both the holder and the session must point to this exact inventory under the same session
     * id, so stale or foreign menus give null.
     */
    private MenuSession session(HumanEntity viewer, Inventory inventory) {
        if (!(viewer instanceof Player player)
                || !(inventory.getHolder(false) instanceof PinataMenuHolder holder)) {
            return null;
        }
        MenuSession session = sessionsByPlayer.get(player.getUniqueId());
        return session != null
                && session.id().equals(holder.sessionId())
                && session.inventory() == inventory
                && holder.getInventory() == inventory
                ? session
                : null;
    }

    /**
     * Empty slots are dropped, so list positions do not match slot numbers.
     */
    private static List<ItemStack> copyStorage(Inventory inventory) {
        List<ItemStack> items = new ArrayList<>(STORAGE_END_EXCLUSIVE);
        for (int slot = 0; slot < STORAGE_END_EXCLUSIVE; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack != null && !stack.getType().isAir()) {
                items.add(stack.clone());
            }
        }
        return List.copyOf(items);
    }

    private static List<ItemStack> takeStorage(Inventory inventory) {
        List<ItemStack> items = copyStorage(inventory);
        for (int slot = 0; slot < STORAGE_END_EXCLUSIVE; slot++) {
            inventory.clear(slot);
        }
        return items;
    }

    private static void decorate(Inventory inventory, ArmorSet.MenuSettings menu) {
        inventory.setItem(CANCEL_SLOT, menuItem(menu.cancelItem()));
        ItemStack filler = menuItem(menu.fillerItem());
        for (int slot = 46; slot <= 52; slot++) {
            inventory.setItem(slot, filler.clone());
        }
        inventory.setItem(LAUNCH_SLOT, menuItem(menu.launchItem()));
    }

    /**
     * Custom model data, when set, is stored as a single float.
     */
    private static ItemStack menuItem(ArmorSet.MenuItem visual) {
        ItemStack item = new ItemStack(visual.material());
        ItemMeta meta = item.getItemMeta();
        meta.displayName(visual.displayName());
        meta.lore(visual.lore());
        if (visual.customModelData() != null) {
            CustomModelDataComponent component = meta.getCustomModelDataComponent();
            component.setFloats(List.of(visual.customModelData().floatValue()));
            meta.setCustomModelDataComponent(component);
        }
        item.setItemMeta(meta);
        return item;
    }
}
