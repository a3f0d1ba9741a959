// Stand-in for Paper (stubs/), written from GarriVia's calls; not the real Paper API.
package org.bukkit.entity;

import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** A player's body: inventory, the menu open above it, and the stack on the cursor. */
public abstract class HumanEntity extends Entity {
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private InventoryView view;
    private ItemStack cursor;

    protected HumanEntity(UUID uuid, String name, Location location) {
        super(uuid, location);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    /** The open menu, or null when the player sees only their own inventory. */
    public InventoryView getOpenInventory() {
        return view;
    }

    public ItemStack getItemOnCursor() {
        return cursor;
    }

    public InventoryView openInventory(Inventory top) {
        closeInventory();
        view = new InventoryView(this, top);
        return view;
    }

    /** Fires InventoryCloseEvent for the open menu; what was on the cursor goes back to the inventory. */
    public void closeInventory() {
        InventoryView closing = view;
        if (closing == null) {
            return;
        }
        view = null;
        getServer().getPluginManager().callEvent(new InventoryCloseEvent(closing));
        if (cursor != null) {
            inventory.addItem(cursor).values().forEach(item -> getWorld().dropItemNaturally(getLocation(), item));
            cursor = null;
        }
    }

    /** A click on a raw slot of the open view; the server does it unless a listener cancels it. */
    public void click(int rawSlot, ClickType click) {
        InventoryView open = requireView(rawSlot);
        ItemStack current = open.getItem(rawSlot);
        InventoryAction action = switch (click) {
            // A place onto a similar stack is reported as PLACE_ALL even when only part of the
            // cursor fits, where the real server reports PLACE_SOME.
            case SHIFT_LEFT -> current == null ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY;
            case DOUBLE_CLICK -> cursor == null ? InventoryAction.NOTHING : InventoryAction.COLLECT_TO_CURSOR;
            case LEFT -> cursor == null
                    ? (current == null ? InventoryAction.NOTHING : InventoryAction.PICKUP_ALL)
                    : (current == null || current.isSimilar(cursor)
                    ? InventoryAction.PLACE_ALL : InventoryAction.SWAP_WITH_CURSOR);
        };
        InventoryClickEvent event = new InventoryClickEvent(open, rawSlot, action);
        getServer().getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        // Only pickup, swap and place change any slot; a shift click or double click fires its
        // event but moves nothing in this stub, while the real server moves the stack to the other
        // inventory or gathers matching stacks onto the cursor.
        if (action == InventoryAction.PICKUP_ALL || action == InventoryAction.SWAP_WITH_CURSOR
                || action == InventoryAction.PLACE_ALL && current == null) {
            open.setItem(rawSlot, cursor);
            cursor = current;
        } else if (action == InventoryAction.PLACE_ALL) {
            place(current, current.getMaxStackSize());
        }
    }

    /** Spreads the cursor evenly over the raw slots, unless a listener cancels it. */
    public void drag(Set<Integer> rawSlots) {
        InventoryView open = requireView(rawSlots.stream().mapToInt(Integer::intValue).max().orElse(-1));
        if (cursor == null) {
            throw new IllegalStateException(name + " has nothing on the cursor");
        }
        InventoryDragEvent event = new InventoryDragEvent(open, rawSlots);
        getServer().getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        int share = cursor.getAmount() / rawSlots.size();
        for (int rawSlot : new TreeSet<>(rawSlots)) {
            ItemStack target = open.getItem(rawSlot);
            if (target == null) {
                target = cursor.clone();
                target.setAmount(0);
            } else if (!target.isSimilar(cursor)) {
                continue;
            }
            place(target, target.getAmount() + share);
            open.setItem(rawSlot, target);
        }
    }

    private void place(ItemStack target, int limit) {
        int moved = Math.max(0, Math.min(cursor.getAmount(), Math.min(limit, target.getMaxStackSize()) - target.getAmount()));
        target.setAmount(target.getAmount() + moved);
        cursor.setAmount(cursor.getAmount() - moved);
        if (cursor.getAmount() <= 0) {
            cursor = null;
        }
    }

    private InventoryView requireView(int rawSlot) {
        if (view == null || rawSlot < 0 || rawSlot >= view.countSlots()) {
            throw new IllegalArgumentException(name + " has no open menu with raw slot " + rawSlot);
        }
        return view;
    }
}
