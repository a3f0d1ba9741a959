// Stand-in for Paper (stubs/), written from GarriVia's calls; not the real Paper API.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** 36 storage slots and the armour: boots, leggings, chestplate, helmet. */
public class PlayerInventory extends Inventory {
    private final ItemStack[] armor = new ItemStack[4];

    public PlayerInventory(HumanEntity owner) {
        super(owner::getInventory, 36, null);
    }

    public ItemStack[] getArmorContents() {
        return armor.clone();
    }

    public void setArmorContents(ItemStack[] items) {
        System.arraycopy(items, 0, armor, 0, armor.length);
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
}
