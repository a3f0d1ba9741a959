// Stand-in for Paper (stubs/), written from GarriVia's calls; not the real Paper API.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** An open menu above its viewer's own inventory: raw slots count the menu's first, then the player's. */
public class InventoryView {
    private final HumanEntity player;
    private final Inventory top;

    public InventoryView(HumanEntity player, Inventory top) {
        this.player = player;
        this.top = top;
    }

    public HumanEntity getPlayer() {
        return player;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public Inventory getBottomInventory() {
        return player.getInventory();
    }

    public int countSlots() {
        return top.getSize() + getBottomInventory().getSize();
    }

    public Inventory inventoryAt(int rawSlot) {
        return rawSlot < top.getSize() ? top : getBottomInventory();
    }

    /**
     * Plain subtraction; Paper's convertSlot puts the hotbar's slots after the rest.
     */
    public int slotAt(int rawSlot) {
        return rawSlot < top.getSize() ? rawSlot : rawSlot - top.getSize();
    }

    public ItemStack getItem(int rawSlot) {
        return inventoryAt(rawSlot).getItem(slotAt(rawSlot));
    }

    public void setItem(int rawSlot, ItemStack item) {
        inventoryAt(rawSlot).setItem(slotAt(rawSlot), item);
    }
}
