// Stand-in for Paper (stubs/), written from GarriVia's calls; not the real Paper API.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** 36 storage slots and the armour: boots, leggings, chestplate, helmet. */
public class PlayerInventory extends Inventory {
    private static final String[] ARMOR_SUFFIXES = {"_BOOTS", "_LEGGINGS", "_CHESTPLATE", "_HELMET"};

    private final ItemStack[] armor = new ItemStack[4];

    public PlayerInventory(HumanEntity owner) {
        super(owner::getInventory, 36, null);
    }

    public ItemStack[] getArmorContents() {
        return armor.clone();
    }

    public ItemStack getBoots() {
        return armor[0];
    }

    public ItemStack getLeggings() {
        return armor[1];
    }

    public ItemStack getChestplate() {
        return armor[2];
    }

    public ItemStack getHelmet() {
        return armor[3];
    }

    /** Takes the storage and worn armour of the inventory a player left with. */
    public void copyFrom(PlayerInventory left) {
        for (int slot = 0; slot < getSize(); slot++) {
            setItem(slot, left.getItem(slot));
        }
        System.arraycopy(left.armor, 0, armor, 0, armor.length);
    }

    /** Puts on the armour pieces of the storage slots; what was worn takes their place. */
    public void wearArmorFromStorage() {
        for (int slot = 0; slot < getSize(); slot++) {
            ItemStack item = getItem(slot);
            for (int piece = 0; piece < armor.length && item != null; piece++) {
                if (item.getType().name().endsWith(ARMOR_SUFFIXES[piece])) {
                    setItem(slot, armor[piece]);
                    armor[piece] = item;
                    item = null;
                }
            }
        }
    }
}
