// Stand-in for Paper (stubs/), written from GarriVia's calls; not the real Paper API.
package org.bukkit.inventory;

public class EntityEquipment {
    private ItemStack helmet;

    public ItemStack getHelmet() {
        return helmet;
    }

    public void setHelmet(ItemStack helmet) {
        this.helmet = helmet == null ? null : helmet.clone();
    }
}
