// Stand-in for Paper (stubs/), written from GarriVia's calls; not the real Paper API.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;

public abstract class Entity {
    private final UUID uuid;
    private final World world;
    private final EntityScheduler scheduler = new EntityScheduler(this);
    private final PersistentDataContainer container = new PersistentDataContainer();
    private Location location;
    private Component customName;
    private volatile boolean valid = true;

    protected Entity(UUID uuid, Location location) {
        this.uuid = uuid;
        this.world = location.getWorld();
        this.location = location.clone();
    }

    public abstract EntityType getType();

    public UUID getUniqueId() {
        return uuid;
    }

    public World getWorld() {
        return world;
    }

    public Server getServer() {
        return world.getServer();
    }

    public Location getLocation() {
        return location.clone();
    }

    public boolean teleport(Location destination) {
        // The world field keeps the world given at spawn even when the destination lies in another
        // world, unlike Paper, which can move an entity between worlds.
        location = destination.clone();
        return valid;
    }

    public void setRotation(float yaw, float pitch) {
        location.setYaw(yaw);
        location.setPitch(pitch);
    }

    public EntityScheduler getScheduler() {
        return scheduler;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return container;
    }

    public Component customName() {
        return customName;
    }

    public void customName(Component customName) {
        this.customName = customName;
    }

    /**
     * This setter and setPersistent ignore their argument in this stub, while Paper stores each
     * setting on the entity.
     */
    public void setCustomNameVisible(boolean visible) {
    }

    public void setPersistent(boolean persistent) {
    }

    public boolean isValid() {
        return valid;
    }

    /** Takes the entity out of the world; its scheduled tasks run their retired callbacks. */
    public void remove() {
        valid = false;
        world.removeEntity(this);
        getServer().retire(this);
    }

    @Override
    public String toString() {
        return getType() + (customName == null ? "" : " \"" + Server.plain(customName) + "\"")
                + " at " + location;
    }
}
