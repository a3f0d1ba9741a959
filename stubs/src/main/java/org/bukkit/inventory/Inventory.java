// Stand-in for Paper (stubs/), written from GarriVia's calls; not the real Paper API.
package org.bukkit.inventory;

import java.util.HashMap;

import net.kyori.adventure.text.Component;

/** Numbered slots holding live stacks. */
public class Inventory {
    private final InventoryHolder holder;
    private final Component title;
    private final ItemStack[] contents;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.title = title;
        this.contents = new ItemStack[size];
    }

    /**
     * The useSnapshot flag is ignored here; the holder given to the constructor comes back either
     * way, while Paper can return a snapshot of a block holder.
     */
    public InventoryHolder getHolder(boolean useSnapshot) {
        return holder;
    }

    public Component title() {
        return title;
    }

    public int getSize() {
        return contents.length;
    }

    public int getMaxStackSize() {
        return 99;
    }

    /** The stack in the slot itself, not a copy; null when empty. */
    public ItemStack getItem(int slot) {
        return contents[slot];
    }

    public void setItem(int slot, ItemStack item) {
        contents[slot] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item;
    }

    public void clear(int slot) {
        contents[slot] = null;
    }

    /** Fills similar stacks, then empty slots; returns what did not fit by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            ItemStack rest = items[index].clone();
            int limit = Math.min(rest.getMaxStackSize(), getMaxStackSize());
            for (int pass = 0; pass < 2; pass++) {
                for (int slot = 0; slot < contents.length && rest.getAmount() > 0; slot++) {
                    ItemStack target = contents[slot];
                    if (pass == 1 && target == null) {
                        target = rest.clone();
                        target.setAmount(0);
                        contents[slot] = target;
                    } else if (pass == 1 || target == null || !target.isSimilar(rest)) {
                        continue;
                    }
                    int moved = Math.max(0, Math.min(rest.getAmount(), limit - target.getAmount()));
                    target.setAmount(target.getAmount() + moved);
                    rest.setAmount(rest.getAmount() - moved);
                }
            }
            if (rest.getAmount() > 0) {
                left.put(index, rest);
            }
        }
        return left;
    }
}
