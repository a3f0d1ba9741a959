// Stand-in for Paper (stubs/), written from GarriVia's calls; not the real Paper API.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/** A dropped stack: it flies with its velocity and falls until it lies on the ground. */
public class Item extends Entity {
    private final ItemStack stack;
    private Vector velocity = new Vector(0D, 0D, 0D);

    public Item(Location location, ItemStack stack) {
        super(UUID.randomUUID(), location);
        this.stack = stack.clone();
    }

    @Override
    public EntityType getType() {
        return EntityType.ITEM;
    }

    public ItemStack getItemStack() {
        return stack.clone();
    }

    public void setVelocity(Vector velocity) {
        this.velocity = velocity;
    }

    /** One tick of flight: gravity and drag until it lands at groundY. */
    public void fall(double groundY) {
        Location location = getLocation();
        if (location.getY() <= groundY && velocity.lengthSquared() == 0D) {
            return;
        }
        velocity = new Vector(velocity.getX() * 0.98D, (velocity.getY() - 0.04D) * 0.98D, velocity.getZ() * 0.98D);
        location.add(velocity);
        if (location.getY() <= groundY) {
            location.setY(groundY);
            velocity = new Vector(0D, 0D, 0D);
        }
        teleport(location);
    }

    @Override
    public String toString() {
        return "ITEM " + stack + " at " + getLocation();
    }
}
