/*
 * Tags a menu inventory with its session id so MenuManager can match inventory events to sessions.
 * The inventory is bound once, after creation, because creating it needs the holder first. Reading
 * it before binding throws.
 */
package dev.garrivia.gui;

import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class PinataMenuHolder implements InventoryHolder {

    private final UUID sessionId;
    private Inventory inventory;

    public PinataMenuHolder(UUID sessionId) {
        this.sessionId = sessionId;
    }

    public UUID sessionId() {
        return sessionId;
    }

    public void bind(Inventory inventory) {
        if (this.inventory != null) {
            throw new IllegalStateException("Holder is already bound");
        }
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        if (inventory == null) {
            throw new IllegalStateException("Inventory is not bound yet");
        }
        return inventory;
    }
}
