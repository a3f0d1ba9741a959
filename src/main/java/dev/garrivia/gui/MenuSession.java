/*
 * Holds one menu's state for MenuManager. Its mutable fields are atomic because event handlers,
 * async tasks and player-scheduler tasks all touch them. State moves only by compare-and-set: OPEN
 * to RETURN_PENDING to RETURNED, OPEN to LAUNCH_PENDING to LAUNCHED or back to OPEN, and any
 * non-final state to RECOVERED. Item lists are cloned on the way in and on the way out.
 */
package dev.garrivia.gui;

import dev.garrivia.model.ArmorSet;
import dev.garrivia.service.PinataAdmissionController;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class MenuSession {

    public enum State {
        OPEN,
        RETURN_PENDING,
        LAUNCH_PENDING,
        RETURNED,
        LAUNCHED,
        RECOVERED
    }

    private final UUID id;
    private final UUID playerId;
    private final ArmorSet armorSet;
    private final Inventory inventory;
    private final AtomicReference<State> state = new AtomicReference<>(State.OPEN);
    /**
     * This is the last storage copy taken while OPEN, used for recovery when no launch is pending.
     */
    private final AtomicReference<List<ItemStack>> recoverySnapshot =
            new AtomicReference<>(List.of());
    private final AtomicBoolean snapshotScheduled = new AtomicBoolean();
    private final AtomicReference<PendingLaunch> pendingLaunch = new AtomicReference<>();

    public MenuSession(UUID id, UUID playerId, ArmorSet armorSet, Inventory inventory) {
        this.id = id;
        this.playerId = playerId;
        this.armorSet = armorSet;
        this.inventory = inventory;
    }

    public UUID id() {
        return id;
    }

    public UUID playerId() {
        return playerId;
    }

    public ArmorSet armorSet() {
        return armorSet;
    }

    public Inventory inventory() {
        return inventory;
    }

    public State state() {
        return state.get();
    }

    public boolean isOpen() {
        return state.get() == State.OPEN;
    }

    public boolean beginReturn() {
        return state.compareAndSet(State.OPEN, State.RETURN_PENDING);
    }

    public boolean beginLaunch() {
        return state.compareAndSet(State.OPEN, State.LAUNCH_PENDING);
    }

    public boolean completeReturn() {
        return state.compareAndSet(State.RETURN_PENDING, State.RETURNED);
    }

    public boolean completeLaunch() {
        return state.compareAndSet(State.LAUNCH_PENDING, State.LAUNCHED);
    }

    public boolean abortLaunch() {
        return state.compareAndSet(State.LAUNCH_PENDING, State.OPEN);
    }

    /**
     * Retries until it either sees a final state and refuses, or swaps the current non-final state
     * for RECOVERED.
     */
    public boolean claimRecovery() {
        while (true) {
            State current = state.get();
            if (current == State.RETURNED
                    || current == State.LAUNCHED
                    || current == State.RECOVERED) {
                return false;
            }
            if (state.compareAndSet(current, State.RECOVERED)) {
                return true;
            }
        }
    }

    /**
     * Ignored outside OPEN, so a late snapshot cannot overwrite the one taken before a return or
     * launch began.
     */
    public void updateRecoverySnapshot(List<ItemStack> items) {
        if (state.get() == State.OPEN) {
            recoverySnapshot.set(items.stream().map(ItemStack::clone).toList());
        }
    }

    public List<ItemStack> recoverySnapshot() {
        return recoverySnapshot.get().stream().map(ItemStack::clone).toList();
    }

    public void clearRecoverySnapshot() {
        recoverySnapshot.set(List.of());
    }

    public boolean markSnapshotScheduled() {
        return snapshotScheduled.compareAndSet(false, true);
    }

    public void clearSnapshotScheduled() {
        snapshotScheduled.set(false);
    }

    /**
     * A second pending launch throws instead of replacing the first.
     */
    public void setPendingLaunch(PendingLaunch launch) {
        if (!pendingLaunch.compareAndSet(null, launch)) {
            throw new IllegalStateException("A launch is already pending");
        }
    }

    public PendingLaunch pendingLaunch() {
        return pendingLaunch.get();
    }

    public PendingLaunch clearPendingLaunch() {
        return pendingLaunch.getAndSet(null);
    }

    public record PendingLaunch(
            UUID payoutId,
            List<ItemStack> items,
            PinataAdmissionController.Lease lease
    ) {
        /**
         * Cloning on construction and on every read keeps the escrowed copy apart from the
         * caller's stacks.
         */
        public PendingLaunch {
            items = items.stream().map(ItemStack::clone).toList();
        }

        @Override
        public List<ItemStack> items() {
            return items.stream().map(ItemStack::clone).toList();
        }
    }
}
