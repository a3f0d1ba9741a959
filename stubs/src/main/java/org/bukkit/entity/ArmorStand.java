// Stand-in for Paper (stubs/), written from GarriVia's calls; not the real Paper API.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.EntityEquipment;

public class ArmorStand extends Entity {
    private final EntityEquipment equipment = new EntityEquipment();

    public ArmorStand(Location location) {
        super(UUID.randomUUID(), location);
    }

    @Override
    public EntityType getType() {
        return EntityType.ARMOR_STAND;
    }

    public EntityEquipment getEquipment() {
        return equipment;
    }

    /**
     * These setters ignore their argument in this stub; Paper applies each one to the stand.
     */
    public void setGravity(boolean gravity) {
    }

    public void setInvulnerable(boolean invulnerable) {
    }

    public void setVisible(boolean visible) {
    }

    public void setBasePlate(boolean basePlate) {
    }

    public void setArms(boolean arms) {
    }
}
