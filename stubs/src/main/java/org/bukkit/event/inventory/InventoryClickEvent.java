// Stand-in for Paper (stubs/), written from GarriVia's calls; not the real Paper API.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Unlike Paper's event, this stub keeps no click type or slot type.
 */
public class InventoryClickEvent extends InventoryEvent implements Cancellable {
    private final int rawSlot;
    private final InventoryAction action;

    public InventoryClickEvent(InventoryView view, int rawSlot, InventoryAction action) {
        super(view);
        this.rawSlot = rawSlot;
        this.action = action;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public InventoryAction getAction() {
        return action;
    }

    public ItemStack getCurrentItem() {
        return getView().getItem(rawSlot);
    }

    public void setCurrentItem(ItemStack item) {
        getView().setItem(rawSlot, item);
    }
}
